/*
 * Extends DatabaseFactory with tables and queries for the workbook history, splash loading pages,
 * the question and post history list, and message read marks. The static factories cast
 * DatabaseFactory's instance to LocalDatabase, which works only while DatabaseFactory builds
 * LocalDatabase objects. homeworkDb and pageDb call open() and create their table if missing
 * before returning the shared db field, so those tables appear only on first use. Public methods
 * are synchronized on the instance, so each multi-step read or write runs alone.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvifen.homework.basicclass.Post;
import com.lorvifen.homework.basicclass.Question;
import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.entity.HomeworkEntity;
import com.lorvifen.homework.utils.UserInfo;
import com.lorvifen.homework.entity.LoadingPage;

import org.json.JSONException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's local database (DatabaseFactory) under the other name that screens call it by; the
 * factories give the same instance, typed as LocalDatabase.
 */
public class LocalDatabase extends DatabaseFactory {

    LocalDatabase(Context context, String name, int userId) {
        super(context, name, userId);
    }

    public static LocalDatabase create(Context context, String name, int userId) {
        // Throws ClassCastException if the factory returns a plain DatabaseFactory rather than a
        // LocalDatabase.
        return (LocalDatabase) DatabaseFactory.create(context, name, userId);
    }

    /**
     * The database opened last. Before any was opened (the app opens one on log-in), the current
     * user's store, so an anonymous user (-1) has one too.
     */
    public static LocalDatabase getInstance() {
        // Creates the "video_storage" database lazily for the current user.
        if (DatabaseFactory.getInstance() == null) {
            create(LorvifenApplication.getInstance(), "video_storage", UserInfo.getInstance().userID);
        }
        return (LocalDatabase) DatabaseFactory.getInstance();
    }

    public static LocalDatabase getInstance(Context context, String name, int userId) {
        return create(context, name, userId);
    }

    public static LocalDatabase getDatabase(Context context, String name, int userId) {
        return create(context, name, userId);
    }

    public static LocalDatabase open(Context context, String name, int userId) {
        return (LocalDatabase) DatabaseFactory.open(context, name, userId);
    }

    /** The opened database of this user (for MyQuestionAdapter). */
    public static LocalDatabase createForUser(Context context, String name, int userId) {
        return open(context, name, userId);
    }


    // ---- workbook answer history (HomeworkAnswerDetailActivity / HomeworkSearchResultActivity) ----

    /** Books whose answers were opened, newest first; shared = 1 once the book was shared (all pages unlocked). */
    private SQLiteDatabase homeworkDb() {
        // Runs on every call. CREATE TABLE IF NOT EXISTS makes the repeats harmless.
        open();
        db.execSQL("CREATE TABLE IF NOT EXISTS homework_history (book_id INTEGER PRIMARY KEY, book_json TEXT,"
                + " shared INTEGER DEFAULT 0, view_time INTEGER)");
        return db;
    }

    /** Keeps the book in the history (again at the top when it was there), leaving its shared mark. */
    public synchronized void save(HomeworkEntity homework) {
        SQLiteDatabase database = homeworkDb();
        // Insert-if-absent and then update keeps an existing shared flag while refreshing the json
        // and the view time. INSERT OR REPLACE would reset shared to 0. Example: book 7 with
        // shared = 1 is opened again; it keeps shared = 1 and gets the current time.
        database.execSQL("INSERT OR IGNORE INTO homework_history (book_id, shared) VALUES (?, 0)",
                new Object[]{homework.getBookId()});
        database.execSQL("UPDATE homework_history SET book_json = ?, view_time = ? WHERE book_id = ?",
                new Object[]{homework.toJson(), System.currentTimeMillis(), homework.getBookId()});
    }

    public synchronized void setShared(long bookId) {
        homeworkDb().execSQL("UPDATE homework_history SET shared = 1 WHERE book_id = ?", new Object[]{bookId});
    }

    public synchronized boolean isShared(long bookId) {
        Cursor cursor = homeworkDb().rawQuery("SELECT shared FROM homework_history WHERE book_id = ?",
                new String[]{String.valueOf(bookId)});
        try {
            // A book never saved reads as not shared.
            return cursor.moveToFirst() && cursor.getInt(0) == 1;
        } finally {
            cursor.close();
        }
    }

