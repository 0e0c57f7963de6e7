/*
 * Mutable holder for an activity result's request code and Intent, filled and posted on the event
 * bus by EventPoster.postActivityResult.
 */
package unnamed;

import android.content.Intent;

public class ActivityResultEvent {
    public final static int TYPE = 1;

    private int mRequestCode;
    private Intent mData;

    public int getRequestCode() {
        return mRequestCode;
    }

    public void setRequestCode(int requestCode) {
        mRequestCode = requestCode;
    }

    public void setData(Intent data) {
        mData = data;
    }

    public Intent getData() {
        return mData;
    }
}
