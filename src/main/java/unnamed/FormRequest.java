/*
 * Sends form parameters and returns the response body as a string. The Builder collects parameters
 * into a map, including shared values such as platform, version, install id and a signature
 * computed by Code. When the method is 0 (GET), build() appends them to the URL as an encoded
 * query. For other methods, getParams() hands the map to Volley as the form body. After parsing,
 * the raw NetworkResponse is kept and returned by getResponse().
 */
package unnamed;

import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.utils.Code;
import com.lorvifen.homework.utils.LejentUtils;
import com.lorvifen.homework.utils.UserInfo;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Interceptor;

/**
 * Http request with form fields as the parameters.
 *
 */
public class FormRequest extends BaseRequest<String> {
    private static final String TAG = "FormRequest";



    private Map<String, String> params;


    /**
     * Null until parseNetworkResponse has run on Volley's worker thread.
     */
    private NetworkResponse response;


    /**
     * The builder's params map is kept as this request's parameter map, so getParams() returns it.
     * Priority is applied only after the super constructor has run.
     */
    public FormRequest(Builder builder) {
        // The builder's interceptor may be null; the base constructor then installs a
        // DateInterceptor.
        super(builder.method, builder.url, builder.listener, builder.errorListener, builder.interceptor);
        this.params = builder.params;
        setPriority(builder.priority);
        // The timeout and backoff keep Volley's defaults; only the retry count comes from the
        // builder.
        setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, builder.retryCount,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }


