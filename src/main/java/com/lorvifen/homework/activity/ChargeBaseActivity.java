/*
 * Runs a paid order from creation on the server to completion through one of several payment
 * channels, for subclasses to build on. onAliPay checks that the WECHAT or QQPAY client app is
 * usable, then startPayment asks the server for an order. dispatchResponse sends the reply to
 * handleQqPayResponse for QQPAY and to processRequestResponse for every other channel, and these
 * launch the channel's SDK. ALIPAY and WPAY results are posted to messageHandler, while WECHAT and
 * QQPAY results come back through the PayManager and QqPayManager callbacks, which are registered
 * only after a request is sent. A success ends in onLejentPay, and a failure warns the user,
 * cancels the server consume record and posts PayFailedEvent on EventBus.
 */
package com.lorvifen.homework.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.bx.pay.BXPay;
import com.bx.pay.backinf.PayCallback;
import com.lorvifen.homework.basicclass.WhiteBoardExtraData;
import com.lorvifen.homework.payment.PayChannel;
import com.lorvifen.homework.utils.Indent;
import com.lorvifen.homework.utils.LejentUtils;
import com.lorvifen.homework.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mobileqq.openpay.api.IOpenApi;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;
import com.tencent.mobileqq.openpay.data.pay.PayApi;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.VolleyError;

import unnamed.FormRequest;
import unnamed.AliPayInfo;
import unnamed.ChargeInfoBase;
import unnamed.LejentPayInfoBase;
import unnamed.LogUtil;
import unnamed.PayFailedEvent;
import unnamed.PayInfoListener;
import unnamed.PayManager;
import unnamed.PayRequest;
import unnamed.QqPayInfo;
import unnamed.QqPayManager;
import unnamed.ResponseCallback;
import unnamed.NetworkManager;
import unnamed.ResultCodeParser;
import unnamed.StatusResult;
import unnamed.ToastUtil;
import unnamed.WechatPayInfo;
import unnamed.WpayInfo;

