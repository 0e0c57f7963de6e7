/*
 * Drives the share panel. show builds the dialog, and a tap on a platform calls onPreShare,
 * dismisses the dialog (which fires onDismiss) and then hands off the share. QQ results return
 * through onActivityResult or handleResult into qqListener. WeChat results return through onEvent
 * and are matched by the stored transaction, with pendingType recording whether the target was a
 * chat or moments. Only one WeChat request is tracked at a time, so a newer share replaces the
 * earlier one.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.application.LorvifenApplication;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

/**
 * The share panel: sends a ShareContent web page to a WeChat chat, the WeChat moments or QQ, and
 * tells the ShareListener how it went. WeChat answers through WXEntryActivity, which posts a
 * WxResponseEvent that the host activity hands to onEvent; QQ answers through onActivityResult.
 */
public class AdoptDialog {

    public static final int SHARE_WECHAT = 1;
    public static final int SHARE_MOMENTS = 2;
    public static final int SHARE_QQ = 3;

    /** How a share went. Screens implement the names they use; the others pass on or do nothing. */
    public interface ShareListener {
        /**
         * The defaults chain: onSuccess → onShareSuccess → onShared, onFailed → onShareFailed, and
         * onCanceled → onCancel. A listener that overrides any one name in a chain is still told.
         */
        default void onSuccess(int type) {
            onShareSuccess(type);
        }

        default void onFailed() {
            onShareFailed();
        }

        default void onCanceled() {
            onCancel();
        }

        default void onShareSuccess(int type) {
            onShared(type);
        }

        /** Before the share is handed to the other app. */
        default void onPreShare() {
        }

        default void onShared(int platform) {
        }

        /** The panel closed. */
        default void onDismiss() {
        }

        default void onShareFailed() {
        }

        default void onCancel() {
        }
    }

    /**
     * The listener QuestionDiscusBoardActivity gives: onShareStart before the share is
     * handed over, onShareFinish when the panel closes.
     */
    public interface AdoptDialogListener extends ShareListener {
        void onShareStart();

        void onShareFinish();

        @Override
        default void onPreShare() {
            onShareStart();
        }

        @Override
        default void onDismiss() {
            onShareFinish();
        }
    }

    private final Activity activity;
    private final ShareContent content;
    private final ShareListener listener;
    private Dialog dialog;
    /** Transaction of the WeChat request still waiting for its answer, and where it went. */
    private String transaction;
    private int pendingType;

    /**
     * One instance serves both shareToQQ and the result passed back through onActivityResult, so
     * both paths end in the same listener calls.
     */
    private final IUiListener qqListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            listener.onSuccess(SHARE_QQ);
        }

        @Override
        public void onError(UiError error) {
            listener.onFailed();
        }

        @Override
        public void onCancel() {
            listener.onCanceled();
        }
    };

    private String title;
    private String message;

    /** The panel's title and text (for QuestionDetailActivity). */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The text shown on the panel (QuestionDiscusBoardActivity). */
    public void setShareText(String text) {
        setTitle(text);
    }

    public AdoptDialog(Activity activity, ShareContent content, ShareListener listener) {
        this.activity = activity;
        this.content = content;
        this.listener = listener;
    }

    public void show() {
        dialog = new Dialog(activity, R.style.CustomDialog);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_share_panel, null);
        dialog.setContentView(view);
        // The message is shown only after a title, joined by a space; a message set alone is not
        // shown.
        if (title != null) {
            dialog.setTitle(message == null ? title : title + " " + message);
        }
        dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(android.content.DialogInterface d) {
                // This fires on every close: the cancel button, the back key and the dismiss in
                // share.
                listener.onDismiss();
            }
        });
        view.findViewById(R.id.bt_share_wechat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(SHARE_WECHAT);
            }
        });
        view.findViewById(R.id.bt_share_moments).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(SHARE_MOMENTS);
            }
        });
        view.findViewById(R.id.bt_share_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(SHARE_QQ);
            }
        });
        view.findViewById(R.id.bt_share_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void share(int type) {
        // onPreShare runs before dismiss, so an AdoptDialogListener gets onShareStart before
        // onShareFinish.
        listener.onPreShare();
        dialog.dismiss();
        if (type == SHARE_QQ) {
            // Without the QQ app installed, the share fails at once; the panel is already closed
            // by then.
            if (!isInstalled("com.tencent.mobileqq")) {
                listener.onFailed();
                return;
            }
            Bundle params = new Bundle();
            params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
            params.putString(QQShare.SHARE_TO_QQ_TITLE, content.getTitle());
            params.putString(QQShare.SHARE_TO_QQ_SUMMARY, content.getContent());
            params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, content.getTargetUrl());
            Tencent.createInstance("YOUR_QQ_APP_ID", activity.getApplicationContext())
                    .shareToQQ(activity, params, qqListener);
            return;
        }
        IWXAPI api = LorvifenApplication.wxApi;
        // A missing API object or WeChat app both count as a failure.
        if (api == null || !api.isWXAppInstalled()) {
            listener.onFailed();
            return;
        }
        WXWebpageObject page = new WXWebpageObject();
        page.webpageUrl = content.getTargetUrl();
        WXMediaMessage message = new WXMediaMessage(page);
        message.title = content.getTitle();
        message.description = content.getContent();
        // An icon resource of 0 means the message has no thumbnail.
        Bitmap icon = content.getIconRes() == 0 ? null
                : BitmapFactory.decodeResource(activity.getResources(), content.getIconRes());
        if (icon != null) {
            message.setThumbImage(icon);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The millisecond suffix makes each transaction distinct, so onEvent can tell this
        // request's answer apart from others.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = message;
        // Moments go to the timeline scene; WECHAT goes to a single chat.
        req.scene = type == SHARE_MOMENTS ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        // The transaction is stored before sendReq and cleared if sendReq returns false, so no
        // answer is awaited for a request that never left.
        transaction = req.transaction;
        pendingType = type;
        if (!api.sendReq(req)) {
            transaction = null;
            listener.onFailed();
        }
    }

    private boolean isInstalled(String packageName) {
        try {
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** onActivityResult under the name some screens call it by. */
    public void handleResult(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    /** The QQ share result comes back to the host activity, which passes it on here. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is handed to the Tencent SDK together with qqListener, which turns a QQ
        // share result into the listener calls.
        Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
    }

    /** WeChat's answer to the request this panel sent; answers to other requests are not ours. */
    public void onEvent(WxResponseEvent event) {
        BaseResp resp = event.getResp();
        // Events with no response, arriving when no request is pending, or carrying another
        // transaction are ignored.
        if (resp == null || transaction == null || !transaction.equals(resp.transaction)) {
            return;
        }
        // The transaction is cleared before reporting, so a repeated event for the same request is
        // not reported twice.
        transaction = null;
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            listener.onSuccess(pendingType);
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            listener.onCanceled();
        } else {
            listener.onFailed();
        }
    }
}
