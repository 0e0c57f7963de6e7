/*
 * Exposes native app actions to page JavaScript through @JavascriptInterface methods on a WebView
 * tied to a BackActionBarActivity. Calls arrive on a WebView background thread, so most methods
 * post their work with runOnUiThread before they touch views, start activities or call back into
 * the page. Query methods either return a String directly or take a JSON array naming a JavaScript
 * callback and answer through handleCallBack from BaseJsInterface. Navigation methods build
 * Intents whose extras the target activities read. getPost fetches a post through NetworkManager2,
 * and PostFetchCallback sends the response to onPostExecute, which opens the discussion board.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.activity.BackActionBarActivity;
import com.lorvifen.homework.activity.BaseBrowserActivity;
import com.lorvifen.homework.activity.BrowserNewActivity;
import com.lorvifen.homework.activity.MainActivity;
import com.lorvifen.homework.activity.MathVideoPlayerActivity;
import com.lorvifen.homework.activity.PersonalityOthersActivity;
import com.lorvifen.homework.activity.QuestionDiscusBoardActivity;
import com.lorvifen.homework.activity.QuestionImageActivity;
import com.lorvifen.homework.activity.RegisterActivity;
import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.basicclass.Post;
import com.lorvifen.homework.basicclass.User;
import com.lorvifen.homework.entity.WebShareEntitiy;
import com.lorvifen.homework.utils.LejentUtils;
import com.lorvifen.homework.utils.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsBridge extends BaseJsInterface {

	private BackActionBarActivity activity;

	public JsBridge(BackActionBarActivity activity, WebView webView) {
		super(webView);
		this.activity = activity;
	}

	/**
	 * Shows the progress indicator before the request. onPostExecute dismisses it on both success
	 * and error, so every request started here has to end in a PostFetchCallback call.
	 */
	private void getPostTask(long postId) {
		activity.showProgress("加载中..");
		NetworkManager2.getInstance().getPost(postId, new PostFetchCallback());
	}

	@JavascriptInterface
	public void callTeacher(String phone, String name) {
	}

	@JavascriptInterface
	public void checkSupportDuoMeng() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				boolean result = DuoMengAds.isSupported();
				// Answers by running script that calls the page's global isSupportDuoMeng with the
				// string '1' or '0'. The page must define that function, and loadUrl has to run on
				// the UI thread, which is why this is posted.
				webView.loadUrl("javascript:isSupportDuoMeng('" + (result ? 1 : 0) + "')");
			}
		});
	}

	@JavascriptInterface
	public void doLogin(String username, String password) {
		LorvifenApplication.getInstance().getResources().getString(R.string.login_login_success);
		LorvifenApplication.getInstance().saveLogin(username, password, "aishangxue");
		LorvifenApplication.getInstance().onLoginSuccess();
		PullManager.getInstance().start();
		AppFirstRunManager.getInstance().syncOnLogin(activity);
	}

	@JavascriptInterface
	public void doLogout() {
		// Clears user info and token, flags the logout and sets the anonymous status. It then
		// removes every notification, resets the two task red points and marks the message red
		// point as checked.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LorvifenApplication.getInstance().clearUserInfo();
				LorvifenApplication.getInstance().clearToken();
				LorvifenApplication.getInstance().setLogoutFlag(true);
				LorvifenApplication.getInstance().setLoginStatus(LejentUtils.LoginStatus.ANONYMOUS_USER_S);
				NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancelAll();
				RedPointManager.getInstance().getPoint("LITTLE_POINT_TASK_NOVICE").reset();
				RedPointManager.getInstance().getPoint("LITTLE_POINT_TASK_DAILY").reset();
				RedPointManager.getInstance().getPoint("LITTLE_POINT_MESSAGE").setChecked(true);
			}
		});
	}

	@JavascriptInterface
	public void doNewPay(int productId, int amount, int type, String userId, String deviceId) {
		// 走浏览器支付
		livePayByBrowser(productId, amount, type, userId, "", deviceId);
	}

	@JavascriptInterface
	public void doPay(int productId, int amount, String userId, String deviceId) {
	}

	@JavascriptInterface
	public void duoMengAD() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only ACCOUNT_LOGIN_SUCCESS_S shows the ad; any other status, anonymous included,
				// opens RegisterActivity instead.
				if (LorvifenApplication.getInstance().getLoginStatus() != LejentUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S) {
					activity.startActivity(new Intent(activity, RegisterActivity.class));
				} else {
					DuoMengAds.showAd(activity);
				}
			}
		});
	}

	/**
	 * finish() is posted to the UI thread, so it runs after this bridge call has returned to the
	 * page.
	 */
	@JavascriptInterface
	public void finishActivity() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.finish();
			}
		});
	}

	@JavascriptInterface
	public String getCurrentGrade() {
		// Returned straight to the calling script on the bridge thread; a null grade name becomes
		// "" so the page always gets a string.
		String ret = GradeFormatter.toGradeName(UserInfo.getInstance().getGrade());
		return ret == null ? "" : ret;
	}

	@JavascriptInterface
	public String getCurrentGradeDetail() {
		// Raw grade value, not the formatted name from getCurrentGrade; null or empty becomes "".
		String s = UserInfo.getInstance().getGrade();
        if (TextUtils.isEmpty(s))
            s = "";
		return s;
	}

	@JavascriptInterface
	public void getGeneralColor(final String callbackJson) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// callbackJson must be a JSON array describing the page callback. Any
					// exception, including bad JSON or a missing skin colour, is only logged, and
					// the page gets no reply.
					JSONArray callback = new JSONArray(callbackJson);

                    String colorString = SkinColorHelper.toColorString(SkinManager.getInstance().getCurrentSkin().getColor("skin_normal_message_selected_color"));
					handleCallBack(callback, true, colorString);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@JavascriptInterface
	public void getLoginState(final String callbackJson) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONArray callback = new JSONArray(callbackJson);
					String state = "anonymous";
					// Every status other than ANONYMOUS_USER_S is reported as "login". That is
					// broader than the ACCOUNT_LOGIN_SUCCESS_S check in duoMengAD.
					if (LorvifenApplication.getInstance().getLoginStatus() == LejentUtils.LoginStatus.ANONYMOUS_USER_S) {
						state = "anonymous";
					} else {
						state = "login";
					}
					handleCallBack(callback, true, state);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@JavascriptInterface
	public void getNetworkType(final String callbackJson) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONArray callback = new JSONArray(callbackJson);
					String type = UserAgentManager.getNetworkType();
					// The success flag is false when no network type is known, and the empty or
					// null type is still passed along.
					boolean state = !TextUtils.isEmpty(type);
					handleCallBack(callback, state, type);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

    @JavascriptInterface
    public void getPost(final long postId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any failure starting the fetch is only logged, and the page is not told.
                    getPostTask(postId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

	@JavascriptInterface
	public void getPost(final String postIDString) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// A non-numeric string makes parseLong throw before getPostTask, so no
					// progress is shown, nothing opens and only a stack trace is printed.
					long id = Long.parseLong(postIDString);
					getPostTask(id);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@JavascriptInterface
	public String getToken() {
		return TokenManager.getToken();
	}

	@JavascriptInterface
	public void getUserAgent(final String callbackJson) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONArray callback = new JSONArray(callbackJson);
					// The success flag is false when the user agent is empty or null.
					String userAgent = UserAgentManager.getUserAgent();
					boolean state = !TextUtils.isEmpty(userAgent);
					handleCallBack(callback, state, userAgent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@JavascriptInterface
	public void getUserData(final String callbackJson) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONArray callback = new JSONArray(callbackJson);
					JSONObject jo = new JSONObject();
					// Anonymous users get only login_state; everyone else also gets profile
					// fields. The object is turned into JSON text before handleCallBack gets it.
					if (LorvifenApplication.getInstance().getLoginStatus() == LejentUtils.LoginStatus.ANONYMOUS_USER_S) {
						jo.put("login_state", "anonymous");
					} else {
						jo.put("login_state", "login");
						jo.put("tel", UserInfo.getInstance().getTelephone());
						jo.put("user_id", UserInfo.getInstance().getUserId());
						jo.put("qq", UserInfo.getInstance().getQQ());
						jo.put("user_name", UserInfo.getInstance().getName());
						jo.put("grade", UserInfo.getInstance().getGrade());
						jo.put("gender", UserInfo.getInstance().getSextual());
						jo.put("secret_id", UserInfo.getInstance().getSecretId());
					}
					String callBackData = jo.toString();
					handleCallBack(callback, true, callBackData);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
	}

	@JavascriptInterface
	public void gotoActivity(final int activityType) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// TabIndexHelper maps the one activityType to both the target class and its
				// TARGET_TAB extra.
				Intent intent = new Intent(activity, TabIndexHelper.getActivityClass(activityType));
				intent.putExtra("TARGET_TAB", TabIndexHelper.getTargetTab(activityType));
				activity.startActivity(intent);
			}
		});
	}

	@JavascriptInterface
	public void gotoBookingCourse(String courseId) {
	}

	@JavascriptInterface
	public void gotoBookingCoursePlayBack(int courseId) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@JavascriptInterface
	public void gotoBrowserActivity(final String url) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(activity, BrowserNewActivity.class);
				Bundle bundle = new Bundle();
				// BrowserNewActivity reads the page to load from the TARGET_URL bundle entry.
				bundle.putString("TARGET_URL", url);
				intent.putExtras(bundle);
				activity.startActivity(intent);
			}
		});
	}

	@JavascriptInterface
	public void gotoBrowserActivityWithShare(final String json) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(activity, BrowserNewActivity.class);
				Bundle bundle = new Bundle();
				try {
					// Share extras are added only when "share" equals 1, and missing keys become
					// "" through optString. If the JSON fails to parse, the browser still opens,
					// but the bundle has no URL.
					JSONObject jo = new JSONObject(json);
					bundle.putString("TARGET_URL", jo.optString("target_url"));
					boolean isShare = jo.optInt("share", 0) == 1;
					if (isShare) {
						intent.putExtra("SHARE_ABLE", true);
						intent.putExtra("SHARE_TITLE", jo.optString("share_title"));
						intent.putExtra("SHARE_CONTENT", jo.optString("share_content"));
						intent.putExtra("SHARE_IMAGE", jo.optString("share_image"));
						intent.putExtra("SHARE_TARGET_URL", jo.optString("share_target_url"));
					}
				} catch (JSONException e) {
					LogUtil.error("LejentJSInterface", "gotBrowserActivityWithShare ERROR");
				}
				intent.putExtras(bundle);
				activity.startActivity(intent);
			}
		});
	}

	@JavascriptInterface
	public void gotoChargeActivity(int Amount) {
	}

	@JavascriptInterface
	public void gotoChargeLiveSuccessful(String liveId) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@JavascriptInterface
	public void gotoEvaluationTeacher(int teacherId, int lessonId, int evaluationResult) {
	}

	@JavascriptInterface
	public void gotoLiveCoupon(final String couponYardString) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@JavascriptInterface
	public void gotoLiveCourseById(final String courseId) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@JavascriptInterface
	public void gotoMathVideoActivity(final String title, final String videoSize, final String playUrl, final String keyUrl) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(activity, MathVideoPlayerActivity.class);
				// The videoSize argument is stored under the DURATION extra.
				intent.putExtra("TITLE", title);
				intent.putExtra("URL", playUrl);
				intent.putExtra("KEY_URL", keyUrl);
				intent.putExtra("DURATION", videoSize);
				activity.startActivity(intent);
			}
		});
	}

	@JavascriptInterface
	public void gotoMyLiveCourse() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@JavascriptInterface
	public void gotoOtherUserPage(final int userId) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Your own id opens MainActivity at the chosen tab when logged in, or
				// RegisterActivity when anonymous. Any other id opens PersonalityOthersActivity
				// with a User that has only its id set.
				if (userId == UserInfo.getInstance().getUserId()) { // 是自己
					if (LorvifenApplication.getInstance().getLoginStatus() != LejentUtils.LoginStatus.ANONYMOUS_USER_S) {
						Intent intent = new Intent(activity, MainActivity.class).putExtra("TARGET_TAB", TabIndexHelper.getTargetTab(14));
						activity.startActivity(intent);
					} else {
						Intent intent = new Intent(activity, RegisterActivity.class);
						activity.startActivity(intent);
					}
				} else {
					User user = new User();
					user.setUserId(userId);
					Intent intent = new Intent(activity, PersonalityOthersActivity.class).putExtra("USER", user);
					activity.startActivity(intent);
				}
			}
		});
	}

	/**
	 * json 格式 参见 user 类 请保证必要字段不为空
	 */
	@JavascriptInterface
	public void gotoOtherUserPageWithJSON(final String json) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Same routing as gotoOtherUserPage, but the User is built from the whole
					// JSON, so the other-user page gets every parsed field. Malformed JSON shows a
					// toast instead.
					User user = new User(new JSONObject(json));
					if (user.getUserId() == UserInfo.getInstance().getUserId()) { // 是自己
						if (LorvifenApplication.getInstance().getLoginStatus() != LejentUtils.LoginStatus.ANONYMOUS_USER_S) {
							Intent intent = new Intent(activity, MainActivity.class).putExtra("TARGET_TAB", TabIndexHelper.getTargetTab(14));
							activity.startActivity(intent);
						} else {
							Intent intent = new Intent(activity, RegisterActivity.class);
							activity.startActivity(intent);
						}
					} else {
						Intent intent = new Intent(activity, PersonalityOthersActivity.class).putExtra("USER", user);
						activity.startActivity(intent);
					}
				} catch (JSONException e) {
					ToastUtil.show("参数出错");
					e.printStackTrace();
				}
			}
		});
	}

	@JavascriptInterface
	public void gotoTeacherDetail(final int teacherId) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@JavascriptInterface
	public void joinQQGroup(final String key) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				// The key is added to the end of a fixed URI.
				intent.setData(Uri
						.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));

				try {
					// If no installed app handles the URI, startActivity throws, and a toast is
					// shown instead of a crash.
					activity.startActivity(intent);
				} catch (Exception e) {
					// 未安装手Q或安装的版本不支持
					ToastUtil.show("未安装手Q或安装的版本不支持");
				}

			}
		});
	}

	@JavascriptInterface
	public void livePayByBrowser(int productId, int channelType, int amount, String userId, String phone, String liveId) {
	}

	@JavascriptInterface
	public void login() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.startActivity(new Intent(activity, RegisterActivity.class));
			}
		});
	}

	/**
	 * Not callable from script; PostFetchCallback passes null here on a network error. A response
	 * must be a JSON array whose first element, decoded by StatusDecoder, is 0 before the second
	 * element is read as a Post and opened. Any other status only removes the progress indicator.
	 */
	protected void onPostExecute(String result) {
		activity.dismissProgress();

		if (result == null) {
			ToastUtil.show("拉取数据出现问题咯");
			return;
		}

		try {
			JSONArray json = new JSONArray(result);
			int status = StatusDecoder.decode(json.getString(0));
			if (status == 0) {
				Post post = new Post(json.getJSONObject(1));
				Intent intent = new Intent(activity, QuestionDiscusBoardActivity.class).putExtra("POST", post);
				activity.startActivity(intent);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@JavascriptInterface
	public void openImage(final String photoUrl, final String thumbnailUrl) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The full image and thumbnail URLs go to the viewer as separate extras.
				Intent intent = new Intent(activity, QuestionImageActivity.class).putExtra("QUESTION_PHOTO_URL", photoUrl)
						.putExtra("QUESTION_THUMBNAIL_URL", thumbnailUrl);
				activity.startActivity(intent);
			}
		});
	}

	/**
	 * 打开 单个 post (单问题帖/单主题帖)
	 */
	@JavascriptInterface
	public void openPost(final String postIDString) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// If the id is not a number, it is logged and the board still opens, with POST_ID
				// 0.
				Long postId = 0L;
				try {
					postId = Long.parseLong(postIDString);
				} catch (NumberFormatException e) {
					LogUtil.error("LejentJSInterface", "openPost, Post ID not number, id=" + postIDString);
				}
				Intent intent = new Intent(activity, QuestionDiscusBoardActivity.class);
				intent.putExtra("POST_ID", postId);
				activity.startActivity(intent);
			}
		});
	}

	@JavascriptInterface
	public void openTeacherDetail(String teacherId) {
	}

	@JavascriptInterface
	public void pauseMp3() {
	}

	@JavascriptInterface
	public void playMp3(String url, int index) {
	}

	/**
	 * @param amount
	 *            充值金额
	 * @param balance
	 *            充值后余额
	 * @param gift
	 *            赠送金额
	 * @param unitPrice
	 *            充值单价
	 * @param activityName
	 *            活动名称
	 * @param uid
	 *            用户id
	 * @param phone
	 *            手机号
	 */
	@JavascriptInterface
	public void recharge(int amount, int balance, int gift, int unitPrice, String activityName, int uid, String phone) {
	}

	/**
	 * @param amount
	 *            充值金额
	 * @param balance
	 *            充值后余额
	 * @param gift
	 *            赠送金额
	 * @param unitPrice
	 *            充值单价
	 * @param activityName
	 *            活动名称
	 * @param uid
	 *            用户id
	 * @param phone
	 *            手机号
	 */
	@JavascriptInterface
	public void rechargeNew(int amount, int balance, int gift, int unitPrice, String activityName, int uid, String phone, String activitySN) {
	}

	@JavascriptInterface
	public void setRightIcon(String pic_url, String biaoshi) {
	}

	@JavascriptInterface
	public void setRightText(String content, String biaoshi) {
	}

	@JavascriptInterface
	public void setShareData(String json) {
	}

	@JavascriptInterface
	public void share() {
	}

	@JavascriptInterface
	public void shareAccess(final String json) {
		LogUtil.debug("LejentJSInterface", "json " + json);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WebShareEntitiy share = new Gson().fromJson(json, WebShareEntitiy.class);

				// Only a BaseBrowserActivity host shows the share dialog; under any other host
				// nothing happens.
				if (activity instanceof BaseBrowserActivity) {
					((BaseBrowserActivity) activity).showShareDialog();
				}
			}
		});
	}

    @JavascriptInterface
    public void showToast(final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The toast is posted to the UI thread because this call arrives on the bridge
                // thread.
                ToastUtil.show(text);
            }
        });
    }

	@JavascriptInterface
	public void startRecord(String path) {
	}

	@JavascriptInterface
	public void stopRecord() {
	}

	/**
	 * Inner class bound to this JsBridge. Errors become a null result so that onPostExecute alone
	 * handles both the progress dismissal and the error toast.
	 */
	class PostFetchCallback extends ResponseCallback<String> {

		@Override
		public void onError(VolleyError error) {
			onPostExecute(null);
		}

		@Override
		public void onSuccess(String result) {
			onPostExecute(result);
		}
	}
}
