/*
 * Keeps one per-user SQLite database open at a time, in a static instance that create() replaces
 * when the user or name changes. The file is opened at version 1 with empty creation callbacks.
 * Instead, each accessor (questionDb, collectionDb, postDb, replyDb, messageDb) issues CREATE
 * TABLE IF NOT EXISTS before returning db, and every accessor reaches questionDb, which calls
 * open(), so any method works on a new or reopened file. Public methods are synchronized on the
 * instance, and messages marked read are queued for the server through ReadedMessageManager.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorvifen.homework.basicclass.Collection;
import com.lorvifen.homework.basicclass.Question;

/**
 * The app's local database, one file per user ("video_storage" for user 12 is video_storage_12).
 * getInstance() returns the one opened last.
 */
public class DatabaseFactory {
    /**
     * Null until create() is first called; after that it is replaced, never cleared, when another
     * user or name is asked for.
     */
    private static DatabaseFactory instance;
    protected final Context context;
    protected final String name;
    protected final int userId;
    private SQLiteOpenHelper helper;
    protected SQLiteDatabase db;

    protected DatabaseFactory(Context context, String name, int userId) {
        // The application context is kept so the long-lived static instance holds no activity.
        this.context = context.getApplicationContext();
        this.name = name;
        this.userId = userId;
    }

    public static synchronized DatabaseFactory create(Context context, String name, int userId) {
        // For example, an instance for ("video_storage", 12) is returned as is for the same pair,
        // while asking for user 13 closes it and makes a new one. Nothing is opened here; the file
        // opens on first use.
        if (instance == null || instance.userId != userId || !instance.name.equals(name)) {
            if (instance != null) {
                instance.close();
            }
            // Always a LocalDatabase, the same database under its other name, so both names'
            // getInstance() give the one opened last.
            instance = new LocalDatabase(context, name, userId);
        }
        return instance;
    }

    /**
     * Gives null before any create() and never opens anything.
     */
    public static DatabaseFactory getInstance() {
        return instance;
    }

    /**
     * Same as create.
     */
    public static DatabaseFactory getInstance(Context context, String name, int userId) {
        return create(context, name, userId);
    }

    public static DatabaseFactory getDatabase(Context context, String name, int userId) {
        return create(context, name, userId);
    }

    public static DatabaseFactory open(Context context, String name, int userId) {
        // Runs create and then open, so the returned database has its file ready.
        return create(context, name, userId).open();
    }

