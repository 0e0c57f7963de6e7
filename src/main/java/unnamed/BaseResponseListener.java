package unnamed;

/**
 * Lets one object act as both success and error listener.
 */
public abstract class BaseResponseListener<T> implements Response.ResponseListener<T>, Response.ErrorListener {
}
