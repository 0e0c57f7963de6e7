/*
 * Wraps each server endpoint the app calls in one method. The method fills a FormRequest or
 * MultipartRequest builder with a base URL from LejentUtils, form fields and listeners, then hands
 * the built request to NetworkManager's shared request queue. Most methods return at once and
 * report through the listeners they are given. syncNotebook and submitExerciseResult instead
 * attach one RequestFuture as both listeners and block the calling thread until the response or
 * error arrives. The only state is the single instance handed out by getInstance.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Base64;

import com.android.volley.Response;
import com.android.volley.toolbox.RequestFuture;
import com.lorvifen.homework.basicclass.User;
import com.lorvifen.homework.network.ServerException;
import com.lorvifen.homework.utils.Code;
import com.lorvifen.homework.utils.LejentUtils;
import com.lorvifen.homework.utils.UserInfo;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class NetworkManager2 extends BaseNetworkManager {
	private static String tag = "NetworkManager";

	/**
	 * Holds the lazily created single instance; it stays null until the first getInstance call.
	 */
	private static final AtomicReference<NetworkManager2> instance = new AtomicReference<NetworkManager2>();

	/**
	 * Private, so getInstance is the only way to obtain a manager.
	 */
	private NetworkManager2() {
	}

	/**
	 * Creation is lock-free. If no instance is stored, a candidate is built, and compareAndSet
	 * installs it only while the slot is still null. A thread that loses the race drops its
	 * candidate, loops, reads the winner and returns it, so every caller gets the same object.
	 */
	public static NetworkManager2 getInstance() {
		while (true) {
			NetworkManager2 mgr = instance.get();
			if (mgr != null) {
				return mgr;
			}

			mgr = new NetworkManager2();
			if (instance.compareAndSet(null, mgr)) {
				return mgr;
			}
		}
	}

	/**
	 * Call the "my_notebook/sync_notebook" service and wait for the response.
	 *
	 * @return the response, or null on error
	 */
	public String syncNotebook(long lastNotebookSyncTime, long syncType) {
		Code code = new Code();
		String installID = UserInfo.getInstance().getInstallId();
		// Each of the three derivations below is fed the install ID, the literal "a" and this
		// fresh random parameter from LejentUtils.
		String randomParaA = LejentUtils.getRandomParam();
		// The three signing values chain: randomParamValue is derived from randomParamName, and the
		// signature from both. Each step reads the clock separately, so the timestamps may differ by
		// a few milliseconds.
		String randomParamName = code.randomParamName(System.currentTimeMillis(), installID, "a", randomParaA);
		String randomParamValue = code.randomParamValue(System.currentTimeMillis(), installID, "a", randomParaA, randomParamName);
		String signature = code.signature(System.currentTimeMillis(), installID, "a", randomParaA, randomParamName, randomParamValue);
		// One future serves as both the success and the error listener. get() therefore either
		// returns the response body or throws an ExecutionException that carries the Volley error.
		final RequestFuture<String> future = RequestFuture.newFuture();

		// randomParamName is sent twice: once as the value of random_para_name, and once as the name
		// of the parameter that carries randomParamValue.
		FormRequest request = new FormRequest.Builder().setRetryCount(1)
				.setUrl(LejentUtils.SERVER_URL + "/my_notebook/sync_notebook/").addCommonParams()
				.addParam("last_notebook_sync_time", lastNotebookSyncTime).addParam("sync_type", syncType)
				.addParam("random_para_name", randomParamName).addParam(randomParamName, randomParamValue).addParam("signature", signature)
				.setSuccessListener(future).setErrorListener(future).build();
		// The request goes to the queue owned by NetworkManager; this class only builds requests
		// and never holds a queue itself.
		NetworkManager.getInstance().addToRequestQueue(request);

		String rst = null;
		try {
			// get() has no timeout, so this call blocks until the queued request finishes. An
			// interrupt or a request error is logged, and null is returned.
			rst = future.get();
		} catch (Exception e) {
			// InterruptedException, ExecutionException
			LogUtil.error(tag, "Error " + e);
		}
		return rst;
	}

	/**
	 * Calls sendAnalyticsInfo and waits for its result.
	 *
	 * @return the result, or null on error
	 */
	public String requestStringSync(String url, String imagePath, int isEncrypted) {
		RequestFuture<String> future = RequestFuture.newFuture();
		// The same future goes in as both listeners, and imagePath fills the imgNameListFile
		// parameter.
		sendAnalyticsInfo(url, imagePath, isEncrypted, future, future);
		// sendAnalyticsInfo returns without calling either listener, so there is nothing to wait for.
		if (!future.isDone()) {
			return null;
		}
		try {
			return future.get();
		} catch (InterruptedException e) {
			LogUtil.error(tag, "Interrupted exception " + e);
		} catch (ExecutionException e) {
			LogUtil.error(tag, "Execution exception " + e);
		}
		return null;
	}

	/**
	 * Call the "my_notebook/submit_exercise_result" service and wait for the response.
	 *
	 * @return the response, or null on error
	 */
	public String submitExerciseResult(ExerciseResult exerciseResult) {

		String subject = exerciseResult.getSubject();

		// TextUtils.isEmpty is true for both null and "", so either one fails fast with
		// IllegalArgumentException before anything is queued.
		if (TextUtils.isEmpty(subject)) {
			throw new IllegalArgumentException("exercise subject should not be null");
		}

		// Both the success and error listeners are attached to this future.
		final RequestFuture<String> future = RequestFuture.newFuture();
		// Unlike syncNotebook, signing is left to the builder's addSignature. Grade goes through
		// addPositiveParam, while subject, start time, end time and result are always added.
		FormRequest request = new FormRequest.Builder().setUrl(LejentUtils.SERVER_URL + "/my_notebook/submit_exercise_result/")
				.addCommonParams().addSignature()
				.addPositiveParam("grade", exerciseResult.getGrade()).addParam("subject", subject)
				.addParam("note_exercise_starttime", exerciseResult.getStartTime())
				.addParam("note_exercise_endtime", exerciseResult.getEndTime())
				.addParam("exercise_result", exerciseResult.getResult())
				.setSuccessListener(future).setErrorListener(future).build();
		NetworkManager.getInstance().addToRequestQueue(request);
		String rst = null;
		try {
			// Blocks with no timeout until the response or error arrives. An error or an interrupt
			// is logged and yields null.
			rst = future.get();
		} catch (Exception e) {
			// InterruptedException, ExecutionException
			LogUtil.error(tag, "Error " + e);
		}
		return rst;
	}

	public void getRelatedUsers(int relationshipType, int otherUserId, int lastUserId, long postID,
								ResponseCallback listener) {
		FormRequest.Builder builder;
		builder = new FormRequest.Builder();
		builder.setUrl(LejentUtils.SERVER_URL + "/get_related_users/");
		builder.setListener(listener);
		// relationship_type is always sent. Each optional id is sent only when it is above 0, so 0
		// or a negative value leaves that field out.
		builder.addParam("relationship_type", relationshipType);
		if (otherUserId > 0)
			builder.addParam("other_user_id", otherUserId);
		if (lastUserId > 0)
			builder.addParam("last_user_id", lastUserId);
		if (postID > 0)
			builder.addParam("post_id", postID);
		FormRequest req = builder.build();
		NetworkManager.getInstance().addToRequestQueue(req);
	}

	public void attention(int otherUserId, int cancel, ResponseCallback<String> listener) {
		FormRequest.Builder builder;
		builder = new FormRequest.Builder();
		builder.setUrl(LejentUtils.SERVER_URL + "/attention/");
		builder.setListener(listener);
		builder.addParam("attentioned_user_id", otherUserId);
		// cancel is sent only when it is above 0. With 0, the request carries just the target user
		// id.
		if (cancel > 0)
			builder.addParam("cancel", cancel);
		FormRequest req = builder.build();
		NetworkManager.getInstance().addToRequestQueue(req);
	}

	/**
	 * 获取各类专栏的文章列表
	 */
	public void getSpecialPaper(int paperType, int subType, String startId,
								Response.Listener<String> successListener, Response.ErrorListener errorListener) {
		FormRequest.Builder builder;
		builder = new FormRequest.Builder();
		// The lang=en query is part of the URL itself, and the form fields travel separately.
		// getSpecialPaperFiltered posts to the same path without it and sends filters in place of
		// sub_type.
		builder.setUrl(LejentUtils.SECONDARY_SERVER_URL + "/composition/special_paper/?lang=en");
		builder.setRetryCount(1);
		builder.addCommonParams();
		builder.addParam("paper_type", paperType);
		builder.addParam("sub_type", subType);
		builder.addParam("start_id", startId);
		builder.setSuccessListener(successListener);
		builder.setErrorListener(errorListener);
		FormRequest req = builder.build();
		NetworkManager.getInstance().addToRequestQueue(req);
	}

	/**
	 * 获取其他用户信息
	 **/
	public void getOtherUserInfo(int otherUserId, ResponseCallback listener) {
		// Sends only other_user_id, with no common params.
		FormRequest req = new FormRequest.Builder()
				.setUrl(LejentUtils.SERVER_URL + "/get_other_user_info/")
				.addParam("other_user_id", otherUserId)
				.setListener(listener)
				.build();
		NetworkManager.getInstance().addToRequestQueue(req);
	}

	/**
	 * 获取筛选的文章列表
	 */
	public void getSpecialPaperFiltered(int paperType, String filters, String startId,
										Response.Listener<String> successListener, Response.ErrorListener errorListener) {
		FormRequest.Builder builder;
		builder = new FormRequest.Builder();
		builder.setUrl(LejentUtils.SECONDARY_SERVER_URL + "/composition/special_paper/");
		builder.setRetryCount(1);
		builder.addCommonParams();
		builder.addParam("paper_type", paperType);
		builder.addParam("filters", filters);
		builder.addParam("start_id", startId);
		builder.setSuccessListener(successListener);
		builder.setErrorListener(errorListener);
		FormRequest req = builder.build();
		NetworkManager.getInstance().addToRequestQueue(req);
	}

	public void doShare(int postId, Map<String, String> filesMap) {
		// postId becomes part of the path, so 42 gives .../image_search/do_share/42/. The map
		// entries go as form fields, and no listener or common params are added.
		FormRequest req = new FormRequest.Builder().setUrl(LejentUtils.SERVER_URL + "/image_search/do_share/" + postId + "/")
				.addParams(filesMap).build();

		NetworkManager.getInstance().addToRequestQueue(req);
	}

	public void getCommentsByUser(long postID, int refreshType, long latestCommentId, ResponseCallback listener) {

		FormRequest.Builder builder;
		builder = new FormRequest.Builder().setUrl(LejentUtils.SERVER_URL + "/image_search/get_comments_by_user/")
				.setListener(listener).addCommonParams().addParam("post_id", postID)
				.addParam("refresh_type", refreshType);
		// latest_comment_id is added only when refreshType is 2. Any other refresh type sends just
		// post_id and refresh_type besides the common params.
		if (refreshType == 2) {
			builder.addParam("latest_comment_id", latestCommentId);
		}

		FormRequest request = builder.build();
		NetworkManager.getInstance().addToRequestQueue(request);
	}

	public void resultFeedback(long imageSearchId, int feedback, ResponseCallback listener) {
		// Sends only the install ID, through addInstallId, in place of the full common parameter
		// set.
		FormRequest req = new FormRequest.Builder().setUrl(LejentUtils.SERVER_URL + "/image_search/result_feedback/")
				.setListener(listener)
				.addInstallId().addParam("image_search_id", imageSearchId).addParam("feedback", feedback).build();
		NetworkManager.getInstance().addToRequestQueue(req);
	}

	/**
	 * Submits a note for a post, or for an image search when no post id is given.
	 * The note id is only sent when status is 1.
	 */
	public void submitNote(long imageSearchId, long postId, long noteId, int status, ResponseCallback<String> listener) {
		FormRequest.Builder builder = new FormRequest.Builder().setUrl(LejentUtils.SERVER_URL + "/my_notebook/submit_note/")
				.addCommonParams()
				.addParam("note_source", 2).addParam("status", status)
				.addSignature().setListener(listener);
		// post_id wins when both ids are non-zero. When both are 0, neither is sent.
		if (postId != 0) {
			builder.addParam("post_id", postId);
		} else if (imageSearchId != 0) {
			builder.addParam("image_search_id", imageSearchId);
		}
		// note_id is always sent: the given noteId when status is 1, and 0 otherwise.
		if (status == 1) {
			builder.addParam("note_id", noteId);
		} else {
			builder.addParam("note_id", 0);
		}
		NetworkManager.getInstance().addToRequestQueue(builder.build());
	}

	public void getMessage(long lastMessageId, long lastSysMessageId, ResponseCallback listener) {
		// Both cursors are always sent, even when they are 0.
		FormRequest req = new FormRequest.Builder().setUrl(LejentUtils.SERVER_URL + "/image_search/get_message/")
				.addCommonParams()
				.addParam("last_message_id", lastMessageId).addParam("last_sys_message_id", lastSysMessageId)
				.setListener(listener).build();
		NetworkManager.getInstance().addToRequestQueue(req);
	}

	public void getTaskReward(long taskId, ResponseCallback listener) {
		// Only task_id is sent, with no common params.
		FormRequest req = new FormRequest.Builder().setUrl(LejentUtils.SERVER_URL + "/get_task_reward/")
				.setListener(listener).addParam("task_id", taskId).build();
		NetworkManager.getInstance().addToRequestQueue(req);
	}

	public void recordInstall(InstallUploadInfo info) {
		// No listener is set, so nothing reports back to the caller.
		FormRequest.Builder builder = new FormRequest.Builder().setUrl(LejentUtils.SERVER_URL + "/install_record/")
				.addInstallId().addParam("upload_time", info.getUploadTime())
				.addParam("from_version", info.getFromVersion()).addParam("to_version", info.getToVersion());
		NetworkManager.getInstance().addToRequestQueue(builder.build());
	}

	public void doLogout(ResponseCallback listener) {
		// Retry count 0, where several other calls use 1.
		FormRequest req = new FormRequest.Builder().setUrl(LejentUtils.SERVER_URL + "/do_logout/").setRetryCount(0)
				.setListener(listener).build();
		NetworkManager.getInstance().addToRequestQueue(req);
	}

	public void afantixStatistic(String imageSearchID) {
		// Posts to the secondary server and sets no listener.
		FormRequest req = new FormRequest.Builder().setUrl(LejentUtils.SECONDARY_SERVER_URL + "/image_search/afantix_statistic/")
				.addCommonParams().addParam("image_search_id", imageSearchID).build();
		NetworkManager.getInstance().addToRequestQueue(req);
	}

	/**
	 * Requests a verification code; the parameters are sent as Base64 encoded JSON.
	 */
	public void getVerificationCode(String tel, int aim, int type, ResponseCallback listener) {
		JSONObject param = new JSONObject();
		try {
			param.put("install_id", UserInfo.getInstance().getInstallId());
			param.put("tele", tel);
			// aim is included only when it lies in 1..4, so 0 or 5 is dropped. type is always
			// sent.
			if (aim >= 1 && aim <= 4) {
				param.put("aim", aim);
			}
			param.put("type", type);
			// The JSON text is encoded as UTF-8 bytes, then Base64 with Base64.DEFAULT, which
			// wraps lines and ends with a newline. The result is sent as the single secret_param
			// field.
			FormRequest req = new FormRequest.Builder().setUrl(LejentUtils.SERVER_URL + "/get_verification_code2/")
					.addParam("secret_param", Base64.encodeToString(param.toString().getBytes("UTF-8"), Base64.DEFAULT))
					.setListener(listener)
					.build();
			NetworkManager.getInstance().addToRequestQueue(req);
		} catch (Exception e) {
			// A JSON or encoding failure is only logged. Nothing is queued, and the listener is
			// never called.
			LogUtil.error(tag, "get verifi code error: " + e);
		}
	}

	/**
	 * 添加/取消文章收藏
	 */
	public void collectPaper(String paperId, int paperType, int action, Response.Listener<String> successListener, Response.ErrorListener errorListener) {
		FormRequest.Builder builder;
		builder = new FormRequest.Builder();
		// paper_type and action are passed through unchecked. addPaperToCollection posts to the
		// same path without lang=en or paper_type.
		builder.setUrl(LejentUtils.SECONDARY_SERVER_URL + "/composition/collect/?lang=en");
		builder.setRetryCount(1);
		builder.addCommonParams();
		builder.addParam("paper_id", paperId);
		builder.addParam("paper_type", paperType);
		builder.addParam("action", action);
		builder.setSuccessListener(successListener);
		builder.setErrorListener(errorListener);
		FormRequest req = builder.build();
		NetworkManager.getInstance().addToRequestQueue(req);
	}

	/**
	 * 查看文章某个收藏列表的文章状态
	 */
	public void collectStatus(String paperId, int paperType, Response.Listener<String> successListener, Response.ErrorListener errorListener) {
		FormRequest.Builder builder;
		builder = new FormRequest.Builder();
		// getPaperCollectStatus shares this path; this method also adds lang=en and paper_type.
		builder.setUrl(LejentUtils.SECONDARY_SERVER_URL + "/composition/collect_status/?lang=en");
		builder.setRetryCount(1);
		builder.addCommonParams();
		builder.addParam("paper_id", paperId);
		builder.addParam("paper_type", paperType);
		builder.setSuccessListener(successListener);
		builder.setErrorListener(errorListener);
		FormRequest req = builder.build();
		NetworkManager.getInstance().addToRequestQueue(req);
	}

	/**
	 * Get the image search result.
	 */
	public void getImageSearchResult(String imageSearchIDs, ResponseCallback listener)
			throws ServerException {
		// install_id is added here as a plain param read from UserInfo, rather than through
		// addInstallId.
		FormRequest req = new FormRequest.Builder().setUrl(LejentUtils.SERVER_URL + "/image_search/get_image_search_result/v1/")
				.setListener(listener).addParam("image_search_ids", imageSearchIDs)
				.addParam("install_id", UserInfo.getInstance().getInstallId()).build();
		NetworkManager.getInstance().addToRequestQueue(req);
	}

	/**
	 * Gzips the file at the given path when isEncrypted is 1; nothing is sent
	 * and the listeners are not called.
	 */
	public void sendAnalyticsInfo(String url, String imgNameListFile, int isEncrypted,
										 Response.Listener<String> successListener, Response.ErrorListener errorListener) {

		// Any isEncrypted other than 1 returns straight away.
		if (isEncrypted == 1) {
			try {
				File gzipFile = GzipUtils.gzipFileByPath(url);
				if (gzipFile != null) {
					gzipFile.getAbsolutePath();
				}
			} catch (Exception e) {
				// Failures while gzipping are logged and swallowed.
				LogUtil.error(tag, "sendAnalyticsInfo " + e);
			}
		}
	}

	/**
	 * 注册新用户
	 */
	public void doRegister(String telphone_num, String password, ResponseCallback listener) {
		// imei and install_serial are always sent empty. install_id is read from PrefsHelper's
		// INSTALL_ID entry with "" as its fallback, not from UserInfo as in getVerificationCode.
		FormRequest req = new FormRequest.Builder().setUrl(LejentUtils.SERVER_URL + "/do_register/")
				.addParam("telephone_num", telphone_num).addParam("password", password).addParam("imei", "")
				.addParam("install_serial", "")
				.addParam("install_id", PrefsHelper.getInstance().getFirstString("INSTALL_ID", ""))
				.setListener(listener).build();
		NetworkManager.getInstance().addToRequestQueue(req);
	}

	/**
	 * 上传用户头像
	 */
	public void changeUserPhoto(String imageName, String imagePath, ResponseCallback listener, BaseRequest.UploadProgressListener uploadProgressListener) {
		// Multipart upload whose file part is named by imageName, with no common params.
		MultipartRequest req = new MultipartRequest.Builder().setUrl(LejentUtils.SERVER_URL + "/change_user_photo/")
				.setListeners(listener).addFilePart(imageName, imagePath).setUploadProgressListener(uploadProgressListener).build();
		NetworkManager.getInstance().addToRequestQueue(req);
	}

	public void verifyVerificationCode(String tel, String verification_code_id, String verification_code,
									   ResponseCallback listener) {
		// Adds both the common params and the install ID.
		FormRequest req = new FormRequest.Builder().setUrl(LejentUtils.SERVER_URL + "/verify_verification_code/")
				.addCommonParams()
				.addInstallId().addParam("telephone_num", tel).addParam("verification_code_id", verification_code_id)
				.addParam("verification_code", verification_code).setListener(listener).build();

		NetworkManager.getInstance().addToRequestQueue(req);
	}

	/**
	 * 搜索文章
	 */
	public void searchPapers(String query, String filters, String startId,
							 Response.Listener<String> successListener, Response.ErrorListener errorListener) {
		FormRequest.Builder builder;
		builder = new FormRequest.Builder();
		builder.setUrl(LejentUtils.SECONDARY_SERVER_URL + "/composition/search/");
		builder.setRetryCount(1);
		builder.addCommonParams();
		builder.addParam("query", query);
		builder.addParam("filters", filters);
		builder.addParam("start_id", startId);
		builder.setSuccessListener(successListener);
		builder.setErrorListener(errorListener);
		FormRequest req = builder.build();
		NetworkManager.getInstance().addToRequestQueue(req);
	}

	/**
	 * upload image
	 */
	public void uploadImage(String imgName, String imgPath, Map customField, ResponseCallback<String> listener) {
		// The same file is attached twice, once under "pic" and once under imgName. Only a success
		// listener is set, by casting the callback.
		MultipartRequest request = new MultipartRequest.Builder().setUrl(LejentUtils.SERVER_URL + "/upload/upload_image/")
				.addFilePart("pic", imgPath).addDefaultParams()
				.addFormField("image_name", imgName).addFilePart(imgName, imgPath).addFormFields(customField)
				.setSuccessListener((Response.Listener) listener).build();
		NetworkManager.getInstance().addToRequestQueue(request);
	}

	/**
	 * direct submit post. The image name falls back to the current time when
	 * no file name can be taken from the path.
	 */
	public void directSubmitPost(String imgPath, Map customField, ResponseCallback listener) {

		// The custom fields go in before the "pic" form field that holds the path. image_name and
		// the "pic" file part follow once the name is known.
		MultipartRequest.Builder builder = new MultipartRequest.Builder()
				.setUrl(LejentUtils.SERVER_URL + "/image_search/direct_submit_post/")
				.setListeners(listener).addDefaultParams()
				.addFormFields(customField)
				.addFormField("pic", imgPath);
		String imgName = FileNameUtils.getFileName(imgPath);
		if (TextUtils.isEmpty(imgName)) {
			imgName = String.valueOf(System.currentTimeMillis());
		}
		builder.addFormField("image_name", imgName)
				.addFilePart("pic", imgPath);

		MultipartRequest request = builder.build();
		NetworkManager.getInstance().addToRequestQueue(request);
	}

	/**
	 * 白板推荐老师
	 */
	public void recommendTeacher(String imageSearchId, Response.Listener<String> successListener, Response.ErrorListener errorListener) {
		LogUtil.debug(tag, "Search id " + imageSearchId);
		FormRequest req = new FormRequest.Builder().setUrl(LejentUtils.SERVER_URL + "/white_board/wb_recommend_teacher/")
				.addCommonParams().addParam("image_search_id", imageSearchId).setSuccessListener(successListener)
				.setErrorListener(errorListener).build();
		NetworkManager.getInstance().addToRequestQueue(req);
	}

	/**
	 * submit post.
	 */
	public void submitPost(Map<String, String> customFields, ResponseCallback listener) {
		// Common params and the push ID are added before the caller's fields.
		FormRequest.Builder builder = new FormRequest.Builder().setUrl(LejentUtils.SERVER_URL + "/image_search/submit_post/");
		builder.setListener(listener);
		builder.addCommonParams();
		builder.addPushId();
		builder.addParams(customFields);
		FormRequest request = builder.build();
		NetworkManager.getInstance().addToRequestQueue(request);
	}

	/**
	 * 此接口将图片传至服务器并获取结果。
	 *
	 * @param param         上传参数
	 * @param imagePath     待处理图片的路径
	 * @param listener      请求返回的回调函数
	 * @param uploadProgressListener   上传进度回调
	 * @param downloadProgressListener 下载进度回调
	 * @param progressListener  上传进度回调函数
	 */
	public void submitImageAndGetResult(Map<String, String> param, String imagePath, ResponseCallback<String> listener,
											   BaseRequest.UploadProgressListener uploadProgressListener, BaseRequest.DownloadProgressListener downloadProgressListener, MultipartRequest.ProgressListener progressListener) {
		MultipartRequest request = new MultipartRequest.Builder().setUrl(LejentUtils.SECONDARY_SERVER_URL + "/image_search/submit_image_and_get_result/v1/")
				.addFormFields(param).addFilePart("pic", imagePath).addDefaultParams()
				.setListeners(listener).setUploadProgressListener(uploadProgressListener).setDownloadProgressListener(downloadProgressListener).build();
		// The progress listener is set after build() and before the request is queued, so it is
		// attached before any transfer can begin.
		request.setProgressListener(progressListener);
		NetworkManager.getInstance().addToRequestQueue(request);
	}

	/**
	 * 获取最热文章
	 */
	public void getHotPapers(Response.Listener<String> successListener, Response.ErrorListener errorListener) {
		FormRequest.Builder builder;
		builder = new FormRequest.Builder();
		builder.setUrl(LejentUtils.SECONDARY_SERVER_URL + "/composition/hot/");
		builder.setRetryCount(1);
		builder.addCommonParams();
		builder.setSuccessListener(successListener);
		builder.setErrorListener(errorListener);
		FormRequest req = builder.build();
		NetworkManager.getInstance().addToRequestQueue(req);
	}

	/**
	 * comment_feedback.
	 */
	public void commentFeedback(Comment fatherComment, User user, long postId, String pushId,
								int feedback, ResponseCallback listener) {
		// update() runs on the parent comment before the request is built, and only when a parent
		// is given.
		if (fatherComment != null) {
			fatherComment.update();
		}

		// -1 stands for no user. The comment id falls back to -1 in the same way, and both values
		// go through addPositiveParam.
		int comment_user_id = -1;
		if (user != null) {
			comment_user_id = user.getUserId();
		}

		// post_id and feedback are turned into strings with + "", and the platform field is the
		// literal "a".
		FormRequest req = new FormRequest.Builder().setUrl(LejentUtils.SERVER_URL + "/image_search/comment_feedback/")
				.setListener(listener).addCommonParams().addPushId()
				.addParam("third_part_push_id", pushId).addParam("platform", "a")
				.addParam("post_id", postId + "").addPositiveParam("comment_id", fatherComment != null ? fatherComment.getId() : -1L)
				.addPositiveParam("reply_user_id", comment_user_id).addParam("feedback", feedback + "").build();
		NetworkManager.getInstance().addToRequestQueue(req);
	}

	/**
	 * Send the alive signal
	 *
	 */
	public void sendAlive(int type, ResponseCallback<String> listener) {
		// Uses the separate alive-server base URL and identifies the device only by install ID.
		FormRequest req = new FormRequest.Builder().setUrl(LejentUtils.ALIVE_SERVER_URL + "/today_i_am_alive/")
				.addInstallId().addParam("type", type).setListener(listener).build();
		NetworkManager.getInstance().addToRequestQueue(req);
	}

	/**
	 * mark_receive_message
	 *
	 */
	public void markReceiveMessage(long receiveMessageID, int pushType, ResponseCallback<String> listener) {
		FormRequest.Builder builder = new FormRequest.Builder().setRetryCount(1)
				.setUrl(LejentUtils.SERVER_URL + "/mark_receive_message/").addCommonParams()
				.addParam("receive_message_id", receiveMessageID).addParam("push_type", pushType)
				.setListener(listener);
		NetworkManager.getInstance().addToRequestQueue(builder.build());
	}

	/**
	 * get_post_info.
	 */
	public void getPost(long postID, ResponseCallback listener) {
		FormRequest req = new FormRequest.Builder().setUrl(LejentUtils.SERVER_URL + "/image_search/get_post/")
				.setListener(listener).addParam("post_id", postID).build();
		NetworkManager.getInstance().addToRequestQueue(req);
	}

	public void checkAppUpdate(ResponseCallback listener) {
		String url = LejentUtils.SERVER_URL + "/apps/update/";
		String versionName = AppInfo.getVersionName();
		int internalVersion = AppInfo.getInternalVersion();
		String channel = AppInfo.getChannelId();

		// The query string is built by hand. For example, version 2.1, internal version 30 and
		// channel c give .../apps/update/?version=2.1&internal_version=30&channel=c&platform=a.
		// Retries are off.
		FormRequest req = new FormRequest.Builder()
				.setUrl(url + "?version=" + versionName + "&internal_version=" + internalVersion + "&channel="
						+ channel + "&platform=a")
				.setRetryCount(0)
				.setListener(listener).build();

		NetworkManager.getInstance().addToRequestQueue(req);
	}

	/**
	 * 查看文章收藏状态
	 */
	public void getPaperCollectStatus(String paperId, Response.Listener<String> successListener, Response.ErrorListener errorListener) {
		FormRequest.Builder builder;
		builder = new FormRequest.Builder();
		builder.setUrl(LejentUtils.SECONDARY_SERVER_URL + "/composition/collect_status/");
		builder.setRetryCount(1);
		builder.addCommonParams();
		builder.addParam("paper_id", paperId);
		builder.setSuccessListener(successListener);
		builder.setErrorListener(errorListener);
		FormRequest req = builder.build();
		NetworkManager.getInstance().addToRequestQueue(req);
	}

	/**
	 * 添加文章到收藏
	 */
	public void addPaperToCollection(String paperId, int action, Response.Listener<String> successListener, Response.ErrorListener errorListener) {
		FormRequest.Builder builder;
		builder = new FormRequest.Builder();
		builder.setUrl(LejentUtils.SECONDARY_SERVER_URL + "/composition/collect/");
		builder.setRetryCount(1);
		builder.addCommonParams();
		builder.addParam("paper_id", paperId);
		builder.addParam("action", action);
		builder.setSuccessListener(successListener);
		builder.setErrorListener(errorListener);
		FormRequest req = builder.build();
		NetworkManager.getInstance().addToRequestQueue(req);
	}

	/**
	 * 修改用户昵称
	 */
	public void changeUserName(String new_user_name, ResponseCallback listener) {
		FormRequest req = new FormRequest.Builder().setUrl(LejentUtils.SERVER_URL + "/change_user_name/")
				.setListener(listener).addParam("new_user_name", new_user_name).build();
		NetworkManager.getInstance().addToRequestQueue(req);
	}

	/**
	 * Submits user feedback; the tutor record id and user id are only sent when set.
	 */
	public void submitUserFeedback(String feedback, String contactInfo, int tutorRecordId) {
		FormRequest.Builder builder = new FormRequest.Builder()
				.setUrl(LejentUtils.SERVER_URL + "/image_search/submit_user_feedback/");
		builder.addParam("feedback", feedback);
		builder.addParam("contact_info", contactInfo);
		// A tutorRecordId of -1 means there is no record. A UserInfo.userID of -1 means there is
		// no user, so user_id is left out.
		if (tutorRecordId != -1) {
			builder.addParam("tutor_record_id", tutorRecordId);
		}
		if (UserInfo.getInstance().userID != -1) {
			builder.addParam("user_id", UserInfo.getInstance().userID);
		}
		// DefaultCallback only logs, so the outcome never reaches the caller.
		builder.setListener(new DefaultCallback());

		FormRequest request = builder.build();
		NetworkManager.getInstance().addToRequestQueue(request);
	}

	// 上传用户信息
	public void changeUserInfo(String key, String jsonString, ResponseCallback listener) {
		// key is the field name chosen by the caller, and jsonString is sent under it.
		FormRequest req = new FormRequest.Builder().setUrl(LejentUtils.SERVER_URL + "/change_user_info/")
				.addParam(key, jsonString).setListener(listener)
				.build();
		NetworkManager.getInstance().addToRequestQueue(req);
	}

	/**
	 * 获取用户的练习信息
	 */
	public void getUserExerciseInfo(String ParaA, String ParaB, String sign,
									ResponseCallback<String> listener) {

		// ParaA is sent both as the value of random_para_name and as the name of the field that
		// carries ParaB, the same layout syncNotebook builds itself. Here the caller supplies all
		// three values.
		FormRequest request = new FormRequest.Builder()
				.setUrl(LejentUtils.SERVER_URL + "/my_notebook/get_user_exercise_info/").addCommonParams()
				.addParam("random_para_name", ParaA).addParam(ParaA, ParaB).addParam("signature", sign)
				.setListener(listener).build();

		NetworkManager.getInstance().addToRequestQueue(request);
	}

	/**
	 * 搜索文章(新版,lang=en)
	 */
	public void searchPapersByLang(String query, String filters, String startId,
										  Response.Listener<String> successListener, Response.ErrorListener errorListener) {
		FormRequest.Builder builder;
		builder = new FormRequest.Builder();
		builder.setUrl(LejentUtils.SECONDARY_SERVER_URL + "/composition/search/?lang=en");
		builder.setRetryCount(1);
		builder.addCommonParams();
		builder.addParam("query", query);
		builder.addParam("filters", filters);
		builder.addParam("start_id", startId);
		builder.setSuccessListener(successListener);
		builder.setErrorListener(errorListener);
		FormRequest req = builder.build();
		NetworkManager.getInstance().addToRequestQueue(req);
	}

	/**
	 * get_posts.
	 *
	 */
	public void getPosts(Map params, ResponseCallback listener) {
		// The caller's params go in before the common params and the push ID, the reverse of the
		// order in submitPost.
		FormRequest.Builder builder = new FormRequest.Builder().setUrl(LejentUtils.SERVER_URL + "/image_search/get_posts/");
		builder.setListener(listener);
		builder.addParams(params);
		builder.addCommonParams();
		builder.addPushId();
		FormRequest request = builder.build();
		NetworkManager.getInstance().addToRequestQueue(request);
	}

	/**
	 * 获取最热文章（新版，lang=en）
	 */
	public void getHotPapersEn(Response.Listener<String> successListener, Response.ErrorListener errorListener) {
		FormRequest.Builder builder;
		builder = new FormRequest.Builder();
		builder.setUrl(LejentUtils.SECONDARY_SERVER_URL + "/composition/hot/?lang=en");
		builder.setRetryCount(1);
		builder.addCommonParams();
		builder.setSuccessListener(successListener);
		builder.setErrorListener(errorListener);
		FormRequest req = builder.build();
		NetworkManager.getInstance().addToRequestQueue(req);
	}

	/**
	 * get_collection.
	 * last_collection_id
	 */
	public void getCollection(long lastCollectionId, ResponseCallback<String> listener) {
		FormRequest req = new FormRequest.Builder().setUrl(LejentUtils.SERVER_URL + "/get_collection/")
				.addParam("last_collection_id", lastCollectionId)
				.setListener(listener)
				.build();
		NetworkManager.getInstance().addToRequestQueue(req);
	}

	public void getUserInfo(ResponseCallback listener) {
		FormRequest req = new FormRequest.Builder().setUrl(LejentUtils.SERVER_URL + "/get_user_info/").setRetryCount(0)
				.setListener(listener).build();
		NetworkManager.getInstance().addToRequestQueue(req);
	}

	/**
	 * 获取收藏文章列表
	 */
	public void getCollectionBook(String startId, int paperType, Response.Listener<String> successListener, Response.ErrorListener errorListener) {
		FormRequest.Builder builder;
		builder = new FormRequest.Builder();
		// getCollectionBookEn posts to the same path without lang=en or paper_type.
		builder.setUrl(LejentUtils.SECONDARY_SERVER_URL + "/composition/collection_book/?lang=en");
		builder.setRetryCount(1);
		builder.addCommonParams();
		builder.addParam("start_id", startId);
		builder.addParam("paper_type", paperType);
		builder.setSuccessListener(successListener);
		builder.setErrorListener(errorListener);
		FormRequest req = builder.build();
		NetworkManager.getInstance().addToRequestQueue(req);
	}

	/**
	 * mark_read_message
	 *
	 */
	public void markReadMessage(String readMessageIDs, ResponseCallback<String> listener) {
		// All the ids travel as one string field, with retry count 1.
		FormRequest req = new FormRequest.Builder().setRetryCount(1)
				.setUrl(LejentUtils.SERVER_URL + "/mark_read_message/").addCommonParams()
				.addParam("read_message_ids", readMessageIDs).setListener(listener).build();
		NetworkManager.getInstance().addToRequestQueue(req);
	}

	/**
	 * 获取收藏文章列表
	 */
	public void getCollectionBookEn(String startId, Response.Listener<String> successListener, Response.ErrorListener errorListener) {
		FormRequest.Builder builder;
		builder = new FormRequest.Builder();
		builder.setUrl(LejentUtils.SECONDARY_SERVER_URL + "/composition/collection_book/");
		builder.setRetryCount(1);
		builder.addCommonParams();
		builder.addParam("start_id", startId);
		builder.setSuccessListener(successListener);
		builder.setErrorListener(errorListener);
		FormRequest req = builder.build();
		NetworkManager.getInstance().addToRequestQueue(req);
	}

	/**
	 * get_post_comments.
	 */
	public void getPostComments(Map<String, String> params, ResponseCallback listener) {
		FormRequest req = new FormRequest.Builder().setUrl(LejentUtils.SERVER_URL + "/image_search/get_post_comments/")
				.setListener(listener).addCommonParams()
				.addPushId().addParams(params).build();

		NetworkManager.getInstance().addToRequestQueue(req);
	}

	/**
	 * The body is empty: nothing is queued, and neither listener is ever called.
	 */
	public void ignore(Response.Listener<String> successListener,
					   Response.ErrorListener errorListener) {
	}

	/**
	 * get_task_list
	 *
	 */
	public void getTaskList(ResponseCallback listener) {
		FormRequest req = new FormRequest.Builder().setUrl(LejentUtils.SERVER_URL + "/get_task_list/")
				.setRetryCount(0).setListener(listener).build();
		NetworkManager.getInstance().addToRequestQueue(req);
	}

	/**
	 * 修改用户真实名称
	 */
	public void changeUserRealName(String new_user_real_name, ResponseCallback listener) {
		FormRequest req = new FormRequest.Builder().setUrl(LejentUtils.SERVER_URL + "/change_user_real_name/")
				.setListener(listener).addParam("new_user_real_name", new_user_real_name)
				.build();
		NetworkManager.getInstance().addToRequestQueue(req);
	}

	/**
	 * 重置密码
	 */
	public void resetPassword(Map<String, String> params, ResponseCallback listener) {
		// Sends only the caller's map, with no common params.
		FormRequest req = new FormRequest.Builder().setUrl(LejentUtils.SERVER_URL + "/reset_password/")
				.addParams(params).setListener(listener).build();
		NetworkManager.getInstance().addToRequestQueue(req);
	}

	/**
	 * 发布求助帖子校验
	 */
	public void seekForHelp(ResponseCallback listener) {
		FormRequest req = new FormRequest.Builder().setUrl(LejentUtils.SERVER_URL + "/post/pre_seek_for_help/")
				.setListener(listener).withCommonParams().build();
		NetworkManager.getInstance().addToRequestQueue(req);
	}

	/**
	 * send_invite_code
	 *
	 */
	public void sendInviteCode(String inviteCode, ResponseCallback<String> listener) {
		FormRequest req = new FormRequest.Builder().setUrl(LejentUtils.SERVER_URL + "/send_invite_code/")
				.addParam("invite_code", inviteCode).setListener(listener).build();

		NetworkManager.getInstance().addToRequestQueue(req);
	}

	// for mall interface
	public void mallExchange(Map params, ResponseCallback<String> listener) {
		// Sends only the caller's map, with no common params.
		FormRequest req = new FormRequest.Builder().setUrl(LejentUtils.SERVER_URL + "/mall_exchange/").addParams(params)
				.setListener(listener).build();
		NetworkManager.getInstance().addToRequestQueue(req);
	}

	// Submit_note everything in a map
	public void submitNoteFromMap(Map params, ResponseCallback<String> listener) {
		// Same endpoint as submitNote, but the caller's map supplies every field beyond the common
		// params, and no signature is added.
		FormRequest req = new FormRequest.Builder().setUrl(LejentUtils.SERVER_URL + "/my_notebook/submit_note/")
				.addCommonParams().addParams(params).setListener(listener).build();
		NetworkManager.getInstance().addToRequestQueue(req);
	}

	// Submit a comment report
	public void commentReport(Map params, ResponseCallback listener) {
		FormRequest req = new FormRequest.Builder().setUrl(LejentUtils.SERVER_URL + "/image_search/comment_report/")
				.addCommonParams().addParams(params).setListener(listener).build();
		NetworkManager.getInstance().addToRequestQueue(req);
	}

	/**
	 * 修改帖子
	 */
	public void modifyPost(Map params, ResponseCallback listener) {
		FormRequest req = new FormRequest.Builder().setUrl(LejentUtils.SERVER_URL + "/image_search/modify_post/")
				.addCommonParams().addParams(params).setListener(listener).build();
		NetworkManager.getInstance().addToRequestQueue(req);
	}

	// Get the dialogue detail
	public void getDialogueDetail(Map params, ResponseCallback listener) {
		FormRequest req = new FormRequest.Builder().setUrl(LejentUtils.SERVER_URL + "/image_search/get_dialogue_detail/")
				.addCommonParams().addParams(params).setListener(listener).build();
		NetworkManager.getInstance().addToRequestQueue(req);
	}

}
