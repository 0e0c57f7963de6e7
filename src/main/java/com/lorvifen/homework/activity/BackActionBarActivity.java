/*
 * Abstract base activity that nests each subclass screen inside a shared layout with a custom
 * title bar. onCreate inflates the subclass layout into a content frame, binds views, registers
 * with the event bus, sets up a translucent status bar and registers with SkinManager. While views
 * are inflated, onCreateView records those carrying skin attributes so SkinManager can restyle
 * them later. A static start counter, shared by all instances, drives the onFirstStart and
 * onLastStop hooks. Progress and alert dialogs, hiding the keyboard on outside taps, analytics and
 * navigation helpers are layered on top.
 */
package com.lorvifen.homework.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.skin.entity.SkinAttrType;
import com.lorvifen.homework.utils.LejentUtils;
import com.lorvifen.homework.view.CustomActionBarView;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.SkinAttrParser;
import unnamed.SkinManager;
import unnamed.Skinnable;
import unnamed.SkinAttr;
import unnamed.SkinBinder;
import unnamed.StatusBarUtils;
import unnamed.LogUtils;
import unnamed.PreferenceUtils;
import unnamed.ViewUtils;
import unnamed.StatusBarTintHelper;
import unnamed.AnalyticsFacade;
import unnamed.AnalyticsPage;
import unnamed.AppFirstRunManager;
import unnamed.AudioPlaybackController;
import unnamed.SharedResources;
import unnamed.FinishEvent;
import unnamed.RefreshEvent;

/**
 * Subclasses supply getLayoutId and may override the click hooks (onActionBarBackClick,
 * onTitleClick, onRight1Click, onRightItemClick) and the onFirstStart/onLastStop hooks.
 */