public abstract class ChargeBaseActivity extends BackActionBarActivity
		implements PayInfoListener, QqPayManager.Callback, PayManager.Callback {
	private static final String LOG_TAG = "ChargeBaseActivity";

	/**
	 * These what-codes only need to differ from one another so that messageHandler can tell the
	 * result kinds apart.
	 */
	private static final int MSG_REQUEST_RESULT = 0x2A52;
	private static final int MSG_ALIPAY_RESULT = 0xA52C;
	private static final int MSG_WPAY_RESULT = 0x32A5;

	enum PayStatus {
		IDLE, PREPARING, PREPARED, PAYING,
	}

	protected PayStatus payStatus = PayStatus.IDLE;

	/**
	 * Both clients are created in onCreate and are null before it runs, and onAliPay and
	 * startWechatPay call them without a null check.
	 */
	IWXAPI wxApi;
	IOpenApi qqOpenApi;

	/**
	 * Read from the "wbExtraData" extra and put back under the same key in the bundle that
	 * onLejentPay builds; it stays null when the intent has no extras.
	 */
	private WhiteBoardExtraData extraData;

	/**
	 * A Handler built with no arguments binds to the looper of the thread that creates the
	 * activity, so results posted from the Alipay thread and the BXPay callback are handled there.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Expects the raw server reply in the message data under "RESPONSE" and the PayRequest
			// in obj, then handles it the same way as the non-QQPAY path of dispatchResponse.
			case MSG_REQUEST_RESULT: // 从server获取到支付信息
			{
				dismissProgress();
				String response = msg.getData().getString("RESPONSE");
				PayRequest request = (PayRequest) msg.obj;
				processRequestResponse(request, response);
			}
				break;
			// Counts as paid only when the result map's "result" entry equals "success"; a missing
			// map or any other value cancels the order through onPayFailed.
			case MSG_WPAY_RESULT: {
				WpayInfo wpayInfo = (WpayInfo) msg.obj;
				if (wpayInfo != null && wpayInfo.getResult() != null
						&& TextUtils.equals((String) wpayInfo.getResult().get("result"), "success")) {
					onLejentPay(wpayInfo);
				} else {
					// 失败
					onPayFailed(wpayInfo.getIndentId());
				}
			}
				break;
			// Status "9000" is paid, and "8000" shows a pending warning but is still recorded as
			// paid. Any other status cancels the order, and a null PayResult does nothing.
			case MSG_ALIPAY_RESULT: {
				AliPayInfo alipayInfo = (AliPayInfo) msg.obj;
				if (alipayInfo != null) {
					AliPayInfo.PayResult payResult = alipayInfo.getPayResultObject();
					LogUtil.d(LOG_TAG, "alipay result " + alipayInfo.getPayResultObject().getResultStatus());
					if (payResult != null) {
						if (TextUtils.equals(payResult.getResultStatus(), "9000")) {
							onLejentPay(alipayInfo);
						} else if (TextUtils.equals(payResult.getResultStatus(), "8000")) {
							ToastUtil.showWarning("支付结果确认中");
							onLejentPay(alipayInfo);
						} else {
							// 失败
							onPayFailed(alipayInfo.getIndentId());
						}
					}
				}
				break;
			}
			}
		}
	};

	private void readExtraData() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			extraData = extras.getParcelable("wbExtraData");
		}
	}

	/**
	 * Works like the MSG_ALIPAY_RESULT branch, except that "8000" is treated as a failure here and
	 * the order is cancelled.
	 */
	private void handleAlipayResult(AliPayInfo alipayInfo) {
		if (alipayInfo != null) {
			AliPayInfo.PayResult payResult = alipayInfo.getPayResultObject();
			LogUtil.d(LOG_TAG, "alipay result " + alipayInfo.getPayResultObject().getResultStatus());
			if (payResult != null) {
				if (TextUtils.equals(payResult.getResultStatus(), "9000")) {
					onLejentPay(alipayInfo);
				} else {
					// 失败
					ToastUtil.showWarning("支付失败");
					cancelConsumeRecord(alipayInfo.getIndentId());
				}
			}
		}
	}

	/**
	 * QQPAY replies are parsed as a single status object, not the array that
	 * processRequestResponse reads. An empty body posts PayFailedEvent. A null status, a non-zero
	 * code or malformed data only toasts or logs, so no failure event is posted for them.
	 */
	private void handleQqPayResponse(PayRequest request, String responseBody) {
		if (TextUtils.isEmpty(responseBody)) {
			ToastUtil.show("网络连接错误,请稍后重试");
			EventBus.getDefault().post(new PayFailedEvent());
			return;
		}
		StatusResult result = ResultCodeParser.parseStatusResult(responseBody);
		if (result == null) {
			ToastUtil.showWarning("请检查网络!");
		} else if (result.getCode() == 0) {
			String data = ResultCodeParser.parseData(responseBody);
			try {
				JSONObject dataJson = new JSONObject(data);
				QqPayInfo info = new QqPayInfo(dataJson, request);
				startQqPay(info);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			ToastUtil.showWarning(result.getMessage());
		}
	}

	/**
	 * The same success test as the MSG_WPAY_RESULT branch, run inline instead of through the
	 * handler.
	 */
	private void handleWpayResult(WpayInfo wpayInfo) {
		if (wpayInfo != null && wpayInfo.getResult() != null
				&& TextUtils.equals((String) wpayInfo.getResult().get("result"), "success")) {
			onLejentPay((LejentPayInfoBase) wpayInfo);
		} else {
			// 失败
			ToastUtil.showWarning("支付失败");
			cancelConsumeRecord(wpayInfo.getIndentId());
		}
	}

	/**
	 * Volley calls this with a null response on a network error, so one path handles both cases;
	 * it also dismisses the progress that onAliPay showed.
	 */
	private void dispatchResponse(String response, PayRequest request) {
		dismissProgress();
		if (request.getChannel() == PayChannel.QQPAY) {
			handleQqPayResponse(request, response);
		} else {
			processRequestResponse(request, response);
		}
	}

	/**
	 * The blocking PayTask.pay runs on its own thread. The parsed result is stored on the same
	 * payInfo object, which is then sent to messageHandler.
	 */
	private void startAlipay(final AliPayInfo payInfo) {

		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				PayTask aliPay = new PayTask(ChargeBaseActivity.this);
				String result = aliPay.pay(payInfo.getSignString(), true);
				payInfo.parsePayResult(result);

				android.os.Message msg = new android.os.Message();
				msg.what = MSG_ALIPAY_RESULT;
				msg.obj = payInfo;
				messageHandler.sendMessage(msg);
			}
		};

		// 必须异步调用
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * Both Volley callbacks end in dispatchResponse. A null channel is sent as an empty
	 * pay_channel, and product_id and remark go through addNonEmptyParam, unlike the other fields.
	 */
	protected void startPayment(final PayRequest request) {
		// 向server申请订单，回复交给 dispatchResponse
		FormRequest indentRequest = new FormRequest.Builder()
				.setUrl(LejentUtils.SERVER_URL + "/pay_interface/create_indent/").addCommonParams()
				.addParam("pay_channel", request.getChannel() == null ? "" : request.getChannel().getStringValue())
				.addParam("amount", request.getAmount()).addParam("total_fee", request.getTotalFee())
				.addParam("pay_mode", request.getPayMode()).addParam("pay_type", request.getPayType())
				.addParam("product_type", request.getProductType())
				.addNonEmptyParam("product_id", request.getProductId()).addNonEmptyParam("remark", request.getRemark())
				.setListener(new ResponseCallback<String>() {
					@Override
					public void onResponse(String response) {
						dispatchResponse(response, request);
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						dispatchResponse(null, request);
					}
				}).build();
		NetworkManager.getInstance().addToRequestQueue(indentRequest);
	}

	/**
	 * Element 0 of the reply array holds the status code and message, and element 1 holds the
	 * channel data. Code 0 launches the channel, code 2 gives a warning toast and any other code a
	 * plain toast, and both post PayFailedEvent. Any exception, such as a missing element 1, falls
	 * to the generic network toast.
	 */
	private void processRequestResponse(PayRequest payRequest, String response) {
		if (response == null) {
			ToastUtil.show("网络连接错误,请稍后重试");
			EventBus.getDefault().post(new PayFailedEvent());
			return;
		}
		try {
			JSONArray jsonArray = new JSONArray(response);

			if (ResultCodeParser.parseCode(jsonArray.getString(0)) == 0) {
				if (payRequest == null || payRequest.getChannel() == null) {
					return;
				}
				switch (payRequest.getChannel()) {
				case ALIPAY:
					JSONObject alipayJson = new JSONObject(jsonArray.getString(1));
					startAlipay(new AliPayInfo(alipayJson, payRequest));
					break;
				case WPAY:
					JSONObject dataJson = new JSONObject(jsonArray.getString(1));
					// A total_fee sent by the server replaces the requested one, so a request of
					// 100 with data {"total_fee":90} becomes 90, and data without that key keeps
					// 100.
					payRequest.setTotalFee(dataJson.optInt("total_fee", payRequest.getTotalFee()));
					startWpay(new WpayInfo(dataJson, payRequest));
					break;
				case WECHAT: {
					// 启动微信
					dataJson = new JSONObject(jsonArray.getString(1));
					payRequest.setTotalFee(dataJson.optInt("total_fee", payRequest.getTotalFee())); // 从支付详细信息中获取金额
					startWechatPay(new WechatPayInfo(dataJson, payRequest));

				}
					break;
				case CMB: {
				}
					break;
				default: {
					ToastUtil.show("抱歉，当前暂不支持支付");
					break;
				}
				}
			} else if (ResultCodeParser.parseCode(jsonArray.getString(0)) == 2) {
				ToastUtil.showWarning(ResultCodeParser.parseMessage(jsonArray.getString(0)));
				EventBus.getDefault().post(new PayFailedEvent());
			} else {
				ToastUtil.show(ResultCodeParser.parseMessage(jsonArray.getString(0)));
				EventBus.getDefault().post(new PayFailedEvent());
			}
		} catch (Exception e) {
			ToastUtil.show("网络连接错误,请稍后重试");
			LogUtil.e(LOG_TAG, "processRequestResponse error " + e);
			EventBus.getDefault().post(new PayFailedEvent());
		}
	}

	/**
	 * Handles every channel, not only ALIPAY. WECHAT and QQPAY must pass their client checks
	 * before any order is created; a failed check dismisses the progress, toasts, posts
	 * PayFailedEvent and returns without calling startPayment.
	 */
	@Override
	public void onAliPay(PayRequest payRequest) {
		if (payStatus != PayStatus.IDLE) {
		}
		showProgress("正在发起订单...");
		if (payRequest != null && payRequest.getChannel() != null) {
			switch (payRequest.getChannel()) {
			case ALIPAY:
			case WPAY:
			case CMB:
				break;
			case WECHAT: {
				if (!wxApi.isWXAppInstalled()) {
					dismissProgress();
					ToastUtil.show("您还没有安装微信哦");
					EventBus.getDefault().post(new PayFailedEvent());
					return;
				}
				// The installed WeChat app must report a supported API level of at least
				// PAY_SUPPORTED_SDK_INT.
				if (wxApi.getWXAppSupportAPI() < com.tencent.mm.opensdk.constants.Build.PAY_SUPPORTED_SDK_INT) {
					dismissProgress();
					ToastUtil.show("当前版本微信不支持该功能");
					EventBus.getDefault().post(new PayFailedEvent());
					return;
				}
				break;
			}
			case QQPAY: {
				if (!qqOpenApi.isMobileQQInstalled()) {
					dismissProgress();
					ToastUtil.show("若没安装QQ，请在安装后再支付哦");
					EventBus.getDefault().post(new PayFailedEvent());
					return;
				}
				if (!qqOpenApi.isMobileQQSupportApi("pay")) {
					dismissProgress();
					ToastUtil.show("您还没有安装QQ哦");
					EventBus.getDefault().post(new PayFailedEvent());
					return;
				}
				break;
			}
			default: {
				dismissProgress();
				ToastUtil.show("抱歉，当前暂不支持支付");
				EventBus.getDefault().post(new PayFailedEvent());
				break;
			}
			}
		}

		startPayment(payRequest);
	}

	/**
	 * An empty tokenId only shows a long toast and the request is still built. If checkParams or
	 * execApi fails, the order is cancelled; only after a successful launch does QqPayManager get
	 * the info and this callback, which later call onQqPayResult.
	 */
	private void startQqPay(QqPayInfo payInfo) {
		if (TextUtils.isEmpty(payInfo.getTokenId())) {
			Toast.makeText(this, "tokenId is null.", Toast.LENGTH_LONG).show();
		}
		PayApi api = new PayApi();
		api.appId = "YOUR_QQ_APP_ID";
		api.serialNumber = payInfo.getTradeNo();
		api.callbackScheme = "qwalletYOUR_QQ_APP_ID";
		api.tokenId = payInfo.getTokenId();
		api.pubAcc = "";
		api.pubAccHint = "";
		api.nonce = payInfo.getNonce();
		api.timeStamp = payInfo.getTimeStamp();
		api.bargainorId = "YOUR_QQ_BARGAINOR_ID";
		api.sig = payInfo.getSig();
		api.sigType = "HMAC-SHA1";
		if (!api.checkParams() || !qqOpenApi.execApi(api)) {
			onPayFailed(payInfo.getIndentId());
			return;
		}

		QqPayManager.getInstance().setPayInfo(payInfo);
		QqPayManager.getInstance().setCallback(this);
	}

	/**
	 * The trade number is passed as the "outer_no" private data. A null result map is only logged,
	 * so that outcome neither records nor cancels the order.
	 */
	private void startWpay(final WpayInfo wpayInfo) {

		BXPay bxpay = new BXPay(this);
		Map devPrivate = new HashMap<>();
		devPrivate.put("outer_no", wpayInfo.getTradeNo());
		bxpay.setDevPrivate(devPrivate);

		bxpay.pay(wpayInfo.getPayCode(), new PayCallback() {
			@Override
			public void pay(Map result) {
				if (result == null) {
					LogUtil.d(LOG_TAG, "result is null");
				} else {
					wpayInfo.setResult(result);
					android.os.Message msg = new android.os.Message();
					msg.what = MSG_WPAY_RESULT;
					msg.obj = wpayInfo;
					messageHandler.sendMessage(msg);
				}
			}
		});
	}

	/**
	 * Stores the indent id in the static WXPayEntryActivity.orderId and registers the app id
	 * before sending. If sendReq fails, the order is cancelled; otherwise PayManager keeps the
	 * info and later calls onWechatPayResult.
	 */
	private void startWechatPay(WechatPayInfo payInfo) {
		WXPayEntryActivity.orderId = payInfo.getIndentId();
		PayReq req = new PayReq();
		req.appId = "YOUR_WECHAT_APP_ID";
		req.partnerId = "YOUR_WECHAT_PARTNER_ID";
		req.packageValue = "Sign=WXPay";
		req.prepayId = payInfo.getPrepayId();
		req.nonceStr = payInfo.getNonce();
		req.timeStamp = payInfo.getTimeStamp();
		req.sign = payInfo.getSign();

		wxApi.registerApp("YOUR_WECHAT_APP_ID");

		if (!wxApi.sendReq(req)) {
			onPayFailed(payInfo.getIndentId());
			return;
		}
		PayManager.getInstance().setPayInfo(payInfo);
		PayManager.getInstance().setCallback(this);
	}

	@Override
	public void onQqPayResult(QqPayInfo payInfo) {
		// Every QQPAY result that reaches this callback is recorded as paid; no status is checked
		// here.
		onLejentPay(payInfo);
	}

	@Override
	public void onWechatPayResult(WechatPayInfo payInfo) {
		// Only errCode 0 records the payment; any other code leaves the order untouched here.
		if (payInfo.getErrCode() == 0) {
			onLejentPay((LejentPayInfoBase) payInfo);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 构造时 Context 尚未就绪，在此创建
		wxApi = WXAPIFactory.createWXAPI(this, null);
		qqOpenApi = OpenApiFactory.getInstance(this, "YOUR_QQ_APP_ID");

		readExtraData();
	}

	/** 支付未完成：提示用户并取消订单 */
	private void onPayFailed(String indentId) {
		ToastUtil.showWarning("支付失败");
		// With an empty indent id nothing is sent and no PayFailedEvent is posted, so the toast is
		// the only effect.
		cancelConsumeRecord(indentId);
	}

	/**
	 * Uses SERVER_HOST with the indent id in the path, unlike the SERVER_URL that startPayment
	 * uses. The request is retried up to 3 times and its reply is not read, and PayFailedEvent is
	 * posted at once without waiting for it.
	 */
	private void cancelConsumeRecord(String indentId) {
		if (!TextUtils.isEmpty(indentId)) {
			String url = LejentUtils.SERVER_HOST + "/pay_interface/consume_records/" + indentId + "/";
			FormRequest overduePostRequest = new FormRequest.Builder().setUrl(url).setRetryCount(3)
					.addCommonParams().build();
			NetworkManager.getInstance().addToRequestQueue(overduePostRequest);
			
			EventBus.getDefault().post(new PayFailedEvent());
		}
	}

	@Override
	public void onLejentPay(LejentPayInfoBase infoBase) {
		Indent mIndent = new Indent();
		mIndent.setTradeNo(infoBase.getTradeNo());
		// The total fee falls back to the amount when it is 0, so totalFee 0 with amount 500 is
		// stored as 500.
		if(infoBase.getTotalFee() != 0) {
		    mIndent.setTotalFee(infoBase.getTotalFee());
		} else {
		    mIndent.setTotalFee(infoBase.getAmount());
		}
		// Seconds since the epoch, cast to int.
		mIndent.setCreateTime((int) (System.currentTimeMillis() / 1000L));
		mIndent.setPayChannel(infoBase.getPayChannel().getStringValue());
		mIndent.setTransactionId(infoBase.getTransactionId());
		mIndent.setBankPay(infoBase.getBankPay());
		mIndent.setUserCoins(infoBase.getUserCoins());
		mIndent.setCourseCount(infoBase.getCourseCount());
		mIndent.setConsumeId(infoBase.getConsumeId());

		mIndent.setStudentId(infoBase.getStudentId());
		mIndent.setSupplierId(infoBase.getSupplierId());

		Bundle data = new Bundle();
		data.putParcelable("wbExtraData", extraData);
		data.putParcelable("INDENT", mIndent);
		finish();
	}

	@Override
	public void onChargePay(ChargeInfoBase payInfo) {
		// No screen sends a charge result here; charges are reported through onLejentPay.
	}
}
