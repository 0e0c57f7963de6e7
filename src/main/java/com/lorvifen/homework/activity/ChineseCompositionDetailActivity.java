/*
 * Shows one composition's web page and lets a logged-in user add it to or remove it from the
 * collection with the right icon. On create it reads the url and id from the intent, asks the
 * server for the collect status to set the icon, then loads the page. A click on the icon submits
 * the opposite of collected. A user who is not logged in is sent to RegisterActivity, and after a
 * successful login the status is fetched again and its opposite is submitted. collected holds the
 * last state the server confirmed, and only updateCollectIcon changes it.
 */
package com.lorvifen.homework.activity;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.android.volley.VolleyError;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.utils.LejentUtils;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.NetworkManager2;
import unnamed.UserAgentManager;
import com.android.volley.Response;
import unnamed.ToastUtil;
import android.support.annotation.UiThread;

public class ChineseCompositionDetailActivity extends BackActionBarActivity {

	private WebView webView;

	private boolean collected;
	/**
	 * A fixed request code that onActivityResult matches against.
	 */
	private int loginRequestCode = 1;
	private String url;
	private String compositionId;

	private void setupWebView() {
		
		this.webView = (WebView) findViewById(R.id.wv_composition);
		WebSettings webSettings = this.webView.getSettings();
		
		// Any Throwable from enabling JavaScript is ignored, and the page still loads.
		try {
			webSettings.setJavaScriptEnabled(true);
		} catch (Throwable e) {
		}
		webSettings.setDefaultTextEncodingName("utf-8");
		// The user agent is UserAgentManager's string with ",ChineseCompositionDetailActivity"
		// appended.
		webSettings.setUserAgentString(UserAgentManager.getUserAgent() + "," + this.getClass().getSimpleName());
		this.webView.loadUrl(url);
	}
	
	/**
	 * Reports true only when collect_status is 1. A non-zero meta status (a missing one defaults
	 * to 1000), a parse error or a network error all report false, so a failed lookup shows the
	 * not-collected icon. A null callback is allowed.
	 */
	private void bindCallback(final CollectStatusCallback callback) {
		
		NetworkManager2.getInstance().getPaperCollectStatus(compositionId, 
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject json = new JSONObject(response);
							int status = json.getJSONObject("meta").optInt("status", 1000);
							if (status == 0) {
								json = json.getJSONObject("data");
								if (json.optInt("collect_status", 0) == 1) {
									if (callback != null) {
										callback.onResult(true);
									}
								} else {
									if (callback != null) {
										callback.onResult(false);
									}
								}
							} else {
								if (callback != null) {
									callback.onResult(false);
								}
							}
						} catch (JSONException e) {
							if (callback != null) {
								callback.onResult(false);
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (callback != null) {
							callback.onResult(false);
						}
					}
				});
	}
	
	private void submitCollect(final boolean collect) {
		
		// Action 1 adds the item and 2 removes it. The icon and collected change only on status 0;
		// any other status is silent. A missing "meta" object throws inside the try block and
		// shows the failure toast.
		NetworkManager2.getInstance().addPaperToCollection(compositionId, 
				collect ? 1 : 2, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject json = new JSONObject(response);
							int status = json.optJSONObject("meta").optInt("status", 1000);
							if (status == 0) {
								updateCollectIcon(collect);
								if (collect) {
									ToastUtil.show("收藏成功");
								} else {
									ToastUtil.show("取消收藏成功");
								}
							}
						} catch (Exception e) {
							ToastUtil.show("收藏失败,请检查网络");
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.show("收藏失败,请检查网络");
					}
				});
	}
	
	@UiThread
	private void updateCollectIcon(boolean collected) {
		ChineseCompositionDetailActivity.this.collected = collected;
		if (collected) {
			setRightIconRes(R.drawable.selector_decollect);
		} else {
			setRightIconRes(R.drawable.selector_collect);
		}
	}
	
	private void readExtrasAndLoadCollectState() {
		url = getIntent().getStringExtra("composition_url");
		compositionId = getIntent().getStringExtra("composition_id");
		bindCallback(new CollectStatusCallback() {
			@Override
			public void onResult(boolean result) {
				updateCollectIcon(result);
			}
		});
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_chinese_composition_detail;
	}

	@Override
	protected void onRight1Click() {
		super.onRight1Click();
		// Any login status other than ACCOUNT_LOGIN_SUCCESS_S opens RegisterActivity instead of
		// submitting.
		if (LorvifenApplication.getInstance().getLoginStatus() != LejentUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S) {
			startActivityForResult(new Intent(this, RegisterActivity.class), loginRequestCode);
			return;
		} else {
			submitCollect(!collected);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is not checked; only the current login status decides. The status is fetched
		// again and its opposite is sent, so an item the server already has as collected gets
		// action 2.
		if (requestCode == loginRequestCode) {
			if (LorvifenApplication.getInstance().getLoginStatus() == LejentUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S) {
				bindCallback(new CollectStatusCallback() {
					@Override
					public void onResult(boolean result) {
						submitCollect(!result);
					}
				});
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("作文详情");
		// Must run before setupWebView, which loads the url field set here.
		readExtrasAndLoadCollectState();
		setupWebView();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	interface CollectStatusCallback {
		void onResult(boolean result);
	}
}
