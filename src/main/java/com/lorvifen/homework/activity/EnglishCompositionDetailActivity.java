/*
 * Shows one composition in a WebView and lets the user collect or uncollect it through the right
 * action-bar icon. onCreate reads the id, url and type extras, asks collectStatus for the current
 * state to set the icon, then loads the url. A logged-out user's click opens RegisterActivity for
 * a result, and after a successful login the state is fetched again and then toggled. The
 * collected field mirrors the state the icon shows and decides whether a click collects or
 * uncollects.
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

/**
 * 作文详情页
 */
public class EnglishCompositionDetailActivity extends BackActionBarActivity {
	private WebView webView;
	private boolean collected;
	private String compositionUrl, compositionId;
	private int compositionType;
	/**
	 * Request code for the login screen that onActivityResult matches on; its value equals
	 * REQUEST_LOGIN.
	 */
	private int loginRequestCode = 1;
	public static final int REQUEST_LOGIN    = 1;
	private void readExtrasAndLoadCollectState() {
		compositionUrl = getIntent().getStringExtra("composition_url");
		compositionId = getIntent().getStringExtra("composition_id");
		compositionType = getIntent().getIntExtra("composition_type", 0);
		bindCallback(new CollectCallback() {
			@Override
			public void onResult(boolean collected) {
				updateCollectIcon(collected);
			}
		});
	}
	
	/**
	 * Passes the collect state to callback: true only when meta.status is 0 and
	 * data.collect_status is 1. Any other status, a parse error or a network error reports false.
	 */
	private void bindCallback(final CollectCallback callback){
		NetworkManager2.getInstance().collectStatus(compositionId,compositionType,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String stringResponse) {
						JSONObject jsonObjectRoot = null;
						try {
							jsonObjectRoot = new JSONObject(stringResponse);
							int status = jsonObjectRoot.getJSONObject("meta").optInt("status", 1000);
							switch (status) {
								case 0:
									int status_collect = jsonObjectRoot.getJSONObject("data").optInt("collect_status", 0);
									if (status_collect==1) {
										if(callback!=null){
											callback.onResult(true);
										}
									}else {
										if(callback!=null){
											callback.onResult(false);
										}
									}
									break;
								default:
									if(callback!=null){
										callback.onResult(false);
									}
									break;
							}
						} catch (JSONException e) {
							if(callback!=null){
								callback.onResult(false);
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						if(callback!=null){
							callback.onResult(false);
						}
					}
				});
	}
	private void submitCollect(final boolean collect) {
		NetworkManager2.getInstance().collectPaper(compositionId, compositionType,
				collect ? 1 : 2, new Response.Listener<String>() {
					@Override
					public void onResponse(String stringResponse) {
						JSONObject jsonObjectRoot;
						try {
							jsonObjectRoot = new JSONObject(stringResponse);
							// A missing meta object makes this throw, and the catch shows a
							// failure toast. A non-zero status leaves the icon and collected
							// unchanged and shows no message.
							int status = jsonObjectRoot.optJSONObject("meta").optInt("status", 1000);
							switch (status) {
								case 0:
									updateCollectIcon(collect);
									if (collect) {
										ToastUtil.show("收藏成功");
									} else {
										ToastUtil.show("取消收藏成功");
									}
									break;
								default:
									break;
							}
						} catch (Exception e) {
							ToastUtil.show("收藏失败,请检查网络");
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						ToastUtil.show("收藏失败,请检查网络");
					}
				});
	}

	@UiThread
	private void updateCollectIcon(boolean collect) {
		collected = collect;
		if (collect) {
			setRightIconRes(R.drawable.selector_decollect);
		} else {
			setRightIconRes(R.drawable.selector_collect);
		}
	}

	/**
	 * 初始化
	 */
	private void setupWebView() {
		webView = (WebView) findViewById(R.id.wv_composition);
		WebSettings settings = webView.getSettings();
		try{
			// Any Throwable from enabling JavaScript is ignored, so the page still loads.
			settings.setJavaScriptEnabled(true);
		} catch (Throwable t) {
		}
		settings.setDefaultTextEncodingName("utf-8");
		// The user agent gets this class's simple name appended after a comma.
		settings.setUserAgentString(UserAgentManager.getUserAgent() + "," + this.getClass().getSimpleName());
		webView.loadUrl(compositionUrl);
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_chinese_composition_detail;
	}

	@Override
	protected void onRight1Click() {
		super.onRight1Click();
		if (LorvifenApplication.getInstance().getLoginStatus() != LejentUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S) {
			Intent i = new Intent(this, RegisterActivity.class);
			startActivityForResult(i, loginRequestCode);
		} else {
			// Submits the opposite of the state the icon currently shows.
			submitCollect(!collected);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == loginRequestCode) {
			if (LorvifenApplication.getInstance().getLoginStatus() == LejentUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S) {
				// The state is queried again for the logged-in account and its opposite is
				// submitted, so a composition that account had already collected gets removed. If
				// the user is still not logged in, nothing happens.
				bindCallback(new CollectCallback() {
					@Override
					public void onResult(boolean collected) {
						submitCollect(!collected);
					}
				});
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("作文详情");
		readExtrasAndLoadCollectState();
		// The extras must be read in readExtrasAndLoadCollectState before setupWebView loads
		// compositionUrl.
		setupWebView();
	}



	interface CollectCallback {
		void onResult(boolean result);
	}
}