    public synchronized DatabaseFactory open() {
        // A closed or never-opened database is reopened; an open one is left alone, so repeated
        // calls cost little.
        if (db == null || !db.isOpen()) {
            // The file name is the name plus "_" plus the user id. With version 1 and empty
            // onCreate and onUpgrade, the tables come only from the accessors below.
            helper = new SQLiteOpenHelper(context, name + "_" + userId, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase database) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
                }
            };
            // Creates the file when it is missing.
            db = helper.getWritableDatabase();
        }
        return this;
    }

    public synchronized void close() {
        if (helper != null) {
            helper.close();
        }
        // Cleared so the next accessor's open() builds a new helper.
        db = null;
    }

    // ---- asked questions and notifications (for LejentService) ----

    private static final String QUESTION_TABLE = "question";

    /**
     * Runs both CREATE statements on every call so the tables exist even in a freshly made file;
     * every other accessor builds on this one.
     */
    SQLiteDatabase questionDb() {
        open();
        db.execSQL("CREATE TABLE IF NOT EXISTS " + QUESTION_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " image_path TEXT, image_url TEXT, create_time INTEGER, user_id INTEGER, install_id TEXT,"
                + " image_search_id INTEGER, question_status INTEGER, time_pulled INTEGER, grade TEXT, subject TEXT,"
                + " knowledge_point TEXT, abstract TEXT, in_my_notebook INTEGER, answer_md5 TEXT, cost_time INTEGER,"
                + " recognized_tag INTEGER, enabled_to_square INTEGER, feedback_type INTEGER, feedback_info TEXT,"
                + " feedback_answer_info TEXT, shared_url TEXT, load_mode INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS notification (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER,"
                + " post_id INTEGER, comment_id INTEGER, url TEXT, title TEXT, content TEXT, icon INTEGER,"
                + " create_time INTEGER, read INTEGER DEFAULT 0)");
        return db;
    }

    /**
     * The user id is a parameter so saveQuestionForUser can file the row under a user other than
     * this database's.
     */
    private static ContentValues questionValues(Question q, int userId) {
        ContentValues v = new ContentValues();
        v.put("image_path", q.getImagePath());
        v.put("image_url", q.getImageUrl());
        v.put("create_time", q.getCreateTime());
        v.put("user_id", userId);
        v.put("install_id", q.getInstallId());
        v.put("image_search_id", q.getSearchResultQuestionId());
        v.put("question_status", q.getStatus().questionStatus);
        v.put("time_pulled", q.getTimePulled());
        v.put("grade", q.getGrade());
        v.put("subject", q.getSubject());
        v.put("knowledge_point", q.getKnowledgePoint());
        v.put("abstract", q.getAbstract());
        v.put("in_my_notebook", q.getCollectedFlag());
        v.put("answer_md5", q.getAnswerHash());
        v.put("cost_time", q.getCostTime());
        v.put("recognized_tag", q.getRecognizedTag());
        v.put("enabled_to_square", q.getEnabledToSquare());
        v.put("feedback_type", q.getFeedbackType());
        v.put("feedback_info", q.getFeedbackInfo());
        v.put("feedback_answer_info", q.getFeedbackAnswerInfo());
        v.put("shared_url", q.getSharedUrl());
        v.put("load_mode", q.getLoadMode());
        return v;
    }

    /** The row of a question: its local id when it has one, else its search id. */
    private static String questionWhere(Question q) {
        // Paired with questionArgs, which picks the same id: local id 5 gives "_id = ?" with "5",
        // while local id 0 and search id 77 give "image_search_id = ?" with "77".
        return q.getId() > 0 ? "_id = ?" : "image_search_id = ?";
    }

    private static String[] questionArgs(Question q) {
        return new String[]{String.valueOf(q.getId() > 0 ? q.getId() : q.getSearchResultQuestionId())};
    }

    /** 0 when the question is stored already, 1 when it is new. */
    public synchronized int checkQuestion(Question question) {
        // With neither id there is no row to find, so the question is reported new without a
        // query.
        if (question.getId() <= 0 && question.getSearchResultQuestionId() <= 0) {
            return 1;
        }
        Cursor c = questionDb().query(QUESTION_TABLE, new String[]{"_id"}, questionWhere(question),
                questionArgs(question), null, null, null);
        try {
            // Any matching row counts, duplicates included.
            return c.moveToFirst() ? 0 : 1;
        } finally {
            c.close();
        }
    }

    /** Stores the question for this database's user; part names what changed (2 result, 3 cost time, 9 feedback). */
    public synchronized void saveQuestion(Question question, int part) {
        // Files the row under this database's own user id.
        saveQuestionForUser(userId, question, part);
    }

    public synchronized void saveQuestionForUser(int userId, Question question, int part) {
        ContentValues values = questionValues(question, userId);
        // Updates first, by local id or search id; a row is inserted only when nothing matched or
        // the question has no id at all.
        if (question.getId() > 0 || question.getSearchResultQuestionId() > 0) {
            if (questionDb().update(QUESTION_TABLE, values, questionWhere(question), questionArgs(question)) > 0) {
                // For example, a question with local id 0 and search id 77 that is already stored
                // updates that row, and its local id stays 0.
                return;
            }
        }
        // The new row id becomes the question's local id, so its later saves match by _id.
        question.setId(questionDb().insert(QUESTION_TABLE, null, values));
    }

    /** Writes the question over its stored row, keeping the row's user. */
    public synchronized void updateQuestion(Question question, int part) {
        // Removing user_id keeps the stored owner; when no row matches, nothing is written and
        // nothing is inserted.
        ContentValues values = questionValues(question, userId);
        values.remove("user_id");
        questionDb().update(QUESTION_TABLE, values, questionWhere(question), questionArgs(question));
    }

    /** Keeps a notification for the message list. */
    public synchronized void addNotification(int type, long postId, long commentId, String url, String title,
                                             String content, int icon) {
        // The time is in milliseconds; read starts at its column default of 0.
        ContentValues v = new ContentValues();
        v.put("type", type);
        v.put("post_id", postId);
        v.put("comment_id", commentId);
        v.put("url", url);
        v.put("title", title);
        v.put("content", content);
        v.put("icon", icon);
        v.put("create_time", System.currentTimeMillis());
        questionDb().insert("notification", null, v);
    }

    /** Empties the questions and notifications of this database. */
    public synchronized void clearAll() {
        // questionDb makes sure both tables exist before either delete; the second delete can use
        // db because it is open by then.
        questionDb().delete(QUESTION_TABLE, null, null);
        db.delete("notification", null, null);
    }

    // ---- notebook entries, searched ids, reading questions back ----

    private SQLiteDatabase collectionDb() {
        // collection_id holds the server's id as the primary key, not an autoincrement.
        questionDb().execSQL("CREATE TABLE IF NOT EXISTS collection (collection_id INTEGER PRIMARY KEY,"
                + " user_id INTEGER, create_time INTEGER, update_time INTEGER, server_create_time INTEGER,"
                + " server_update_time INTEGER, status INTEGER, delete_status INTEGER, source INTEGER,"
                + " image_search_id INTEGER, post_id INTEGER, grade TEXT, subject TEXT)");
        return db;
    }

    /** The search ids of the questions asked with this database, joined by '#' ("12#34"); null when none. */
    public synchronized String getSearchedIds() {
        // Ordered by local id, so the ids come in insertion order.
        Cursor c = questionDb().rawQuery("SELECT image_search_id FROM " + QUESTION_TABLE
                + " WHERE image_search_id > 0 ORDER BY _id", null);
        try {
            StringBuilder ids = new StringBuilder();
            // For example, rows with search ids 12 and 34 give "12#34"; rows with search id 0 are
            // left out by the query.
            while (c.moveToNext()) {
                if (ids.length() > 0) {
                    ids.append('#');
                }
                ids.append(c.getLong(0));
            }
            return ids.length() > 0 ? ids.toString() : null;
        } finally {
            c.close();
        }
    }

    /** True when neither a question nor a notebook entry is stored. */
    public synchronized boolean isEmpty() {
        // collectionDb runs first so both tables exist before either count.
        return DatabaseUtils.queryNumEntries(collectionDb(), QUESTION_TABLE) == 0
                && DatabaseUtils.queryNumEntries(db, "collection") == 0;
    }

    /** The stored question with this search id, or null. */
    public synchronized Question getQuestion(long searchId) {
        // When several rows share the search id, the newest local row is taken.
        Cursor c = questionDb().query(QUESTION_TABLE, null, "image_search_id = ?",
                new String[]{String.valueOf(searchId)}, null, null, "_id DESC", "1");
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            // The constructor takes path, create time, user id, install id and status in that
            // order; the other fields are set afterwards.
            Question q = new Question(c.getString(c.getColumnIndex("image_path")),
                    c.getLong(c.getColumnIndex("create_time")), c.getInt(c.getColumnIndex("user_id")),
                    c.getString(c.getColumnIndex("install_id")), c.getInt(c.getColumnIndex("question_status")));
            q.setId(c.getLong(c.getColumnIndex("_id")));
            q.setImageUrl(c.getString(c.getColumnIndex("image_url")));
            // Taken from the argument, which the row matched.
            q.setSearchResultQuestionId(searchId);
            q.setTimePulled(c.getInt(c.getColumnIndex("time_pulled")));
            q.setGrade(c.getString(c.getColumnIndex("grade")));
            q.setSubject(c.getString(c.getColumnIndex("subject")));
            q.setKnowledgePoint(c.getString(c.getColumnIndex("knowledge_point")));
            q.setAbstract(c.getString(c.getColumnIndex("abstract")));
            q.setInMyNotebook(c.getInt(c.getColumnIndex("in_my_notebook")));
            q.setAnswerMd5(c.getString(c.getColumnIndex("answer_md5")));
            q.setCostTime(c.getInt(c.getColumnIndex("cost_time")));
            q.setRecognizedTag(c.getInt(c.getColumnIndex("recognized_tag")));
            q.setEnabledToSquare(c.getInt(c.getColumnIndex("enabled_to_square")));
            q.setFeedbackType(c.getInt(c.getColumnIndex("feedback_type")));
            q.setFeedbackInfo(c.getString(c.getColumnIndex("feedback_info")));
            q.setFeedbackAnswerInfo(c.getString(c.getColumnIndex("feedback_answer_info")));
            q.setSharedUrl(c.getString(c.getColumnIndex("shared_url")));
            q.setLoadMode(c.getInt(c.getColumnIndex("load_mode")));
            return q;
        } finally {
            c.close();
        }
    }

    /**
     * Adds the notebook entry, or replaces the stored one with the same id. An entry without its
     * question or post keeps the ones stored before.
     */
    public synchronized void saveCollection(Collection collection) {
        ContentValues v = new ContentValues();
        v.put("collection_id", collection.getCollectionId());
        v.put("user_id", userId);
        v.put("create_time", collection.getCreateTime());
        v.put("update_time", collection.getUpdateTime());
        v.put("server_create_time", collection.getServerCreateTime());
        v.put("server_update_time", collection.getServerUpdateTime());
        v.put("status", collection.getStatus());
        v.put("delete_status", collection.getDeleteStatus());
        v.put("source", collection.getSource());
        v.put("grade", collection.getGrade());
        v.put("subject", collection.getSubject());
        if (collection.getQuestion() != null) {
            v.put("image_search_id", collection.getQuestion().getSearchResultQuestionId());
        }
        if (collection.getPost() != null) {
            v.put("post_id", collection.getPost().getPostId());
        }
        String[] args = {String.valueOf(collection.getCollectionId())};
        // Updates by id and inserts when no row changed. A first insert without a question or post
        // leaves those columns null.
        if (collectionDb().update("collection", v, "collection_id = ?", args) == 0) {
            db.insert("collection", null, v);
        }
    }

    /** The notebook entry with this (server) id, with its question when that is stored; or null. */
    public synchronized Collection getCollectionById(long collectionId) {
        // The cursor is closed before getQuestion runs, so only one cursor is open at a time.
        Cursor c = collectionDb().query("collection", null, "collection_id = ?",
                new String[]{String.valueOf(collectionId)}, null, null, null);
        Collection collection = null;
        long searchId = 0;
        try {
            if (c.moveToFirst()) {
                collection = new Collection();
                collection.setCollectionId(collectionId);
                collection.setCreateTime(c.getLong(c.getColumnIndex("create_time")));
                collection.setUpdateTime(c.getLong(c.getColumnIndex("update_time")));
                collection.setServerCreateTime(c.getLong(c.getColumnIndex("server_create_time")));
                collection.setServerUpdateTime(c.getLong(c.getColumnIndex("server_update_time")));
                collection.setStatus(c.getInt(c.getColumnIndex("status")));
                collection.setDeleteStatus(c.getInt(c.getColumnIndex("delete_status")));
                collection.setSource(c.getInt(c.getColumnIndex("source")));
                collection.setGrade(c.getString(c.getColumnIndex("grade")));
                collection.setSubject(c.getString(c.getColumnIndex("subject")));
                searchId = c.getLong(c.getColumnIndex("image_search_id"));
            }
        } finally {
            c.close();
        }
        if (collection != null && searchId > 0) {
            // A zero search id attaches no question; a search id whose question row is gone gives
            // a null question.
            collection.setQuestion(getQuestion(searchId));
        }
        return collection;
    }

    // ---- posts, replies, videos, lookups of the question screens ----

    /** Writes go to SQLite at once; save() only makes sure the database is open. */
    public synchronized void save() {
        open();
    }

    /** Stores a new question (or updates its row) for this database's user. */
    public synchronized void saveQuestion(Question question) {
        // Part 0 names no particular change.
        saveQuestion(question, 0);
    }

    /**
     * Builds on questionDb, so the file is open; the reply table made here has no state column,
     * which replyDb adds later.
     */
    SQLiteDatabase postDb() {
        questionDb().execSQL("CREATE TABLE IF NOT EXISTS post (post_id INTEGER PRIMARY KEY, image_search_id INTEGER,"
                + " post_type INTEGER, post_target INTEGER, replys_count INTEGER, grade TEXT, subject TEXT,"
                + " question_information TEXT, rewards INTEGER, solve_status INTEGER, photo_url TEXT,"
                + " client_image_name TEXT, is_spam INTEGER, user_id INTEGER, user_name TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS reply (_id INTEGER PRIMARY KEY AUTOINCREMENT, post_id INTEGER,"
                + " comment_id INTEGER, create_time INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS video (_id INTEGER PRIMARY KEY AUTOINCREMENT, image_search_id INTEGER,"
                + " type INTEGER, path TEXT, status INTEGER)");
        return db;
    }

    /** Adds the post or writes it over its stored row. */
    public synchronized void updatePost(com.lorvifen.homework.basicclass.Post post) {
        ContentValues v = new ContentValues();
        v.put("post_id", post.getPostId());
        v.put("image_search_id", post.getSearchResultQuestionId());
        v.put("post_type", post.getPostType());
        v.put("post_target", post.getPostTarget());
        v.put("replys_count", post.getReplysCount());
        v.put("grade", post.getGrade());
        v.put("subject", post.getSubject());
        v.put("question_information", post.getQuestionInformation());
        v.put("rewards", post.getRewards());
        // A post without a status is stored as 0.
        v.put("solve_status", post.getPostStatus() == null ? 0 : post.getPostStatus().getSolveStatus());
        v.put("photo_url", post.getPhotoUrl());
        v.put("client_image_name", post.getClientImageName());
        v.put("is_spam", post.isSpam() ? 1 : 0);
        // The user columns are written only when the post has a user, so an update without one
        // keeps the stored user.
        if (post.getUser() != null) {
            v.put("user_id", post.getUser().getUserId());
            v.put("user_name", post.getUser().getUserName());
        }
        String[] args = {String.valueOf(post.getPostId())};
        // Updates by post id and inserts when no row changed.
        if (postDb().update("post", v, "post_id = ?", args) == 0) {
            db.insert("post", null, v);
        }
    }

    /** The stored post with this id, or null. */
    public synchronized com.lorvifen.homework.basicclass.Post findPost(long postId) {
        Cursor c = postDb().query("post", null, "post_id = ?", new String[]{String.valueOf(postId)}, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            // Rebuilds a JSON object for the Post constructor, using the column names as keys and
            // nesting the user under "user".
            org.json.JSONObject json = new org.json.JSONObject();
            org.json.JSONObject user = new org.json.JSONObject();
            user.put("user_id", c.getInt(c.getColumnIndex("user_id")));
            user.put("user_name", c.getString(c.getColumnIndex("user_name")));
            json.put("user", user);
            for (String key : new String[]{"post_id", "image_search_id"}) {
                json.put(key, c.getLong(c.getColumnIndex(key)));
            }
            for (String key : new String[]{"post_type", "post_target", "replys_count", "rewards", "solve_status", "is_spam"}) {
                json.put(key, c.getInt(c.getColumnIndex(key)));
            }
            for (String key : new String[]{"grade", "subject", "question_information", "photo_url", "client_image_name"}) {
                json.put(key, c.getString(c.getColumnIndex(key)));
            }
            return new com.lorvifen.homework.basicclass.Post(json);
        } catch (org.json.JSONException e) {
            // A JSON error gives null, the same as a missing post.
            return null;
        } finally {
            c.close();
        }
    }

    /** Remembers a reply the user sent to a post. */
    public synchronized void saveReply(com.lorvifen.homework.basicclass.Post post, long commentId) {
        // One row per sent reply; several replies to one post give several rows, which loadReplies
        // groups.
        ContentValues v = new ContentValues();
        v.put("post_id", post.getPostId());
        v.put("comment_id", commentId);
        v.put("create_time", System.currentTimeMillis());
        postDb().insert("reply", null, v);
    }

    /** The notebook entry of this question or post (by its search id or post id), or null. */
    public synchronized Collection findCollection(Question question, com.lorvifen.homework.basicclass.Post post) {
        String where;
        String[] args;
        // The post id wins over the question's search id; with neither, no query is made.
        if (post != null && post.getPostId() > 0) {
            where = "post_id = ?";
            args = new String[]{String.valueOf(post.getPostId())};
        } else if (question != null && question.getSearchResultQuestionId() > 0) {
            where = "image_search_id = ?";
            args = new String[]{String.valueOf(question.getSearchResultQuestionId())};
        } else {
            return null;
        }
        // When several entries match, the most recently updated one is taken.
        Cursor c = collectionDb().query("collection", new String[]{"collection_id"}, where, args, null, null,
                "update_time DESC", "1");
        long id;
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            id = c.getLong(0);
        } finally {
            c.close();
        }
        // The full entry is loaded after the cursor is closed.
        return getCollectionById(id);
    }

    public Collection findCollectionById(long collectionId) {
        return getCollectionById(collectionId);
    }

    /** The state of the tutoring video kept for the question: 0 or 1 by its type, -1 when there is none. */
    public synchronized int getVideoStatus(Question question) {
        // A null question gives -1 without a query; otherwise the newest video row for the search
        // id decides, whatever its type.
        if (question == null) {
            return -1;
        }
        Cursor c = postDb().query("video", new String[]{"status"}, "image_search_id = ?",
                new String[]{String.valueOf(question.getSearchResultQuestionId())}, null, null, "_id DESC", "1");
        try {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }

    /** The path of the question's tutoring video of this type, or null. */
    public synchronized String getVideoPath(long searchId, int type) {
        // Takes the newest row with that search id and type.
        Cursor c = postDb().query("video", new String[]{"path"}, "image_search_id = ? AND type = ?",
                new String[]{String.valueOf(searchId), String.valueOf(type)}, null, null, "_id DESC", "1");
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    // ---- my replies (for MyReplyActivity) ----

    /** The reply table, with the state column that hides a reply (4 = hidden). */
    private SQLiteDatabase replyDb() {
        // Reply tables made by postDb lack state, so the column is added once with default 0 and
        // existing replies count as shown.
        SQLiteDatabase database = postDb();
        Cursor c = database.rawQuery("PRAGMA table_info(reply)", null);
        boolean hasState = false;
        try {
            while (c.moveToNext()) {
                hasState |= "state".equals(c.getString(c.getColumnIndex("name")));
            }
        } finally {
            c.close();
        }
        if (!hasState) {
            database.execSQL("ALTER TABLE reply ADD COLUMN state INTEGER DEFAULT 0");
        }
        return database;
    }

    /**
     * Fills out (cleared first) with one page of the posts I replied to, newest reply first, hidden
     * replies left out; answers the offset of the next page, or -1 when no more rows remain.
     */
    public synchronized int loadReplies(java.util.ArrayList<com.lorvifen.homework.basicclass.Post> out, int offset,
                                        int pageSize) {
        // Asks for one row more than the page to learn whether another page follows.
        out.clear();
        // One row per post, ordered by its latest reply; replies with state 4 are removed before
        // grouping.
        Cursor c = replyDb().rawQuery("SELECT post_id FROM reply WHERE state != ? GROUP BY post_id"
                        + " ORDER BY MAX(create_time) DESC LIMIT ? OFFSET ?",
                new String[]{"4", String.valueOf(pageSize + 1), String.valueOf(offset)});
        int rows = 0;
        try {
            // For example, with pageSize 10 and offset 20, if 11 rows come back, 10 are read and
            // 30 is returned; if 7 come back, 7 are read and -1 is returned.
            while (c.moveToNext() && rows < pageSize) {
                rows++;
                // A post not stored locally is skipped but still counted, so the next offset stays
                // aligned with the query even when out gets fewer than pageSize. findPost
                // re-enters this monitor, which Java allows.
                com.lorvifen.homework.basicclass.Post post = findPost(c.getLong(0));
                if (post != null) {
                    out.add(post);
                }
            }
            return c.getCount() > pageSize ? offset + rows : -1;
        } finally {
            c.close();
        }
    }

    /** Sets the state of my reply with this comment id (4 hides it from my replies). */
    public synchronized void updateReplyState(long replyId, int state) {
        ContentValues v = new ContentValues();
        v.put("state", state);
        // Matches by comment id, so every reply row for that comment changes.
        replyDb().update("reply", v, "comment_id = ?", new String[]{String.valueOf(replyId)});
    }

    // ---- messages and kept notifications (MessageActivity / TabFragment / TaskManager) ----

    /**
     * The messages fetched from /image_search/get_message/ (type 1 answers to me, 2 follow-ups to me,
     * 3 system), and the last message ids fetched of each kind (0 user, 1 system), which stay when the
     * messages are deleted so they are not fetched again.
     */
    SQLiteDatabase messageDb() {
        // message_id is the primary key, so a message fetched twice keeps one row.
        questionDb().execSQL("CREATE TABLE IF NOT EXISTS message (message_id INTEGER PRIMARY KEY, type INTEGER,"
                + " post_id INTEGER, comment_id INTEGER, user_id INTEGER, user_name TEXT, user_icon TEXT,"
                + " content TEXT, has_pic INTEGER, has_audio INTEGER, pic_url TEXT, create_time INTEGER,"
                + " target_url TEXT, read_status INTEGER DEFAULT 0)");
        // One row per kind, replaced on each save.
        db.execSQL("CREATE TABLE IF NOT EXISTS message_last (kind INTEGER PRIMARY KEY, last_id INTEGER)");
        return db;
    }

    /** The id of the last user (or system) message fetched, 0 when none was. */
    public synchronized long getLastMessageId(boolean system) {
        // Kind 1 is system and kind 0 is user, matching what saveMessages stores.
        Cursor c = messageDb().rawQuery("SELECT last_id FROM message_last WHERE kind = ?",
                new String[]{system ? "1" : "0"});
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    /** Stores the fetched messages (JSON objects of get_message) that are new here; the number stored. */
    public synchronized int saveMessages(org.json.JSONArray messages, boolean system) {
        SQLiteDatabase database = messageDb();
        // Starts from the stored last id, so that id never moves backwards.
        long last = getLastMessageId(system);
        int added = 0;
        // The messages and the last id commit together; an exception rolls back both.
        database.beginTransaction();
        try {
            // A null array stores no messages but still rewrites the last id with its current
            // value.
            for (int i = 0; messages != null && i < messages.length(); i++) {
                org.json.JSONObject m = messages.optJSONObject(i);
                if (m == null) {
                    continue;
                }
                ContentValues v = new ContentValues();
                v.put("message_id", m.optLong("message_id"));
                // A message without a type is taken as 3 for system fetches and 1 otherwise.
                v.put("type", m.optInt("type", system ? 3 : 1));
                v.put("post_id", m.optLong("post_id"));
                v.put("comment_id", m.optLong("comment_id"));
                v.put("user_id", m.optInt("user_id"));
                v.put("user_name", m.optString("user_name"));
                v.put("user_icon", m.optString("user_icon"));
                v.put("content", m.optString("content"));
                v.put("has_pic", m.optInt("has_pic"));
                v.put("has_audio", m.optInt("has_audio"));
                v.put("pic_url", m.optString("pic_url"));
                v.put("create_time", m.optLong("create_time"));
                v.put("target_url", m.optString("target_url"));
                // The server's is_read flag becomes read_status.
                v.put("read_status", m.optInt("is_read"));
                // CONFLICT_IGNORE returns -1 for a message id already stored, so added counts only
                // new rows.
                if (database.insertWithOnConflict("message", null, v, SQLiteDatabase.CONFLICT_IGNORE) != -1) {
                    added++;
                }
                // For example, with a stored last id of 40 and fetched ids 41, 42 and 40, id 40 is
                // ignored, added is 2, and the last id becomes 42.
                last = Math.max(last, m.optLong("message_id"));
            }
            database.execSQL("INSERT OR REPLACE INTO message_last (kind, last_id) VALUES (?, ?)",
                    new Object[]{system ? 1 : 0, last});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return added;
    }

    /** The stored messages of this type, newest first (QuestionItem rows; AnswerItem for follow-ups). */
    public synchronized java.util.ArrayList<PostItem> getMessages(int type) {
        java.util.ArrayList<PostItem> items = new java.util.ArrayList<PostItem>();
        Cursor c = messageDb().rawQuery("SELECT message_id, post_id, user_id, user_name, user_icon, content,"
                + " has_pic, has_audio, pic_url, create_time, read_status FROM message WHERE type = ?"
                + " ORDER BY create_time DESC, message_id DESC", new String[]{String.valueOf(type)});
        try {
            while (c.moveToNext()) {
                // Follow-ups (type 2) get AnswerItem rows; all other types get QuestionItem rows.
                QuestionItem item = type == 2 ? new AnswerItem() : new QuestionItem();
                // Column indexes follow the order of the SELECT list.
                item.id = c.getLong(0);
                item.type = type;
                item.postId = c.getLong(1);
                item.userId = c.getInt(2);
                item.userName = c.getString(3);
                item.userIcon = c.getString(4);
                item.content = c.getString(5);
                item.hasPic = c.getInt(6);
                item.hasAudio = c.getInt(7);
                item.picUrl = c.getString(8);
                item.time = c.getLong(9);
                item.readStatus = c.getInt(10);
                items.add(item);
            }
        } finally {
            c.close();
        }
        return items;
    }

    private int countMessages(String where, String[] args) {
        // where must begin with a space; args is null when it has no placeholders.
        Cursor c = messageDb().rawQuery("SELECT COUNT(*) FROM message" + where, args);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /** The number of unread messages of all types. */
    public synchronized int getUnreadCount() {
        return countMessages(" WHERE read_status = 0", null);
    }

    public synchronized int getUnreadCount(int type) {
        return countMessages(" WHERE read_status = 0 AND type = ?", new String[]{String.valueOf(type)});
    }

    public synchronized int getMessageCount(int type) {
        return countMessages(" WHERE type = ?", new String[]{String.valueOf(type)});
    }

    /** Marks the message read, and queues its id for /mark_read_message/ (ReadedMessageManager). */
    public synchronized void markMessageRead(long messageId) {
        // The id is queued even if the message was already read.
        messageDb().execSQL("UPDATE message SET read_status = 1 WHERE message_id = ?", new Object[]{messageId});
        java.util.ArrayList<Long> ids = new java.util.ArrayList<Long>();
        ids.add(messageId);
        ReadedMessageManager.getInstance().addReadedIds(ids);
    }

    /** Marks every message read, queueing the ids that were unread for the server. */
    public synchronized void markAllRead() {
        java.util.ArrayList<Long> ids = new java.util.ArrayList<Long>();
        // The ids are gathered before the update, so only messages that were unread get queued.
        Cursor c = messageDb().rawQuery("SELECT message_id FROM message WHERE read_status = 0", null);
        try {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        } finally {
            c.close();
        }
        db.execSQL("UPDATE message SET read_status = 1 WHERE read_status = 0");
        // Nothing is queued when every message was already read.
        if (!ids.isEmpty()) {
            ReadedMessageManager.getInstance().addReadedIds(ids);
        }
    }

    /** Deletes every message (the last fetched ids stay). */
    public synchronized void deleteAll() {
        // Going through messageDb makes sure the table exists; message_last is left as it was.
        messageDb().delete("message", null, null);
    }

    /** The notification of this id was answered: its kept rows are read, and it leaves the status bar. */
    public synchronized void cancelNotification(int notificationId) {
        // The rows matched are those whose type equals this id; they are marked read, not deleted,
        // until cleanUp runs.
        questionDb().execSQL("UPDATE notification SET read = 1 WHERE type = ?", new Object[]{notificationId});
        cancelShown(notificationId);
    }

    /** Drops the kept notifications that were read. */
    public synchronized void cleanUp() {
        questionDb().execSQL("DELETE FROM notification WHERE read = 1");
    }

    /** Drops the kept notifications of this type, and the one shown with that id. */
    public synchronized void clearCache(int type) {
        // The type's rows are deleted at once, and the status bar entry with the same number is
        // cancelled.
        questionDb().execSQL("DELETE FROM notification WHERE type = ?", new Object[]{type});
        cancelShown(type);
    }

    private void cancelShown(int notificationId) {
        android.app.NotificationManager manager = (android.app.NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService may give null, and then nothing is cancelled.
        if (manager != null) {
            manager.cancel(notificationId);
        }
    }
}
