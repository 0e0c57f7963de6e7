/*
 * An override that does not call super ends the chain at that link, so the later names never run;
 * if two links are overridden without super, only the earlier one is reached.
 */
package unnamed;

import com.android.volley.VolleyError;

/**
 * One object as both success and error listener of a request. Callers override the names they
 * like: a reply goes onResponse, onSuccess, handleResponse; an error goes onErrorResponse, onError,
 * onFailure, handleError, each passing on to the next unless overridden. ApiCallback,
 * RequestCallback, RequestListener, ResultListener and StringResponseListener are the same
 * listener under the names other files call it by.
 */
public abstract class ResponseCallback<T> extends BaseResponseListener<T> {

    @Override
    public void onResponse(T response) {
        onSuccess(response);
    }

    public void onSuccess(T response) {
        handleResponse(response);
    }

    /**
     * Last success link: by default a reply is dropped.
     */
    public void handleResponse(T response) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        onError(error);
    }

    public void onError(VolleyError error) {
        onFailure(error);
    }

    public void onFailure(VolleyError error) {
        handleError(error);
    }

    /**
     * Last error link: unless overridden, errors are ignored.
     */
    public void handleError(VolleyError error) {
    }
}
