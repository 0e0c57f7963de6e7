/*
 * Joins the Volley success and error listener interfaces, so one object handles both outcomes.
 */
package unnamed;

import com.android.volley.Response;

public abstract class BaseResponseListener<T> implements Response.Listener<T>, Response.ErrorListener {
}
