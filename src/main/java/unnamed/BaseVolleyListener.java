package unnamed;

import com.android.volley.Request;

/**
 * Marker base for Volley listener types; it adds no members.
 */
public abstract class BaseVolleyListener implements Request.b, Request.e {
}
