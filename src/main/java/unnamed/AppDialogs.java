/*
 * Builds the app's custom pop-up dialogs as static nested classes, each wrapping one android
 * Dialog created in its constructor with a custom style. Callers set values through setters and
 * then call show(). show() inflates a fresh layout, binds the stored values and listeners to its
 * views, shows the window, and only then sizes it to a fraction of the screen. The payment, mall
 * and login dialogs pass the user's choice on through callbacks or by starting other activities,
 * several of them for a result. UpdateDialog and DownloadDialog work as a pair: the update
 * prompt's confirm button either installs a package that is already downloaded or shows the
 * download dialog and registers it as the downloader's progress listener.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.activity.BackActionBarActivity;
import com.lorvifen.homework.activity.ConvertGoodsActivity;
import com.lorvifen.homework.activity.MainActivity;
import com.lorvifen.homework.activity.RegisterActivity;
import com.lorvifen.homework.activity.UserTaskActivity;
import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.basicclass.MallItem;
import com.lorvifen.homework.payment.PayChannel;
import com.lorvifen.homework.payment.PayUtils;
import com.lorvifen.homework.utils.LejentUtils;
import com.lorvifen.homework.utils.UserInfo;

import java.io.File;

public class AppDialogs {
	
	/**
	 * Request code used when the login dialog starts the register activity for a result. 4 << 4 is
	 * 64, so callers compare against 64 in onActivityResult.
	 */
	public static final int REQUEST_CODE_REGISTER = 4 << 4;
	
	/**
	 * Recharge prompt offering two payment channels, each with its own amount set by the caller.
	 * Tapping a channel turns its amount into a PayRequest and hands it to payCallback.
	 */
	public static class RechargeDialog {
		private Context context;
		private Dialog dialog;
		/**
		 * Both amounts are integers that formatPrice divides by 100 for display. They are read
		 * when show() runs, so they must be set before it.
		 */
		private int wechatAmount;
		private int alipayAmount;
		protected PayInfoListener payCallback;
		private Button closeButton;
		private RelativeLayout wechatPayButton;
		private RelativeLayout alipayPayButton;
		private TextView wechatPriceView;
		private TextView alipayPriceView;
		/**
		 * Optional. When it is null, the channel taps record no analytics event.
		 */
		private AnalyticsPage statContext;
		
		public RechargeDialog(Context context) {
			this.context = context;
			dialog = new Dialog(context, R.style.CustomDialog);
		}
		
		/**
		 * Inflates a new view on every call, so the price texts always show the current amounts,
		 * and views and listeners from an earlier show are replaced.
		 */
		public void show() {
			View view = LayoutInflater.from(context).inflate(R.layout.dialog_recharge, null);
			dialog.setContentView(view);
			
			closeButton = (Button) view.findViewById(R.id.dialog_close);
			wechatPayButton = (RelativeLayout) view.findViewById(R.id.dialog_recharge_wxpay);
			alipayPayButton = (RelativeLayout) view.findViewById(R.id.dialog_recharge_alipay);
			
			wechatPriceView = (TextView) view.findViewById(R.id.dialog_recharge_wxpay_price);
			alipayPriceView = (TextView) view.findViewById(R.id.dialog_recharge_alipay_price);
			
			wechatPriceView.setText(formatPrice(getWechatAmount()));
			alipayPriceView.setText(formatPrice(getAlipayAmount()));
			
			closeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					dismiss();
				}
			});
			
			wechatPayButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (statContext != null) {
						AnalyticsFacade.trackResourceEvent(R.string.umeng_whiteboard_recharge_wx_click, statContext);
					}
					// Both channel buttons write the same value 3 into the static
					// LejentUtils.paySource before the order is built.
					LejentUtils.paySource = 3;
					// createOrder always returns a new PayRequest, so this check passes, and the
					// dialog closes even when no callback is set.
					PayRequest order = createOrder(PayChannel.WECHAT, getWechatAmount());
					if (order != null) {
						if (getPayCallback() != null) {
							// Both buttons report through onAliPay. The order's channel, WECHAT
							// here, is what tells the two apart.
							getPayCallback().onAliPay(order);
						}
						dismiss();
					}
				}
			});
			
			alipayPayButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (statContext != null) {
						AnalyticsFacade.trackResourceEvent(R.string.umeng_whiteboard_recharge_ali_click, statContext);
					}
					LejentUtils.paySource = 3;
					PayRequest order = createOrder(PayChannel.ALIPAY, getAlipayAmount());
					if (order != null) {
						if (getPayCallback() != null) {
							getPayCallback().onAliPay(order);
						}
						dismiss();
					}
				}
			});
			
			dialog.show();
			
			// Sized after show() to the full screen width, with the height following the content.
			int w = DisplayUtils.getScreenWidth(context);
			dialog.getWindow().setLayout(w, LayoutParams.WRAP_CONTENT);
		}
		
		public void setWechatAmount(int amount) {
			this.wechatAmount = amount;
		}
		
		public int getWechatAmount() {
			return this.wechatAmount;
		}
		
		public void setAlipayAmount(int amount) {
			this.alipayAmount = amount;
		}
		
		public int getAlipayAmount() {
			return this.alipayAmount;
		}
		
		/**
		 * Only dismisses a dialog that is showing, so calling it twice or before show() has no
		 * effect.
		 */
		public void dismiss() {
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
		}
		
		public void setPayCallback(PayInfoListener callback) {
			this.payCallback = callback;
		}
		
		public PayInfoListener getPayCallback() {
			return this.payCallback;
		}
		
		public void setStatContext(AnalyticsPage context) {
			this.statContext = context;
		}
		
		/**
		 * Builds the order from the channel and amount alone. No check is done, so a zero or
		 * negative amount passes through unchanged.
		 */
		private PayRequest createOrder(PayChannel payChannel, int total_fee_in_fen) {
			PayRequest order = new PayRequest();
			order.setChannel(payChannel);
			order.setAmount(total_fee_in_fen);
			
			return order;
		}
		
		/**
		 * Float division keeps the fraction: 1999 becomes 19.99元 and 100 becomes 1.0元, because
		 * float-to-string always prints at least one decimal.
		 */
		private String formatPrice(int amount) {
			return (float) amount / 100 + "元";
		}
		
		public interface RechargeDialogCallback {
			public void onCreated(Dialog alertDialog);
		}
	}

	/**
	 * Payment choice dialog offering payment with integral points or with money. When a balance is
	 * below its price, that option is swapped for an alternative.
	 */
	public static class PayDialog {

		private BackActionBarActivity activity;
		private Dialog dialog;
		private String tip;
		private TextView tipView;
		private TextView integralView;
		private TextView moneyView;
		private Button integralButton;
		private Button taskButton;
		private Button moneyButton;
		private Button walletButton;
		/**
		 * show() compares balances and prices with a strict less-than, so a balance equal to the
		 * price counts as enough.
		 */
		private int integral;
		private int money;
		private int integralPrice;
		private int moneyPrice;
		private View.OnClickListener integralClickListener;
		private View.OnClickListener moneyClickListener;
		private LinearLayout walletLayout;

		public PayDialog(BackActionBarActivity activity) {
			this.activity = activity;
			dialog = new Dialog(activity, R.style.CustomDialog);
		}
		
		/**
		 * All setters must be called before this. Values changed afterwards take effect only on
		 * the next show().
		 */
		public void show() {
			View view = LayoutInflater.from(activity).inflate(R.layout.dialog_pay,
					null);
			dialog.setContentView(view);
			tipView = (TextView) view.findViewById(R.id.dialog_pay_tip);
			integralView = (TextView) view.findViewById(R.id.dialog_pay_integral);
			moneyView = (TextView) view.findViewById(R.id.dialog_pay_money);
			integralButton = (Button) view
					.findViewById(R.id.dialog_pay_btn_integral);
			taskButton = (Button) view.findViewById(R.id.dialog_pay_btn_task);
			moneyButton = (Button) view.findViewById(R.id.dialog_pay_btn_money);
			walletLayout = (LinearLayout) view.findViewById(R.id.dialog_pay_wallet_layout);
			walletButton = (Button) view.findViewById(R.id.dialog_btn_go_wallet);
			
			// replace swaps every literal %1$s rather than running String.format, so any other
			// format markers in the resource stay as written.
			String integralString = activity.getResources().getString(
					R.string.pay_total_integral)
					.replace("%1$s", String.valueOf(integral));
			String moneyString = activity.getResources().getString(
					R.string.pay_total_money)
					.replace("%1$s", PayUtils.formatMoney(money));

			tipView.setText(tip);
			integralView.setText(integralString);
			moneyView.setText(moneyString);

			// Example: integral 30 with integralPrice 50 hides the pay button and shows the task
			// button that opens UserTaskActivity. Integral 50 shows the pay button, labelled with
			// 50 and wired to the caller's listener.
			if (integral < integralPrice) {
				taskButton.setVisibility(View.VISIBLE);
				taskButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity, UserTaskActivity.class);
						activity.startActivity(intent);
						dismiss();
					}
				});
				integralButton.setVisibility(View.GONE);
			} else {
				taskButton.setVisibility(View.GONE);
				integralButton.setVisibility(View.VISIBLE);
				String integralBtnString = activity.getResources().getString(
						R.string.pay_btn_integral)
						.replace("%1$s", String.valueOf(integralPrice));
				integralButton.setText(integralBtnString);
				integralButton.setOnClickListener(integralClickListener);
			}

			// Same rule for money. Below moneyPrice, the wallet section replaces the pay button.
			// Otherwise the caller's moneyClickListener receives the tap.
			if (money < moneyPrice) {
				moneyButton.setVisibility(View.GONE);
				walletLayout.setVisibility(View.VISIBLE);
				walletButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
					}
				});
			} else {
				moneyButton.setVisibility(View.VISIBLE);
				walletLayout.setVisibility(View.GONE);
				String moneyBtnString = activity.getResources()
						.getString(R.string.pay_btn_money)
						.replace("%1$s", PayUtils.formatMoney(moneyPrice));
				moneyButton.setText(moneyBtnString);
				moneyButton.setOnClickListener(moneyClickListener);
			}
			
			dialog.show();
			// Multiplying before dividing keeps integer precision: a 1080-pixel screen gives 1080
			// * 84 / 100 = 907.
			int w = DisplayUtils.getScreenWidth(activity) * 84 / 100;
			
			dialog.getWindow().setLayout(w, LayoutParams.WRAP_CONTENT);
		}

		public void setIntegral(int integral) {
			this.integral = integral;
		}

		public void setMoney(int money) {
			this.money = money;
		}

		/**
		 * Stores the price and the listener that runs when the user can afford it. show() attaches
		 * the listener directly to the button, so closing the dialog is up to the listener.
		 */
		public void setIntegralRequirement(int cost, View.OnClickListener listener) {
			this.integralPrice = cost;
			this.integralClickListener = listener;
		}

		public void setMoneyRequirement(int cost, View.OnClickListener listener) {
			this.moneyPrice = cost;
			this.moneyClickListener = listener;
		}

		public void setTip(String tip) {
			this.tip = tip;
		}
		
		/**
		 * Forwards to the underlying Dialog, which exists from construction, so this can be called
		 * before show().
		 */
		public void setOnCancelListener(DialogInterface.OnCancelListener listener){
			dialog.setOnCancelListener(listener);
		}

		public void dismiss() {
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
		}

		public interface PayDialogCallback {
			public void onCreated(Dialog alertDialog);
		}
	}

	/**
	 * Plain notice with a single close button, sized to 80% of the screen width.
	 */
	public static class NoResultDialog {
		private Context context;
		private Dialog dialog;
		private Button closeButton;

		public NoResultDialog(Context context) {
			this.context = context;
			dialog = new Dialog(context, R.style.CustomDialog);
		}

		public void show() {
			View view = LayoutInflater.from(context).inflate(
					R.layout.dialog_no_result, null);
			dialog.setContentView(view);
			closeButton = (Button) view.findViewById(R.id.dialog_no_result_close);
			closeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					dismiss();
					
				}
			});
			dialog.show();
			int w = DisplayUtils.getScreenWidth(context) * 80 / 100;
			dialog.getWindow().setLayout(w, LayoutParams.WRAP_CONTENT);
		}

		public void dismiss() {
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
		}

	}

	/**
	 * Shows a mall item's picture, name, price and HTML description. In mode 1 it lets the user
	 * exchange the item when the account balance covers the price.
	 */
	public static class MallItemDialog {
		private Activity activity;
		private Dialog dialog;
		private MallItem item;
		private int mode;// 0为只查看详情，1为查看详情后等待兑换

		public MallItemDialog(MallItem item, int mode, Activity a) {
			this.item = item;
			this.activity = a;
			this.mode = mode;
			dialog = new Dialog(a, R.style.CustomDialog);

		}

		/**
		 * All views are bound first and the content view is set at the end, so nothing appears
		 * until every listener is attached.
		 */
		public void show() {
			View v = LayoutInflater.from(activity).inflate(
					R.layout.dialog_mall_item_detail, null);
			TextView tvName = (TextView) v
					.findViewById(R.id.tvDialogMallItemName);
			TextView tvPrice = (TextView) v
					.findViewById(R.id.tvDialogMallItemPrice);
			TextView tvDescription = (TextView) v
					.findViewById(R.id.tvDialogMallItemDescription);
			ImageView detailPic = (ImageView) v
					.findViewById(R.id.ivDialogMallItemDetail);
			Button btnExchange = (Button) v
					.findViewById(R.id.btnDialogMallItemExchange);
			TextView tvGetMoreCoins = (TextView) v
					.findViewById(R.id.tvDialogMallItemGetCoins);

			ImageLoader2.display(detailPic, item.getImageUrl(), true);

			// Description and name are set only when non-null, so a null keeps the layout's
			// default text.
			if (item.getDescription() != null) {
				tvDescription.setText(Html.fromHtml(item.getDescription()));
			}

			if (item.getName() != null) {
				tvName.setText(item.getName());
			}

			// Concatenating with an empty string turns the price into text, so setText gets a
			// string rather than an int it would treat as a resource id.
			tvPrice.setText(""
					+ item.getPrice());

			// Any mode other than 0 or 1 leaves the exchange button and the coins link in their
			// layout defaults.
			if (mode == 0) {
				btnExchange.setEnabled(false);
				tvGetMoreCoins.setVisibility(View.INVISIBLE);
				
			} else if (mode == 1) {
				// The balance is read from the UserInfo singleton when the dialog is shown. A
				// balance equal to the price is enough to exchange.
				if (UserInfo.getInstance().getAccount_balance() < item
						.getPrice()) {
					btnExchange.setEnabled(false);
					btnExchange.setText("学币不足");
					tvGetMoreCoins.setVisibility(View.VISIBLE);
					tvGetMoreCoins.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
							activity.startActivity(new Intent(activity, MainActivity.class).putExtra("TARGET_TAB", TabIndexHelper.indexOf(20)));
						}
					});
				} else {
					btnExchange.setEnabled(true);
					btnExchange.setText("兑换");
					tvGetMoreCoins.setVisibility(View.INVISIBLE);
					
				}

			}

			// Attached in every mode, but a disabled button delivers no clicks. The exchange
			// therefore starts only when the button was left enabled.
			btnExchange.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// Passes the item under GOODSITEM and uses request code 26, which the calling
					// activity must match in onActivityResult.
					activity.startActivityForResult(
							new Intent(activity, ConvertGoodsActivity.class)
									.putExtra("GOODSITEM", item), 26);
				}
			});

			dialog.setContentView(v);
			dialog.show();
			// 37 / 50 is 74% of the width. On a 1080 by 1920 screen the window becomes 799 by 1536
			// pixels.
			int w = DisplayUtils.getScreenWidth(activity) * 37 / 50;
			int h = DisplayUtils.getScreenHeight(activity) * 80 / 100;
			dialog.getWindow().setLayout(w, h);
		}

		public void dismiss() {
			if (dialog != null) {
				dialog.dismiss();
			}
		}

	}
	
	/**
	 * Login prompt whose layout, texts, image and actions are all configurable. Each view is
	 * looked up and used only if the chosen layout contains it.
	 */
	public static class LoginDialog {
		private Dialog dialog;
		private String hint;
		private String title;
		private DialogAction registerListener;
		private DialogAction optionListener;
		private DialogAction loginListener;
		private String optionText;
		private String buttonText;
		private int mode;
		/**
		 * Zero means unset, and show() then falls back to dialog_main_option.
		 */
		private int layoutId;
		private BackActionBarActivity activity;
		private String leftText;
		private String rightText;
		private int imageResId;

		public LoginDialog(BackActionBarActivity activity) {
			this.activity = activity;
			dialog = new Dialog(activity, R.style.CustomDialog);
		}
		
		/**
		 * findViewById returns null for ids missing from the inflated layout, so every view below
		 * is null-checked. This lets an alternative layout leave out any part.
		 */
		public void show() {
			if (layoutId == 0) {
				this.layoutId = R.layout.dialog_main_option;
			}
			View dialogView = LayoutInflater.from(activity).inflate(
					layoutId, null);
			dialog.setContentView(dialogView);

			Button btnRegister = (Button) dialogView
					.findViewById(R.id.btnDialogQuestionDetailRegister);
			LinearLayout llLogin = (LinearLayout) dialogView
					.findViewById(R.id.llDialogQuestionDetailLogin);
			TextView tvLoginLeft = (TextView) dialogView.findViewById(R.id.tvDialogLoginLeft);
			TextView tvLoginRight = (TextView) dialogView.findViewById(R.id.tvDialogLoginRight);
			LinearLayout llOption = (LinearLayout) dialogView
					.findViewById(R.id.llDialogQuestionDetailOptionLeft);
			TextView tvOption = (TextView) dialogView.findViewById(R.id.tvDialogLoginOptionLeft);
			ImageView image = (ImageView) dialogView.findViewById(R.id.imvDialogQuestionDetailImage);
			// An image resource of 0 counts as unset and keeps the layout's picture.
			if (image != null && imageResId != 0) {
				image.setImageResource(imageResId);
			}
			if (btnRegister != null) {
				if (buttonText != null) {
					btnRegister.setText(buttonText);
				}
				// A caller action receives the dialog and decides whether to close it. Without
				// one, the default listener dismisses the dialog and opens RegisterActivity for
				// REQUEST_CODE_REGISTER.
				if (registerListener != null) {
					btnRegister.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							registerListener.perform(dialog);
						}
					});
				} else {
					btnRegister.setOnClickListener(new LoginDialog.RegisterClickListener(dialog,
							RegisterActivity.class, activity));
				}

			}
			if (llLogin != null) {
				if (tvLoginLeft != null && leftText != null) {
					tvLoginLeft.setText(leftText);
				}
				if (tvLoginRight != null && rightText != null) {
					tvLoginRight.setText(rightText);
				}
				// The default login action opens RegisterActivity with the integer 4 under the
				// REGISTER_OR_FORGOTPASS extra, using request code REQUEST_CODE_REGISTER.
				if (loginListener != null) {
					llLogin.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							loginListener.perform(dialog);
						}
					});
				} else {
					dialog.dismiss();
					llLogin.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							Intent intent = new Intent();
							intent.setClass(activity, RegisterActivity.class);
							intent.putExtra(
									"com.leshangxue.login.REGISTER_OR_FORGOTPASS",
									4);
							activity.startActivityForResult(intent,
									REQUEST_CODE_REGISTER);
						}
					});
				}
			}

			if (llOption != null) {

				if (tvOption != null && llOption != null) {
					tvOption.setText(optionText);
				}
				// Without an option action, the option row gets no click listener, so it shows its
				// text but does nothing when tapped.
				if (optionListener != null) {
					llOption.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							optionListener.perform(dialog);
						}
					});
				}
			}

			dialog.show();
			int w = DisplayUtils.getScreenWidth(activity) * 90 / 100;
			dialog.getWindow().setLayout(w, LayoutParams.WRAP_CONTENT);
			// Records the analytics event on every show, including repeated shows of the same
			// instance.
			AnalyticsFacade.trackEvent(activity.getResources().getString(R.string.umeng1_show_login_dialog), activity);
		}
		
		public void setLayoutId(int resId) {
			this.layoutId = resId;
		}
		
		public void setOnCancelListener(DialogInterface.OnCancelListener listener){
			dialog.setOnCancelListener(listener);
		}
		
		public void setTitle(String title){
			this.title = title;
		}
		
		public void setRegisterButton(String text, DialogAction listener) {
			this.buttonText = text;
			this.registerListener = listener;
		}
		
		public void setLoginOptions(String left, String right, DialogAction listener) {
			this.leftText = left;
			this.rightText = right;
			this.loginListener = listener;
		}
		
		public void dismiss() {
			dialog.dismiss();
		}
		
		public void setMode(int mode) {
			this.mode = mode;
		}
		
		public void setHint(String hint) {
			this.hint = hint;
		}
		
		public void setOptionButton(String text, DialogAction listener) {
			this.optionText = text;
			this.optionListener = listener;
		}
		
		public void setImageResId(int resId) {
			this.imageResId = resId;
		}

		/**
		 * Callback for the register, login and option rows. It receives the Dialog so the handler
		 * can either dismiss it or keep it open.
		 */
		public interface DialogAction {
			public void perform(Dialog dialog);
		}

		/**
		 * Default register action. As an inner, non-static class, each instance also holds a
		 * reference to its LoginDialog.
		 */
		class RegisterClickListener implements View.OnClickListener {

			Class<?> claRegisterActivity;
			Dialog dialog;
			Activity activity;

			public RegisterClickListener(Dialog dialog, Class<?> cls,
					Activity a) {
				this.dialog = dialog;
				this.claRegisterActivity = cls;
				this.activity = a;
			}

			@Override
			public void onClick(View v) {

				dialog.dismiss();
				LogUtils.d("dialog creater", activity + " : "
						+ claRegisterActivity);
				Intent intent = new Intent(activity, claRegisterActivity);

				// The result arrives in the given activity's onActivityResult with request code
				// 64.
				activity.startActivityForResult(intent,
						REQUEST_CODE_REGISTER);
			}
		}
	}

	/**
	 * Prompt announcing a new version. Its confirm button either installs a package already on the
	 * device or starts a download shown by DownloadDialog. The class is itself the confirm
	 * button's click listener.
	 */
	public static class UpdateDialog implements View.OnClickListener {

		private ApkDownloader downloader;
		private BackActionBarActivity activity;
		DownloadDialog downloadDialog;

		public UpdateDialog(BackActionBarActivity activity) {
			dialog = new Dialog(activity, R.style.UpdateDialog);
			this.activity = activity;
		}

		private Dialog dialog;
		private String title;
		private String message;
		private boolean dismissable;
		private boolean forceUpdate;
		private String downloadUrl;
		private String apkName;
		private String buttonText;

		public void setDownloadDialog(DownloadDialog downloadDialog) {
			this.downloadDialog = downloadDialog;
		}

		/**
		 * Keeps the first non-null downloader, and later calls are ignored once one is stored.
		 */
		public void setDownloader(ApkDownloader downloader) {
			if (this.downloader == null) {
				this.downloader = downloader;
			}
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public void setDismissable(boolean dismissable) {
			this.dismissable = dismissable;
		}

		public boolean isShowing() {
			if (dialog != null && dialog.isShowing()) {
				return true;
			}
			return false;
		}

		/**
		 * Does nothing for a missing or finishing activity, since adding a dialog window to a
		 * finishing activity can fail. The content is inflated anew on every call, and
		 * Dialog.show() is skipped when the dialog is already visible. Calling this twice
		 * therefore refreshes the texts without opening a second window.
		 */
		public void show() {
			LogUtils.d("UpDateDialogCreater", "enter showUpdateDialog");
			if (activity != null && !activity.isFinishing()) {
				LogUtils.d("UpDateDialogCreater", "go show showUpdateDialog");
				View updateDialog = LayoutInflater.from(activity).inflate(
						R.layout.dialog_update, null);
				dialog.setContentView(updateDialog);
				if (!dialog.isShowing()) {
					dialog.show();
				}
				dialog.setCanceledOnTouchOutside(false);

				// Uses the shorter screen side, so the width is the same in portrait and
				// landscape, minus a 15 dp margin per side. On a 1080 by 1920 screen at density 3,
				// seg is 45 and the width is 1080 - 90 = 990 pixels.
				int w = Math.min(
						DisplayUtils.getScreenWidth(activity),
						DisplayUtils.getScreenHeight(activity));
				int seg = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP,
						15,
						activity.getResources().getDisplayMetrics());
				dialog.getWindow().setLayout(w - seg * 2,
						LayoutParams.WRAP_CONTENT);
				dialog.getWindow().setGravity(Gravity.CENTER);
				ImageView closeButton = (ImageView) updateDialog
						.findViewById(R.id.iv_update_close);
				ImageView dialogHeader = (ImageView) updateDialog
						.findViewById(R.id.iv_update_header);

				Button btnConfirm = (Button) updateDialog
						.findViewById(R.id.btn_updatedialog);
				TextView tvTitle = (TextView) updateDialog
						.findViewById(R.id.tv_title_updatedialog);
				TextView tvMessage = (TextView) updateDialog
						.findViewById(R.id.tv_message_updatedialog);
				tvTitle.setText(title);
				tvMessage.setText(message);
				btnConfirm.setText(buttonText);
				// A forced update hides the close button. The key listener below also turns the
				// back key into leaving the activity.
				if (forceUpdate) {
					closeButton.setVisibility(View.GONE);

				} else {
					closeButton.setVisibility(View.VISIBLE);

				}
				closeButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						AnalyticsFacade.trackEvent("close_updatedialog_by_X_button",
								activity);
						dismiss();
					}
				});
				btnConfirm.setOnClickListener(this);
				dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						// Only the key-down event of back is handled, so each press is counted
						// once.
						if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
								&& event.getAction() == KeyEvent.ACTION_DOWN) {
							if (forceUpdate) {
								AnalyticsFacade
										.trackEvent(
												"exist_app_when_updatedialog_show_by_press_back",
												activity);
								// Finishes the hosting activity with result 64, the same value as
								// REQUEST_CODE_REGISTER. The key is consumed, so the press closes
								// the activity instead of just cancelling the dialog.
								activity.setResult(64);
								activity.finish();
								return true;
							} else {
								AnalyticsFacade
										.trackEvent(
												"close_updatedialog_by_press_back",
												activity);
							}
						}
						// Returning false lets the Dialog apply its default back handling, which
						// cancels it when it is cancelable.
						return false;
					}
				});

			}

		}

		public void setDownloadUrl(String downloadUrl) {
			this.downloadUrl = downloadUrl;
		}

		public void setForceUpdate(boolean forceUpdate) {
			this.forceUpdate = forceUpdate;
		}

		public void dismiss() {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		public void setApkName(String apkName) {
			this.apkName = apkName;
		}

		public void setButtonText(String text) {
			this.buttonText = text;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		@Override
		public void onClick(View v) {
			// Acts only on the confirm button. The downloader must be set before the tap. When no
			// package is downloaded yet, the download dialog must be set too.
			if (v.getId() == R.id.btn_updatedialog) {
				dismiss();
				if (ApkDownloader.isApkDownloaded()) {
					AnalyticsFacade.trackEvent(
							"install_apk_without_download", activity);
					downloader.installApk();
				} else {
					// The progress dialog is shown before the download starts, so its views exist
					// when progress callbacks arrive. Those callbacks update it only while it is
					// showing.
					downloadDialog.setStatus(downloadUrl);
					downloadDialog.show();
					downloader.startDownload(1, apkName);
					downloader.setDownloadListener(downloadDialog);
					AnalyticsFacade.trackEvent(
							"download_the_new_apk", activity);
				}
			}
		}
	}

	/**
	 * Progress dialog that the user cannot cancel. It receives the downloader's progress and
	 * completion callbacks and, on success, launches the package installer.
	 */
	public static class DownloadDialog implements
			ApkDownloader.DownloadListener2 {
		private BackActionBarActivity activity;
		private Dialog dialog;
		/**
		 * These view fields stay null until show() inflates the layout. setProgress, setHint and
		 * setProgressText must not be called before then.
		 */
		ImageView headerImage;
		SeekBar progressBar;
		TextView hintView;
		private String statusText;
		TextView prepareView;
		TextView pointView;

		public DownloadDialog(BackActionBarActivity activity) {
			this.activity = activity;
			dialog = new Dialog(
					activity, R.style.UpdateDialog);
		}

		public void setProgress(int progress) {
			progressBar.setProgress(progress);
		}

		@Override
		public void onDownloadProgress(final int progress, final int tick) {
			// Posts to the UI thread, so views are touched only on the main thread whatever thread
			// the downloader calls from. Updates are dropped while the dialog is not showing.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (dialog != null && dialog.isShowing()) {

						// tick cycles the trailing dots: tick 0 gives three, 1 gives one and 2
						// gives two. So tick 11 (11 % 3 = 2) shows two dots.
						switch (tick % 3) {
						case 0:
							setProgressText("下载中", "...");
							break;
						case 1:
							setProgressText("下载中", ".");
							break;
						case 2:
							setProgressText("下载中", "..");
							break;
						}
						setProgress(progress);
						// The hint changes as ticks accumulate: up to 10 the last message, 11 to
						// 20 the middle one, above 20 the first.
						if (tick > 20) {
							setHint("千万不要放弃哦");
						} else if (tick > 10) {
							setHint("再耐心等待一下吧！");
						} else {
							setHint("这可能需要一会儿，但很有必要哦");
						}
					}
				}
			});
		}

		public void setStatus(String status) {
			statusText = status;
		}

		public void setProgressText(String prepare, String point) {
			prepareView.setText(prepare);
			pointView.setText(point);

		}

		@Override
		public void onDownloadFinished(final boolean isSucceed,
				final String apkNameGot, final int exeResult) {
			// Always dismisses first. On success it stores finish_type 1 and the current time in
			// the download_sp preferences with a synchronous commit, then launches the installer.
			// On failure, exeResult 0 selects the storage message and any other value the generic
			// one.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					dismiss();
					if (isSucceed) {
						LorvifenApplication.getInstance()
								.getSharedPreferences("download_sp",
										Context.MODE_PRIVATE).edit()
								.putInt("finish_type", 1).putLong("finish_time", System.currentTimeMillis()).commit();
						installApk(apkNameGot);
					} else {
						if (exeResult == 0) {
							ToastUtil.showToast("存储空间不可用，请关闭USB存储器");
						} else {
							ToastUtil.showToast("下载遇到问题咯");
						}
					}

				}

			});

		}

		public boolean isShowing() {
			return (dialog != null && dialog.isShowing());
		}

		/*
		 * 打开apk
		 */
		public void installApk(String apkNameGot) {
			Intent intent = new Intent();
			// The intent is started from the application context, which has no task of its own, so
			// FLAG_ACTIVITY_NEW_TASK is required.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			// apkNameGot is used as a file path and wrapped in a file Uri with the package-archive
			// MIME type.
			intent.setDataAndType(
					Uri.fromFile(new File(apkNameGot)),
					"application/vnd.android.package-archive");
			LorvifenApplication.getInstance().startActivity(intent);
		}

		public void show() {

			View dialogView = LayoutInflater.from(activity).inflate(
					R.layout.dialog_downloading, null);
			dialog.setContentView(dialogView);
			// A dialog that is already showing is dismissed and shown again, which applies the new
			// content and listeners.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog.show();
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Consumes every back key event, so the user cannot cancel this dialog. Only
					// dismiss() closes it.
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
						return true;
					}
					return false;
				}
			});
			headerImage = (ImageView) dialogView
					.findViewById(R.id.iv_download_header);
			progressBar = (SeekBar) dialogView
					.findViewById(R.id.sb_download);
			hintView = (TextView) dialogView
					.findViewById(R.id.tv_downloadDialog_hint);
			prepareView = (TextView) dialogView
					.findViewById(R.id.tv_downloadDialog_prepare);
			pointView = (TextView) dialogView
					.findViewById(R.id.tv_downloadDialog_point);

			// Removing the thumb and disabling the SeekBar turns it into a read-only bar running
			// from 0 to 100.
			progressBar.setThumb(null);
			progressBar.setMax(100);
			progressBar.setEnabled(false);

			int w = DisplayUtils.getScreenWidth(activity);
			// Leaves a 24 dp margin on each side of the full screen width. At density 2 on a
			// 720-pixel screen, seg is 48 and the width is 624 pixels.
			int seg = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP,
					24, activity.getResources().getDisplayMetrics());
			dialog.getWindow().setLayout(w - seg * 2,
					LayoutParams.WRAP_CONTENT);
			dialog.getWindow().setGravity(Gravity.CENTER);

		}

		public void setHint(String hint) {
			hintView.setText(hint);
		}

		/**
		 * Package-private. onDownloadFinished calls it, and it only closes a dialog that is
		 * showing.
		 */
		void dismiss() {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}

	}
}