    public NetworkResponse getResponse() {
        return response;
    }


    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // This is stored before decoding, so it is kept even when the charset turns out to be
            // unsupported.
            this.response = response;
            // parseCharset reads the charset from Content-Type; Volley uses ISO-8859-1 when none
            // is given.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name falls back to the platform default charset.
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }


    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Volley refuses null values and fails the request unseen; a null is sent empty, as addParam does.
        params.replaceAll((name, value) -> value == null ? "" : value);
        // Returns the same map object, already cleaned in place, so later calls see no nulls
        // either.
        return params;
    }

    /**
     * 请求构建器
     */
    public static class Builder {
        //请求方法，为0时参数拼接到url上
        private int method = 1;

        private String url;

        /**
         * Keyed by name, so a later add with the same name replaces the earlier value; the
         * HashMap's iteration order sets the query order in build().
         */
        private Map<String, String> params = new HashMap<>();





        private Response.Listener<String> listener;

        private Response.ErrorListener errorListener;


        private Interceptor interceptor;

        /**
         * Stays null unless set; the request then reports NORMAL.
         */
        private Priority priority;

        private int retryCount = DefaultRetryPolicy.DEFAULT_MAX_RETRIES;





        public Builder setMethod(int method) {
            this.method = method;
            return this;
        }

        /**
         * The one BaseResponseListener serves as both the success and the error listener.
         */
        public Builder setListener(BaseResponseListener listener) {
            this.listener = listener;
            this.errorListener = listener;
            return this;
        }

        public Builder setInterceptor(Interceptor interceptor) {
            this.interceptor = interceptor;
            return this;
        }

        public Builder setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder addParam(String name, int value) {
            params.put(name, String.valueOf(value));
            return this;
        }

        public Builder addParam(String name, long value) {
            params.put(name, String.valueOf(value));
            return this;
        }

        /**
         * A null value becomes empty, so the name is still sent.
         */
        public Builder addParam(String name, String value) {
            if(value != null) {
                params.put(name, value);
            } else {
                params.put(name, "");
            }
            return this;
        }

        public Builder addParam(String name, boolean value) {
            params.put(name, String.valueOf(value));
            return this;
        }

        /**
         * Entries are copied as they are, nulls included; getParams() empties null values later.
         */
        public Builder addParams(Map<String, String> params) {
            for(Map.Entry<String, String> entry : params.entrySet()) {
                this.params.put(entry.getKey(), entry.getValue());
            }
            return this;
        }

        public Builder setErrorListener(Response.ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public Builder setSuccessListener(Response.Listener<String> listener) {
            this.listener = listener;
            return this;
        }

        /**
         * How often a failed request is retried.
         */
        public Builder setRetryCount(int retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        public Builder self() {
            return this;
        }

        public Builder skip() {
            return this;
        }

        /**
         * Null and empty strings leave the name out entirely rather than sending it empty.
         */
        public Builder addNonEmptyParam(String name, String value) {
            if(!TextUtils.isEmpty(value)) {
                return addParam(name, value);
            }
            return this;
        }

        /**
         * Only zero is dropped; negative values are kept.
         */
        public Builder addNonZeroParam(String name, int value) {
            if(value != 0) {
                params.put(name, String.valueOf(value));
            }
            return this;
        }

        /**
         * Zero is kept; only negative values are left out.
         */
        public Builder addPositiveParam(String name, int value) {
            if(value >= 0) {
                params.put(name, String.valueOf(value));
            }
            return this;
        }

        /**
         * Same rule as the int version: values from zero up are added.
         */
        public Builder addPositiveParam(String name, long value) {
            if(value >= 0) {
                params.put(name, String.valueOf(value));
            }
            return this;
        }

        /**
         * The DeviceUtils.getImei result is stored as it is.
         */
        public Builder addImei() {
            String deviceToken = DeviceUtils.getImei(LorvifenApplication.getInstance());
            params.put("imei", deviceToken);
            return this;
        }

        /**
         * 添加通用参数
         */
        public Builder addCommonParams() {
            params.put("platform", "a");//安卓标识
            params.put("version", LejentUtils.getVersionName());
            params.put("install_id", UserInfo.getInstance().getInstallId());
            return this;
        }

        public Builder withCommonParams() {
            return addCommonParams();
        }

        /**
         * Puts the same install_id value as addCommonParams; calling both just rewrites the entry.
         */
        public Builder addInstallId() {
            params.put("install_id", UserInfo.getInstance().getInstallId());
            return this;
        }

        public Builder addPushId() {
            String pushId = UserInfo.getInstance().getPushId();
            // A missing push id is replaced by a fixed value, so the field is always sent.
            if(pushId == null){
                pushId = "12345";
            }
            params.put("third_part_push_id", pushId);
            return this;
        }

        /**
         * The three values are chained: randomParamValue needs the result of randomParamName, and
         * signature needs both. The calls must stay in this order.
         */
        public Builder addSignature() {
            Code code = new Code();
            String install_id = UserInfo.getInstance().getInstallId();
            String version = LejentUtils.getVersionName();
            String platform = "a";
            String randomParaName = code.randomParamName(System.currentTimeMillis(),install_id,platform,version);
            String randomParamValue = code.randomParamValue(System.currentTimeMillis(),install_id,platform,version,randomParaName);
            String signature = code.signature(System.currentTimeMillis(),install_id,platform,version,randomParaName,randomParamValue);
            // randomParaName is sent twice: once as the value of "random_para_name" and once as
            // the key under which randomParamValue is sent.
            params.put("random_para_name",randomParaName);
            params.put(randomParaName,randomParamValue);
            params.put("signature",signature);
            return this;
        }

        public FormRequest build() {
            // This check runs before the query is built, so an empty URL never reaches the
            // request.
            if(TextUtils.isEmpty(url)) {
                throw new IllegalArgumentException("Url is empty");
            }

            // Only GET moves the parameters into the URL; for other methods they stay in the map
            // for getParams().
            if(method == 0 && params != null &&  params.size() > 0) {
                StringBuilder sb = new StringBuilder(url);
                sb.append('?');//添加参数标示
                for(String key : params.keySet()) {
                    // Names and values are percent-encoded: a name "a b" with value "x&y" becomes
                    // a%20b=x%26y.
                    sb.append(Uri.encode(key));
                    sb.append('=');
                    sb.append(Uri.encode(params.get(key)));
                    sb.append('&');
                }

                // Every pair ends in '&', so the last one is trimmed: "?a=1&b=2&" becomes
                // "?a=1&b=2".
                int length = sb.length();
                if(length > 0 && sb.charAt(length - 1) == '&') {
                    sb.deleteCharAt(length - 1);
                }

                // The builder's own url is replaced with the version that carries the query before
                // the request is created.
                url = sb.toString();
            }


            return new FormRequest(this);
        }

    }
}