    /** Up to limit books of the history from offset on, the last opened first. */
    public synchronized List<HomeworkEntity> queryHomework(int limit, int offset) {
        List<HomeworkEntity> books = new ArrayList<HomeworkEntity>();
        // limit and offset are bound as strings, and SQLite converts them. Example: limit 20,
        // offset 40 returns rows 41 to 60.
        Cursor cursor = homeworkDb().rawQuery("SELECT book_json FROM homework_history ORDER BY view_time DESC LIMIT ? OFFSET ?",
                new String[]{String.valueOf(limit), String.valueOf(offset)});
        try {
            while (cursor.moveToNext()) {
                books.add(new HomeworkEntity(cursor.getString(0)));
            }
        } catch (JSONException e) {
            LogUtil.e("LocalDatabase", "bad homework history row: " + e);
        } finally {
            cursor.close();
        }
        return books;
    }

    // ---- splash loading pages (LoadingPageLoader / LoadingPageAssetDownloader) ----

    /** One row a page: the columns the queries need, and the whole page as a serialized object. */
    private SQLiteDatabase pageDb() {
        // The columns copy the fields that the queries filter and sort on. The page blob holds the
        // whole serialized object.
        open();
        db.execSQL("CREATE TABLE IF NOT EXISTS loading_page (page_id INTEGER PRIMARY KEY, expire_time INTEGER,"
                + " priority INTEGER, bg_path TEXT, ad_path TEXT, completed INTEGER, page BLOB)");
        return db;
    }

