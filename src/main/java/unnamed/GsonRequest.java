package unnamed;

import android.support.annotation.WorkerThread;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.PersistError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * 基于Gson的请求实现类
 */
@SuppressWarnings("rawtypes")
public class GsonRequest<T extends ResponseBase, E> extends BaseRequest {

    /**
     * The class is passed to parseJson for every response.
     */
    private Class<T> type;//响应类型


    /**
     * Its fields become the request parameters in getParams().
     */
    private E data;





    /**
     * 带结果监听的构造方法
     *
     * @param data         请求实体数据
     * @param url          请求地址
     * @param jsonListener 监听器
     */
    public GsonRequest(E data, String url, JsonListener<T> jsonListener,
                       Class<T> jsonType) {
        // The method is always 1. The same listener receives both results and errors.
        super(1, url, jsonListener, jsonListener);
        this.type = jsonType;
        this.data = data;
    }


    /**
     * 反序列化Json为基类对象
     */
    public static <T extends ResponseBase> T parseJson(String json,
                                                       Class<T> responseClass) throws IllegalStateException {
        // A parse failure is expected to surface as IllegalStateException, which
        // parseNetworkResponse converts into a VolleyError.
        return JsonUtils.parseJson(json, responseClass);
    }


    /**
     * 将volley网络异常请求转化成错误提示
     *
     * @param error 具体的异常错误
     */
    public static String getErrorMessage(VolleyError error) {
        // This is the fallback message for any error type not matched below.
        String msg = "请求错误";
        LogUtils.error("GsonRequest", "error : " + error.toString());
        // The checks run in order and the first matching type decides the message.
        if (error instanceof ServerError) {
            msg = "服务器错误，请重试";
        } else if (error instanceof NetworkError) {
            msg = "网络错误，请检查网络";
        } else if (error instanceof TimeoutError) {
            msg = "网络超时，请重试";
        } else if (error instanceof PersistError) {
            msg = "数据持久化错误";
        }
        return msg;
    }

    @WorkerThread
    @Override
    protected Response<T> parseNetworkResponse(
            NetworkResponse response) {

        Response<T> ec;
        try {
            // handleParsed runs here, before the result is delivered, and its int return value is
            // ignored.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            T parsed = parseJson(json, type);

            if(getListener() != null) {
                ((JsonListener) getListener()).handleParsed(parsed);
            }

            // A null second argument is passed, so no cache metadata is attached to the result.
            ec = Response.success(parsed, null);
        } catch (UnsupportedEncodingException e) {
            ec = Response.error(new VolleyError("Json error UnsupportedEncodingException"));
        } catch (IllegalStateException e) {
            ec = Response.error(new VolleyError(e.getMessage()));
        }

        return ec;
    }

    /**
     * Nothing is delivered when no listener was set.
     */
    protected void notifyListener(T response) {
        if(getListener() != null) {
            getListener().onResponse(response);
        }
    }

    @Override
    protected void deliverResponse(Object response) {
        notifyListener((T) response);
    }


    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // A fresh map is filled from the fields of data on every call.
        HashMap<String, String> params = new HashMap<String, String>();
        return JsonUtils.collectFields(data, data.getClass(), params);
    }


    /**
     * Result and error listener of a GsonRequest. handleParsed runs on the worker thread with the
     * parsed reply; callers override the names they use (handleParsed, processResponse or
     * checkResponse; the result and error names of ResponseCallback), each passing on to the next
     * unless overridden.
     */
    public abstract static class JsonListener<T extends ResponseBase> extends ResponseCallback<T> {
        @WorkerThread
        public int handleParsed(T response) {
            return processResponse(response);
        }

        @WorkerThread
        public int processResponse(T response) {
            return checkResponse(response);
        }

        @WorkerThread
        public int checkResponse(T response) {
            return 0;
        }
    }

}
