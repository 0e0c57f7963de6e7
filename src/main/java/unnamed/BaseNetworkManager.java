/*
 * Base class for the network managers. Its DefaultCallback only logs each response or error under
 * a shared tag, for requests whose outcome needs no handling.
 */
package unnamed;

import com.android.volley.VolleyError;

public abstract class BaseNetworkManager {
	private static String baseTag = "NetworkManagerBase";

	class DefaultCallback extends ResponseCallback<String> {
		@Override
		public void onErrorResponse(VolleyError error) {
			LogUtil.error(baseTag, "Default callback error: " + error);
		}

		@Override
		public void onResponse(String response) {
			LogUtil.info(baseTag, "response " + response);
		}
	}
}