    private void writePage(LoadingPage page) {
        byte[] data;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // LoadingPage must be Serializable. Otherwise writeObject throws
            // NotSerializableException, an IOException, and the page is not stored.
            out.writeObject(page);
            out.close();
            data = bytes.toByteArray();
        } catch (java.io.IOException e) {
            LogUtil.e("LocalDatabase", "page not stored: " + e);
            return;
        }
        // The row is replaced whole by page_id. completed is stored as 1 or 0 so the queries can
        // filter on it.
        pageDb().execSQL("INSERT OR REPLACE INTO loading_page (page_id, expire_time, priority, bg_path, ad_path,"
                        + " completed, page) VALUES (?, ?, ?, ?, ?, ?, ?)",
                new Object[]{page.getId(), page.getExpiry(), page.getPriority(), page.getBackgroundLocalPath(),
                        page.getADLocalPath(), page.isCompleted() ? 1 : 0, data});
    }

    /** The stored page of this id, or null. */
    public synchronized LoadingPage getPage(long pageId) {
        Cursor cursor = pageDb().rawQuery("SELECT page FROM loading_page WHERE page_id = ?",
                new String[]{String.valueOf(pageId)});
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Any failure to deserialize, such as a corrupt blob or a changed class, is caught and
            // gives null.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(0)));
            return (LoadingPage) in.readObject();
        } catch (Exception e) {
            LogUtil.e("LocalDatabase", "bad loading page row: " + e);
            return null;
        } finally {
            cursor.close();
        }
    }

    public synchronized List<Long> getAllPageIds() {
        List<Long> ids = new ArrayList<Long>();
        Cursor cursor = pageDb().rawQuery("SELECT page_id FROM loading_page", null);
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    /**
     * Stores a page the server sent again: the show counts and downloaded files recorded here are
     * kept (and given to the page, so valid files are not fetched again).
     */
    public synchronized void savePage(LoadingPage page) {
        // Reads the stored copy before it is overwritten. Show counts always come from the stored
        // copy; local paths come from it only when the new page has none.
        LoadingPage stored = getPage(page.getId());
        if (stored != null) {
            page.setShowTimes(stored.getShowTimes());
            page.setFirstShowTime(stored.getFirstShowTime());
            if (page.getBackgroundLocalPath() == null) {
                page.setBackgroundLocalPath(stored.getBackgroundLocalPath());
            }
            if (page.getADLocalPath() == null) {
                page.setADLocalPath(stored.getADLocalPath());
            }
        }
        writePage(page);
    }

    /** Stores a page that is new here. */
    public synchronized void updatePage(LoadingPage page) {
        writePage(page);
    }

    /** Stores the page once its images are downloaded (with their local paths). */
    public synchronized void saveCompletedPage(LoadingPage page) {
        writePage(page);
    }

    /** Records one more showing of the page (and the time of the first, in seconds). */
    public synchronized void updateShowTimes(LoadingPage page) {
        // Changes the passed page object itself, so the caller's copy matches what is written.
        page.setShowTimes(page.getShowTimes() + 1);
        if (page.getFirstShowTime() == 0) {
            // Set only once, on the first showing, in whole seconds.
            page.setFirstShowTime((int) (System.currentTimeMillis() / 1000));
        }
        writePage(page);
    }

    /**
     * The page to show next: the complete, unexpired page after the current one, by priority
     * (highest first) then id, starting over at the first; 0 when there is none.
     */
    public synchronized long getNextPageId(LoadingPage current) {
        List<Long> ids = new ArrayList<Long>();
        // Expiry is compared in seconds. The order by priority and then id gives a fixed cycle.
        Cursor cursor = pageDb().rawQuery("SELECT page_id FROM loading_page WHERE completed = 1 AND expire_time > ?"
                        + " ORDER BY priority DESC, page_id",
                new String[]{String.valueOf(System.currentTimeMillis() / 1000)});
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        if (ids.isEmpty()) {
            return 0;
        }
        // Index -1 means current is null or no longer in the list (expired or incomplete), and (−1
        // + 1) % n picks the first. Example: ids [5, 3, 9] with current 3 gives 9; with current 9,
        // (2 + 1) % 3 = 0 gives 5.
        int index = current == null ? -1 : ids.indexOf(current.getId());
        return ids.get((index + 1) % ids.size());
    }

    /** The image files of the pages that expire at or before now (seconds). */
    public synchronized List<String> getExpiredImagePaths(long now) {
        List<String> paths = new ArrayList<String>();
        Cursor cursor = pageDb().rawQuery("SELECT bg_path, ad_path FROM loading_page WHERE expire_time <= ?",
                new String[]{String.valueOf(now)});
        try {
            while (cursor.moveToNext()) {
                // Collects both image columns, skipping null ones.
                for (int i = 0; i < 2; i++) {
                    if (!cursor.isNull(i)) {
                        paths.add(cursor.getString(i));
                    }
                }
            }
        } finally {
            cursor.close();
        }
        return paths;
    }

    public synchronized void deleteExpiredPages(long now) {
        // Call after getExpiredImagePaths with the same now, because once the rows are gone their
        // file paths can no longer be found.
        pageDb().execSQL("DELETE FROM loading_page WHERE expire_time <= ?", new Object[]{now});
    }

    // ---- question history / mistake notebook list (QuestionHistoryActivity) ----

    /** What fetchPage lists: 1 the photo questions only, 2 the questions and the user's own posts. */
    private static int listMode = 2;

    /**
     * listMode is static, so setMode on any instance changes what every instance lists. It also
     * changes how many arguments historyArgs produces.
     */
    public void setMode(int mode) {
        listMode = mode;
    }

    /**
     * The rows of the history, newest first: questions that have not become a post, and (mode 2)
     * the user's posts, a post dated by its question when that is stored here.
     */
    private String historySql() {
        // kind 0 marks a question and 1 a post; t is the sort time. A question is left out when
        // its search id matches one of the user's posts. A search id of 0 or less counts as never
        // matched.
        String questions = "SELECT 0 AS kind, _id AS item_id, create_time AS t FROM question"
                + " WHERE image_search_id <= 0 OR image_search_id NOT IN"
                + " (SELECT image_search_id FROM post WHERE user_id = ?)";
        if (listMode != 2) {
            return questions;
        }
        // A post's time is the newest create_time of its stored question, or 0 when there is none,
        // so such posts sort after all dated rows.
        return questions + " UNION ALL SELECT 1 AS kind, p.post_id AS item_id,"
                + " IFNULL((SELECT MAX(q.create_time) FROM question q WHERE q.image_search_id = p.image_search_id"
                + " AND p.image_search_id > 0), 0) AS t FROM post p WHERE p.user_id = ?";
    }

    private String[] historyArgs(String... more) {
        // Supplies one user id for each ? in historySql: one in mode 1, two in mode 2. The two
        // methods must stay in step. Example: mode 2 with more ("20", "40") gives [uid, uid, "20",
        // "40"].
        int n = listMode == 2 ? 2 : 1;
        String[] args = new String[n + more.length];
        for (int i = 0; i < n; i++) {
            args[i] = String.valueOf(userId);
        }
        System.arraycopy(more, 0, args, n, more.length);
        return args;
    }

    /**
     * Puts the next page of at most pageSize rows (Question or Post objects) into items, which is
     * emptied first. typeCounts holds the questions, the posts and all rows fetched so far, and is
     * advanced; true when no rows are left after this page.
     */
    public synchronized boolean fetchPage(ArrayList<Object> items, ArrayList<Integer> typeCounts, int pageSize) {
        items.clear();
        // Its result is not used. The query below reads the db field directly.
        postDb();
        // The offset is typeCounts.get(2), the total number of rows fetched so far, so typeCounts
        // needs at least three entries. The kind and item_id tie-breakers keep the order the same
        // from one page to the next.
        Cursor c = db.rawQuery(historySql() + " ORDER BY t DESC, kind, item_id DESC LIMIT ? OFFSET ?",
                historyArgs(String.valueOf(pageSize), String.valueOf(typeCounts.get(2))));
        List<long[]> rows = new ArrayList<long[]>();
        try {
            while (c.moveToNext()) {
                // All rows are read and the cursor is closed before the per-row lookups run their
                // own queries.
                rows.add(new long[]{c.getInt(0), c.getLong(1)});
            }
        } finally {
            c.close();
        }
        for (long[] row : rows) {
            // A row whose question or post cannot be found is skipped but still counted, so the
            // offset moves past it. Example: pageSize 10 with one missing question gives 9 items,
            // the counts grow by 10, and the result is false.
            Object item = row[0] == 0 ? getQuestionByRowId(row[1]) : findPost(row[1]);
            if (item != null) {
                items.add(item);
            }
            typeCounts.set((int) row[0], typeCounts.get((int) row[0]) + 1);
            typeCounts.set(2, typeCounts.get(2) + 1);
        }
        // A short page means the end. When the total is an exact multiple of pageSize, one more
        // fetch returns an empty page.
        return rows.size() < pageSize;
    }

    /** The number of rows the history lists. */
    public synchronized int countQuestions() {
        postDb();
        // Uses the same SQL as fetchPage, so the count matches what is listed. In mode 2 that
        // includes posts.
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM (" + historySql() + ")", historyArgs());
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /** The stored question of this local row id, or null. */
    public synchronized Question getQuestionByRowId(long rowId) {
        Cursor c = questionDb().rawQuery("SELECT image_path, create_time, user_id, install_id, question_status,"
                + " image_search_id FROM question WHERE _id = ?", new String[]{String.valueOf(rowId)});
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            // Column 5 is image_search_id. A matched search result stored by getQuestion is
            // preferred; otherwise a Question is built from the row and given its local id.
            if (c.getLong(5) > 0) {
                Question stored = getQuestion(c.getLong(5));
                if (stored != null) {
                    return stored;
                }
            }
            Question q = new Question(c.getString(0), c.getLong(1), c.getInt(2), c.getString(3), c.getInt(4));
            q.setId(rowId);
            return q;
        } finally {
            c.close();
        }
    }

    public Post getPost(long postId) {
        return findPost(postId);
    }

    /**
     * Deletes the given questions, or with allSelected every question but the given ones. A
     * question is matched by its local id, else by its search id.
     */
    public synchronized void deleteQuestions(ArrayList<Question> questions, boolean allSelected) {
        // One transaction, so either all of the deletions take effect or none do.
        SQLiteDatabase database = postDb();
        database.beginTransaction();
        try {
            if (allSelected) {
                // The temp table lasts as long as the connection, so it is emptied before each
                // use.
                database.execSQL("CREATE TEMP TABLE IF NOT EXISTS kept_question (id INTEGER)");
                database.execSQL("DELETE FROM kept_question");
                for (Question q : questions) {
                    // Keeps every row matching the question's local id or its positive search id.
                    database.execSQL("INSERT INTO kept_question SELECT _id FROM question WHERE _id = ?"
                            + " OR (image_search_id > 0 AND image_search_id = ?)",
                            new Object[]{q.getId(), q.getSearchResultQuestionId()});
                }
                // Also spares questions tied to the user's posts, which historySql never lists and
                // which deletePosts removes with their post.
                database.execSQL("DELETE FROM question WHERE _id NOT IN (SELECT id FROM kept_question)"
                        + " AND (image_search_id <= 0 OR image_search_id NOT IN"
                        + " (SELECT image_search_id FROM post WHERE user_id = ?))", new Object[]{userId});
            } else {
                for (Question q : questions) {
                    database.execSQL("DELETE FROM question WHERE _id = ? OR (image_search_id > 0 AND image_search_id = ?)",
                            new Object[]{q.getId(), q.getSearchResultQuestionId()});
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Deletes the given posts of the user, or with allSelected all the user's posts but the given
     * ones, together with the questions they were asked from (so those do not come back in the list).
     */
    public synchronized void deletePosts(ArrayList<Post> posts, boolean allSelected) {
        SQLiteDatabase database = postDb();
        List<Long> ids = new ArrayList<Long>();
        // Collects the ids to delete before the transaction starts. Kept ids are compared as Long
        // values.
        if (allSelected) {
            List<Long> kept = new ArrayList<Long>();
            for (Post p : posts) {
                kept.add(p.getPostId());
            }
            Cursor c = database.rawQuery("SELECT post_id FROM post WHERE user_id = ?",
                    new String[]{String.valueOf(userId)});
            try {
                while (c.moveToNext()) {
                    if (!kept.contains(c.getLong(0))) {
                        ids.add(c.getLong(0));
                    }
                }
            } finally {
                c.close();
            }
        } else {
            for (Post p : posts) {
                ids.add(p.getPostId());
            }
        }
        database.beginTransaction();
        try {
            for (long id : ids) {
                // The question goes first because the subquery reads the post's search id, which
                // is gone once the post row is deleted.
                database.execSQL("DELETE FROM question WHERE image_search_id > 0 AND image_search_id ="
                        + " (SELECT image_search_id FROM post WHERE post_id = ?)", new Object[]{id});
                database.execSQL("DELETE FROM post WHERE post_id = ?", new Object[]{id});
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    // ---- discussion board (QuestionDiscusBoardActivity) ----

    /** True when the post is stored here. */
    public synchronized boolean hasPost(long postId) {
        Cursor c = postDb().rawQuery("SELECT 1 FROM post WHERE post_id = ?", new String[]{String.valueOf(postId)});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /** Remembers a reply the user sent to a post (saveReply under its other name). */
    public void savePostReply(Post post, long commentId) {
        saveReply(post, commentId);
    }

    /** Marks the messages about the post read: those of one reply, or all with commentId -1. */
    public synchronized void markPostRead(long postId, long commentId) {
        // A commentId of 0 or less marks every message about the post as read.
        if (commentId > 0) {
            messageDb().execSQL("UPDATE message SET read_status = 1 WHERE post_id = ? AND comment_id = ?",
                    new Object[]{postId, commentId});
        } else {
            messageDb().execSQL("UPDATE message SET read_status = 1 WHERE post_id = ?", new Object[]{postId});
        }
    }

    /** Marks the messages from this user about the post read. */
    public synchronized void setReadStatus(long postId, long userId) {
        // The userId parameter hides the field of the same name, so the caller's user is the one
        // matched here.
        messageDb().execSQL("UPDATE message SET read_status = 1 WHERE post_id = ? AND user_id = ?",
                new Object[]{postId, userId});
    }
}
