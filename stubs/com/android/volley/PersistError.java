// Stand-in: a class of the app's modified Volley that Volley 1.2.1 lacks (an error raised when data could not be persisted).
package com.android.volley;

public class PersistError extends VolleyError {
    public PersistError() {
    }

    public PersistError(String message) {
        super(message);
    }
}
