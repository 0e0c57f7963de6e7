/*
 * Copies question rows from the anonymous user's database file into the signed-in user's database.
 * It attaches the file, checks that it has a question table, inserts the rows the signed-in
 * database lacks, then detaches. It runs only when a user is signed in and the anonymous file
 * exists, and it holds the factory's lock for the whole attach-to-detach span.
 */
package unnamed;

import android.database.Cursor;

import java.io.File;

/**
 * After a login: the questions this device asked without an account (the anonymous user's
 * database) are copied into the signed-in user's database, as the login sent their ids to the
 * server to join them to the account.
 */
public class DatabaseSync {
    /** The user id of a device without a login (UserInfo's logged-out value). */
    private static final int ANONYMOUS_USER_ID = -1;
    private static final String COLUMNS = "image_path, image_url, create_time, install_id, image_search_id,"
            + " question_status, time_pulled, grade, subject, knowledge_point, abstract, in_my_notebook,"
            + " answer_md5, cost_time, recognized_tag, enabled_to_square, feedback_type, feedback_info,"
            + " feedback_answer_info, shared_url, load_mode";

    public static void syncDatabase(DatabaseFactory database) {
        if (database.userId == ANONYMOUS_USER_ID) {
            return;
        }
        // The anonymous file name is the database name plus "_-1", so a name "q" gives "q_-1".
        File anonymous = database.context.getDatabasePath(database.name + "_" + ANONYMOUS_USER_ID);
        if (!anonymous.exists()) {
            return;
        }
        // The lock keeps other code that synchronizes on the same factory off the connection while
        // the alias is attached.
        synchronized (database) {
            // questionDb() opens the signed-in user's database with its question table.
            database.questionDb().execSQL("ATTACH DATABASE ? AS anonymous", new Object[]{anonymous.getPath()});
            try {
                Cursor c = database.db.rawQuery("SELECT name FROM anonymous.sqlite_master"
                        + " WHERE type = 'table' AND name = 'question'", null);
                // Without this check, the insert would fail on an anonymous file that has no
                // question table.
                boolean hasQuestions = c.moveToFirst();
                c.close();
                if (hasQuestions) {
                    // Copied rows take the signed-in user id. Rows with image_search_id of 0 or
                    // less are skipped, and the NOT IN filter means that running this again adds
                    // no duplicates.
                    database.db.execSQL("INSERT INTO main.question (user_id, " + COLUMNS + ") SELECT ?, " + COLUMNS
                            + " FROM anonymous.question WHERE image_search_id > 0 AND image_search_id NOT IN"
                            + " (SELECT image_search_id FROM main.question)", new Object[]{database.userId});
                }
            } finally {
                // This runs in finally so the alias is removed even if the insert throws;
                // otherwise a later ATTACH under the same alias would fail.
                database.db.execSQL("DETACH DATABASE anonymous");
            }
        }
    }
}
