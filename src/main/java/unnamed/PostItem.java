/*
 * Holds one message's fields and marks it read, both in memory and in the logged-in user's local
 * database.
 */
package unnamed;

import android.content.Context;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.utils.UserInfo;

/**
 * One message of the message lists (a row of the local "message" table): its id, type (1 answer to
 * me, 2 follow-up to me, 3 system), the post it is about and whether it was read.
 */
public class PostItem {
    /**
     * Package-private fields, filled and read by code in this package.
     */
    long id;
    int type;
    long postId;
    int readStatus;

    /** Marks the message read here and in the database, which queues it for the server. */
    public void markAsRead() {
        // readStatus 1 means read. An already-read message returns early, so repeated calls never
        // open the database.
        if (readStatus == 1) {
            return;
        }
        readStatus = 1;
        Context app = LorvifenApplication.getInstance();
        // The database is chosen by the db_name resource and the current user id, so the mark goes
        // to the logged-in user's copy.
        DatabaseFactory.getDatabase(app, app.getResources().getString(R.string.db_name),
                UserInfo.getInstance().getUserId()).markMessageRead(id);
    }
}
