/*
 * Lazily made singleton that saves a mistake notebook entry into the current user's local
 * database. Each save looks the database up again by the app's database name and the current user
 * id, so after a change of user the entry goes to that user's file.
 */
package unnamed;

import android.content.Context;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.basicclass.Collection;
import com.lorvifen.homework.utils.UserInfo;

/** Stores the mistake notebook entries of the current user in the local database. */
public class CollectionRepository {
    private static CollectionRepository instance;

    public static synchronized CollectionRepository getInstance() {
        if (instance == null) {
            instance = new CollectionRepository();
        }
        return instance;
    }

    /** Adds the entry, or replaces the stored one with the same id. */
    public void save(Collection collection) {
        Context context = LorvifenApplication.getInstance();
        LocalDatabase db = LocalDatabase.getInstance(context,
                context.getResources().getString(R.string.db_name), UserInfo.getInstance().userID);
        db.saveCollection(collection);
    }

    /**
     * Same as save.
     */
    public void saveCollection(Collection collection) {
        save(collection);
    }
}