public abstract class BackActionBarActivity
        extends FragmentActivity
        implements Skinnable, AnalyticsPage {
    
    /**
     * Static, so the one-time work in stopFirstRunManagerOnce runs only for the first activity
     * created in the process.
     */
    static boolean needsInit = true;
    
    /**
     * Looked up from the base layout in setupActionBar; the public setters null-check it before
     * use.
     */
    private CustomActionBarView actionBar;
    private ProgressDialog progressDialog;
    
    /**
     * Returned by the isDestroyed override below, so the dialog helpers can check for destruction
     * through this field.
     */
    private boolean destroyed;
    private boolean skinEnabled = true;
    
    /**
     * Stored by bindCallback and run only when a RefreshEvent arrives.
     */
    private Callback callback;
    
    /**
     * Static, so it counts started activities across all instances. Opening A then B and closing
     * both gives 0→1 (onFirstStart), 1→2, 2→1, 1→0 (onLastStop).
     */
    private static long startedCount = 0;
    
    private static final boolean tdEnabled = PreferenceUtils.getBoolean("TD_ENABLED",
            LorvifenApplication.getInstance());
    
    protected abstract int getLayoutId();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first: setupStatusBar reads actionBar, which only exists after setupActionBar
        // runs inside this call.
        initContentView();
        stopFirstRunManagerOnce();
        registerEventBus();
        setupStatusBar();
        // Paired with unregister in onDestroy.
        SkinManager.getInstance().register(this);
    }
    
    private void initContentView() {
        setContentView(R.layout.activity_base);
        setupActionBar();
        inflateContent();
        // Binding after inflateContent lets annotated fields find views from the subclass layout
        // as well as the base layout.
        ButterKnife.bind(this);
    }
    
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        
        LayoutInflater inflater = getLayoutInflater();
        // The super result is kept as the fallback returned if createView below throws.
        View view = super.onCreateView(parent, name, context, attrs);
        
        try {
            // A name without a dot is treated as a framework widget. "TextView" resolves to
            // android.widget.TextView, while "com.foo.MyView" is used as written with an empty
            // prefix.
            if (-1 == name.indexOf(".")) {
                //创建原生View
                view = inflater.createView(name, "android.widget.", attrs);
            } else {
                //创建自定义View
                view = inflater.createView(name, "", attrs);
            }
            // Only views declaring at least one skin attribute become binders; the rest are
            // returned without registration.
            Map<SkinAttrType, SkinAttr> viewAttrs =
                    SkinAttrParser.parseSkinAttrs(attrs, context);
            
            if (!viewAttrs.isEmpty()) {
                registerSkinViews(view, viewAttrs);
            }
        } catch (Exception ex) {
            // Any failure is only logged, and the super result (possibly null) is returned so
            // normal inflation can continue.
            LogUtils.error("SKIN", ex.toString());
        }
        return view;
    }
    
    /**
     * The binder list is created lazily for each activity and stored in SkinManager. Later views
     * append to that same list, which applySkin and onStart hand back to SkinManager through
     * apply(this).
     */
    private void registerSkinViews(View view, Map<SkinAttrType, SkinAttr> viewAttrs) {
        // 注册View
        if (!viewAttrs.isEmpty()) {
            List<SkinBinder> binders = SkinManager.getInstance()
                    .getBinders(this);
            
            if (binders == null) {
                binders = new ArrayList<SkinBinder>();
                
                SkinManager.getInstance().setBinders(this, binders);
            }
            
            binders.add(new SkinBinder(view, viewAttrs));
        }
    }
    
    @Override
    public void applySkin() {
        SkinManager.getInstance().apply(this);
    }
    
    /**
     * Only the translucent-status bit is changed; other window flags are kept by the OR and
     * AND-NOT masks.
     */
    private void setTranslucentFlag(boolean on) {
        
        Window win = getWindow();
        
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        
        win.setAttributes(winParams);
        
    }
    
    @Override
    protected void onDestroy() {
        
        super.onDestroy();
        
        // Matches the register call in onCreate, so this destroyed activity is no longer a
        // subscriber.
        EventBus.getDefault().unregister(this);
        dismissProgress();
        
        // These static releases run whenever any activity of this class is destroyed, not only the
        // last one.
        AudioPlaybackController.releaseAll();
        SharedResources.release();
        SkinManager.getInstance().unregister(this);
        
        // Set only after cleanup, so the dismissProgress call above still sees false and dismisses
        // an open dialog.
        destroyed = true;
        
    }
    
    /**
     * Every registered instance receives a posted FinishEvent, so one post finishes each open
     * screen of this type.
     */
    public void onEvent(FinishEvent event) {
        finish();
    }
    
    /**
     * Does nothing unless bindCallback has stored a callback.
     */
    public void onEvent(RefreshEvent refreshEvent) {
        if (callback != null) {
            callback.onCallback();
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onStart() {
        
        super.onStart();
        
        // Static count shared with onStop; see the field.
        startedCount++;
        if (1 == startedCount) {
            onFirstStart();
        }
        
        // A skin change made while this screen was stopped is applied when it becomes visible
        // again.
        if (SkinManager.getInstance().hasPendingUpdate()) {
            SkinManager.getInstance().apply(this);
        }
        
    }
    
    protected void onFirstStart() {
    }
    
    @Override
    protected void onStop() {
        
        super.onStop();
        
        startedCount--;
        if (0 == startedCount) {
            onLastStop();
        }
        
    }
    
    protected void onLastStop() {
    }
    
    public void disableSkinUpdate() {
        this.skinEnabled = false;
    }
    
    /**
     * Default back behaviour; subclasses override to intercept the title-bar back button.
     */
    protected void onActionBarBackClick() {
        finish();
    }

    /** The back control of a screen's own title bar (for QuestionDetailActivity). */
    protected void onBackClicked() {
        // Delegating here means that overriding onActionBarBackClick also covers this path.
        onActionBarBackClick();
    }
    
    protected void onTitleClick() {
        finish();
    }
    
    @Override
    public boolean isDestroyed() {
        return destroyed;
    }
    
    protected void onRight1Click() {
        
    }
    
    public void hideActionBar() {
        if (actionBar != null) {
            actionBar.setVisibility(View.GONE);
        }
    }
    
    public void showActionBar() {
        if (actionBar != null) {
            actionBar.setVisibility(View.VISIBLE);
        }
    }
    
    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status bar dimension by name; if it is not found, the id is 0
        // and the height stays 0.
        int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen",
                "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
    
    public int getActionBarHeight() {
        // In pixels: 48dp converted for this display, plus the status bar height on KitKat and
        // later, where the bar sits below a translucent status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //沉浸式状态下，整个actionbar位置会向下移动一个状态栏的高度
            return ViewUtils.dpToPx(this, 48.0F) + getStatusBarHeight();
        } else {
            return ViewUtils.dpToPx(this, 48.0F);
        }
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        
        boolean superResult;
        
        // Only a finger-down event is checked against the focused field; the event is then
        // dispatched normally.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            
            View view = this.getCurrentFocus();
            
            // isTouchOutside returns false unless the focus is an EditText, so view is non-null
            // whenever the keyboard is hidden.
            if (isTouchOutside(view, ev)) {
                
                InputMethodManager inputManager = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                
            }
            
            superResult = super.dispatchTouchEvent(ev);
            
        } else {
            
            //window的superDispatchTouchEvent方法会判断是否有View对这些触摸事件进行拦截，从而判断是否需要调用方法onTouchEvent方法
            //如果有View拦截这些触摸事件，就没必要再执行activity的onTouch()方法了
            boolean isHandled = getWindow().superDispatchTouchEvent(ev);
            
            if (isHandled) {
                superResult = true;
            } else {
                //不满足判断条件的触摸事件就不再交给window去处理，而是回转交给自身的onTouchEvent()方法
                superResult = onTouchEvent(ev);
            }
            
        }
        return superResult;
        
    }
    
    public boolean supportsTranslucentStatusBar() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
    }
    
    public void applyStatusBarStyle() {
        if (supportsTranslucentStatusBar()) {
            StatusBarUtils.setStatusBarStyle(this);
        }
    }
    
    public void setStatusBarHoldView(View view) {
        if (supportsTranslucentStatusBar()) {
            // Sizes the placeholder to the status bar height so the title bar is not drawn under
            // the translucent status bar.
            view.getLayoutParams().height = this.getStatusBarHeight();
            view.requestLayout();
        }
    }
    
    private boolean isTouchOutside(View view, MotionEvent event) {
        boolean touchOutside = false;
        if (view != null && view instanceof EditText) {
            int[] location = {0, 0};
            // Window coordinates are compared with the event's x/y as seen by the activity. With
            // left 100 and width 200, right is 300; because the comparisons are strict, x = 100 or
            // x = 300 counts as outside.
            view.getLocationInWindow(location);
            int left = location[0];
            int top = location[1];
            int right = left + view.getWidth();
            int bottom = top + view.getHeight();
            if (!(event.getX() > left)
                    || !(event.getX() < right)
                    || !(event.getY() > top)
                    || !(event.getY() < bottom)) {
                touchOutside = true;
            }
        }
        return touchOutside;
    }
    
    public interface Callback {
        void onCallback();
    }
    
    /**
     * 跳转到指定的Activity
     */
    public void navigateTo(Intent intent, Class<?> activity) {
        LogUtils.debug("BackActionBarActivity", "Navigator from activity \n"
                + this.getClass().getSimpleName() + " To activity"
                + activity.getSimpleName());
        
        Class<?> cls = activity;
        // A null intent or class ends the call with no analytics event and no navigation.
        if (intent == null || cls == null) {
            return;
        }
        // Event name is the page name plus the target, e.g. "MainActivity To LoginActivity".
        AnalyticsFacade.trackEvent(getPageName() + " To "
                + cls.getSimpleName(), null);
        // setClass replaces any component already set on the intent with this target.
        intent.setClass(this, cls);
        startActivity(intent);
    }
    
    private void setupStatusBar() {
        /**
         * 准备状态栏，沉浸式状态栏
         */
        if (supportsTranslucentStatusBar()) {
            // Relies on actionBar from initContentView; onCreate calls this afterwards.
            setTranslucentFlag(true);
            StatusBarTintHelper tintManager = new StatusBarTintHelper(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.transparent);
            setStatusBarHoldView(actionBar.getHoldStatusBarView());
        }
    }
    
    private void stopFirstRunManagerOnce() {
        if (needsInit) {
            
            AppFirstRunManager.getInstance().stop();
            
            needsInit = false;
            
        }
    }
    
    private void registerEventBus() {
        EventBus.getDefault().register(this);
    }
    
    private void inflateContent() {
        int layout = this.getLayoutId();
        // A layout id of 0 or less leaves the content frame empty, showing only the title bar.
        if (layout > 0) {
            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.layout_content);
            LayoutInflater inflater = LayoutInflater.from(this);
            inflater.inflate(layout, frameLayout);
        }
    }
    
    public void setTitle(String title) {
        // 设置actionbar标题
        if (actionBar != null) {
            // Setting a title also makes the bar visible again, undoing hideActionBar.
            actionBar.setVisibility(View.VISIBLE);
            actionBar.setTitle(title);
        }
    }
    
    public void setActionBarTitle(String title) {
        setTitle(title);
    }
    
    private void setupActionBar() {
        actionBar = (CustomActionBarView) findViewById(R.id.layout_actionBar);
        actionBar.setBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 左标题栏点击
                onActionBarBackClick();
            }
        });
        actionBar.setTitleOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTitleClick();
            }
        });
        actionBar.setRight1ItemOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both hooks run on each tap, onRight1Click first.
                onRight1Click();
                onRightItemClick(v);
            }
        });
        
    }
    
    public void showDialog(String title, String msg) {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle(title).setMessage(msg)
                .setPositiveButton(this.getResources().getString(R.string.dialog_positive),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
        ab.create().show();
    }
    
    public void showProgress(String message) {
        // The dialog is created once and reused until dismissProgress clears the field.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.setMessage(message);
        
        // Showing a dialog from a finishing or destroyed activity can fail with a bad window
        // token, so it is only configured in that case.
        if (!this.isFinishing() && !this.isDestroyed()) {
            progressDialog.show();
        }
    }
    
    public void updateProgressMessage(String message) {
        if (progressDialog != null) {
            progressDialog.setMessage(message);
        }
        
    }
    
    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            // Once destroyed is true the dialog is neither dismissed nor cleared.
            if (!this.isDestroyed()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }
    
    public void showLoading(String message, boolean cancelable) {
        showProgress(message);
        // showProgress always leaves progressDialog non-null, even when it skipped show.
        progressDialog.setCancelable(cancelable);
    }
    
    public void setRightIcon(Bitmap bitmap) {
        if (actionBar != null) {
            actionBar.setRightIconBitmap(bitmap);
        }
    }
    
    public void setRightIconRes(int res) {
        if (actionBar != null) {
            actionBar.setRightIcon1(res);
        }
    }
    
    public void setRightText(String text) {
        if (actionBar != null) {
            actionBar.setVisibility(View.VISIBLE);
            actionBar.setRightText(text);
        }
    }
    
    protected void onRightItemClick(View v) {
    }

    public boolean bindCallback(Callback callback) {
        // A null argument keeps any earlier callback; the return value comes from
        // LejentUtils.check, as in checkLogin, not from the binding.
        if (callback != null) {
            this.callback = callback;
        }
        return LejentUtils.check(this);
    }
    
    public boolean checkLogin() {
        return LejentUtils.check(this);
    }
    
    public boolean isServiceRunning(Class<?> cls) {
        boolean isRunning = false;
        ActivityManager activityManager =
                (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for as many running services as the system will list and matches them by fully
        // qualified class name.
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(
                Integer.MAX_VALUE);
        
        for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
            if (cls.getName().equals(serviceInfo.service.getClassName())) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }
    
    @Override
    public String getPageName() {
        // Also used as the source name in navigateTo's analytics event.
        return getClass().getSimpleName();
    }
    
}
