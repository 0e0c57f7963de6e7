/*
 * Logs why a request was resent and reports the same kind and reason as an analytics event. No
 * state is kept between calls.
 */
package com.lorvifen.homework.network.http.volley;

import unnamed.AnalyticsFacade;
import unnamed.LogUtil;

/** Records why a request was sent again (for example a question upload retried by the user). */
public class RequestTracer {

    public enum EXPLAIN {
        SUBMIT
    }

    public static void trace(EXPLAIN explain, String url, String reason) {
        LogUtil.debug("RequestTracer", explain + " " + url + " " + reason);
        // SUBMIT with the reason "user" gives the event name "request_submit_user". The URL goes
        // only to the log.
        AnalyticsFacade.trackEvent("request_" + explain.name().toLowerCase() + "_" + reason, null);
    }
}
