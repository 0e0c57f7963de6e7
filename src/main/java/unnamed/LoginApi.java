/*
 * Singleton that sends login requests, either by password or by one of two third-party sources,
 * each as a FormRequest queued on NetworkManager. Every login method first stores its arguments
 * and listeners in shared fields, and buildRequest then reads them. The fields therefore hold the
 * values of the latest call. LoginInterceptor saves cookies and a token from the headers of each
 * login response. loginSync wraps the password login in a RequestFuture so that it returns the
 * response body directly.
 */
package unnamed;

import com.android.volley.Response;
import com.android.volley.toolbox.RequestFuture;
import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.utils.LejentUtils;
import com.lorvifen.homework.utils.UserInfo;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

public class LoginApi {
    private static final String TAG = "LoginAPI";

    private String telephone;
    private String password;
    private String loginType;

    private String qqAccessToken;
    private String qqOpenId;

    private String weixinCode;

    private String requestUrl;

    private Response.Listener<String> successListener;
    private Response.ErrorListener errorListener;

    /**
     * The holder class gives lazy, thread-safe creation: INSTANCE is built when getInstance first
     * touches InstanceHolder.
     */
    static class InstanceHolder {
        public static LoginApi INSTANCE = new LoginApi();
    }

    /**
     * Fields start as empty strings, so the form params are "" before any login.
     */
    private LoginApi() {
        telephone = "";
        password = "";
        loginType = "";

        qqAccessToken = "";
        qqOpenId = "";
        weixinCode = "";
        requestUrl = "";
    }

    public static LoginApi getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public class LoginInterceptor implements okhttp3.Interceptor {

        /**
         * Proceeds first so the response headers exist. It then stores cookies keyed by the
         * request URL, plus any token, and hands the response back unchanged.
         */
        @Override
        public okhttp3.Response intercept(okhttp3.Interceptor.Chain chain) throws IOException {
            okhttp3.Request request = chain.request();
            String requestUrl = request.url().toString();
            okhttp3.Response response = chain.proceed(request);
            okhttp3.Headers responseHeaders = response.headers();

            CookieUtils.saveCookiesFromHeaders(responseHeaders, requestUrl);
            TokenManager.saveTokenFromHeaders(responseHeaders);

            return response;
        }
    }

    private FormRequest.Builder buildRequest() {
        // The database is opened for each request, read for the searched ids and closed before the
        // request is built.
        LocalDatabase database = LocalDatabase.getDatabase(LorvifenApplication.getInstance(), "video_storage", UserInfo.getInstance().userID);
        String searchedIds = database.getSearchedIds();
        database.close();

        String installId = UserInfo.getInstance().getInstallId();

        AppLog.d(TAG, "phone num "+telephone);

        FormRequest.Builder builder = new FormRequest.Builder();
        // A null install id or null searched ids are sent as "". telephone and password hold
        // whatever the latest password login stored, so third-party logins send them too.
        builder.setUrl(requestUrl)
                .addParam("telephone_num", telephone)
                .addParam("password", password)
                .addParam("install_id", installId == null ? "" : installId)
                .addParam("searched_ids", searchedIds == null ? "" : searchedIds)
                .setInterceptor(new LoginInterceptor())
                .setSuccessListener(successListener)
                .setErrorListener(errorListener);
        return builder;
    }

    // Blocks the calling thread until the login request completes
    public String loginSync(String phoneNum, String password) {
        // The future serves as both listeners. get blocks until Volley delivers, and an interrupt
        // or request error is logged and yields null.
        RequestFuture<String> fut = RequestFuture.newFuture();
        loginByPassword(phoneNum, password, fut, fut);
        String result = null;
        try {
            result = fut.get();
        } catch (InterruptedException e) {
            AppLog.error(TAG, "Interrupted exception "+e);
        } catch (ExecutionException e) {
            AppLog.error(TAG, "Execution exception "+e);
        }
        return result;
    }

    public void loginByPassword(String phoneNum, String password, Response.Listener<String> successListener, Response.ErrorListener errorListener) {

        telephone = phoneNum;
        this.password = password;

        // Password login goes to /do_login/ under the login server base URL.
        requestUrl = LejentUtils.LOGIN_SERVER_URL + "/do_login/";

        this.successListener = successListener;
        this.errorListener = errorListener;

        FormRequest request = buildRequest().build();

        NetworkManager.getInstance().addToRequestQueue(request);
    }

    public void loginByWeixin(String weixinCode, Response.Listener<String> successListener, Response.ErrorListener errorListener) {
        loginType = "weixin";
        this.weixinCode = weixinCode;
        // Both third-party logins go to /third_login/ and are told apart by the source param added
        // after buildRequest.
        requestUrl = LejentUtils.LOGIN_SERVER_URL + "/third_login/";

        this.successListener = successListener;
        this.errorListener = errorListener;

        FormRequest request = buildRequest()
                .addParam("source", "weixin")
                .addParam("code", weixinCode)
                .build();
        NetworkManager.getInstance().addToRequestQueue(request);
    }

    public void loginByQq(String qqAccessToken, String qqOpenId, Response.Listener<String> successListener, Response.ErrorListener errorListener) {
        // Same flow as the other third-party login, but the access token and open id are sent as
        // params.
        loginType = "qq";
        this.qqAccessToken = qqAccessToken;
        this.qqOpenId = qqOpenId;
        requestUrl = LejentUtils.LOGIN_SERVER_URL + "/third_login/";

        this.successListener = successListener;
        this.errorListener = errorListener;

        AppLog.d(TAG, "openid " + this.qqOpenId);

        FormRequest request = buildRequest()
                .addParam("source", "qq")
                .addParam("access_token", qqAccessToken)
                .addParam("openid", qqOpenId)
                .build();
        NetworkManager.getInstance().addToRequestQueue(request);
    }

}
