/*
 * Each record's two public fields map to the table's columns. Every operation opens a new helper
 * on the shared file, runs one statement and closes it, so nothing stays open between calls.
 * table() chooses the table, which lets a subclass reuse every operation on the other table, and
 * query creates results of the runtime class. Both tables are created together the first time the
 * file is opened.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorvifen.homework.application.LorvifenApplication;

import java.util.ArrayList;

/**
 * One saved query of the Chinese composition search, kept in its own small database
 * (search_history.db), apart from the per-user local database. SearchHistoryEntity is the same
 * record for the English composition search, in a table of its own.
 */
public class SearchHistory {
    private static final String DB_NAME = "search_history.db";
    /**
     * onCreate makes exactly these tables, so a table() override must return one of these names.
     */
    private static final String[] TABLES = {"composition_search_history", "english_composition_search_history"};

    public String search_history_content;
    public long search_time;

    protected String table() {
        return TABLES[0];
    }

    private static SQLiteOpenHelper helper(Context context) {
        // onCreate runs only when the file does not exist yet; with the version fixed at 1 and
        // onUpgrade empty, an existing file's tables are never changed.
        return new SQLiteOpenHelper(context.getApplicationContext(), DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String table : TABLES) {
                    db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + " search_history_content TEXT, search_time INTEGER)");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * _id is left out so the database assigns it; insert and update write the same two columns.
     */
    private ContentValues values() {
        ContentValues values = new ContentValues();
        values.put("search_history_content", search_history_content);
        values.put("search_time", search_time);
        return values;
    }

    /** The saved queries matching the selection, as records of this class. */
    public ArrayList<SearchHistory> query(Context context, String[] columns, String selection,
            String[] selectionArgs, String orderBy) {
        ArrayList<SearchHistory> list = new ArrayList<>();
        SQLiteOpenHelper helper = helper(context);
        try {
            // columns may be null for all of them; a column list lacking either field leaves that
            // field at its default, through the index checks below.
            Cursor cursor = helper.getReadableDatabase().query(table(), columns, selection, selectionArgs,
                    null, null, orderBy);
            try {
                int contentIndex = cursor.getColumnIndex("search_history_content");
                int timeIndex = cursor.getColumnIndex("search_time");
                while (cursor.moveToNext()) {
                    // getClass() makes a SearchHistoryEntity query return SearchHistoryEntity
                    // records. The class needs an accessible no-argument constructor, otherwise
                    // the exception becomes an IllegalStateException.
                    SearchHistory history = getClass().newInstance();
                    if (contentIndex >= 0) {
                        history.search_history_content = cursor.getString(contentIndex);
                    }
                    if (timeIndex >= 0) {
                        history.search_time = cursor.getLong(timeIndex);
                    }
                    list.add(history);
                }
            } finally {
                cursor.close();
            }
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            // Runs after the cursor is closed, even when reading throws.
            helper.close();
        }
        return list;
    }

    public int count(String whereClause, String[] whereArgs) {
        // Uses the application instance rather than a passed context; a null clause counts every
        // row, fetching only their ids.
        SQLiteOpenHelper helper = helper(LorvifenApplication.getInstance());
        try {
            Cursor cursor = helper.getReadableDatabase().query(table(), new String[] {"_id"}, whereClause,
                    whereArgs, null, null, null);
            try {
                return cursor.getCount();
            } finally {
                cursor.close();
            }
        } finally {
            helper.close();
        }
    }

    public void insert() {
        SQLiteOpenHelper helper = helper(LorvifenApplication.getInstance());
        try {
            // Always adds a row; the same query saved twice is stored twice.
            helper.getWritableDatabase().insert(table(), null, values());
        } finally {
            helper.close();
        }
    }

    public void save() {
        insert();
    }

    /** Writes this record over the rows matching the clause; returns how many there were. */
    public int update(String whereClause, String[] whereArgs) {
        SQLiteOpenHelper helper = helper(LorvifenApplication.getInstance());
        try {
            // Every matching row gets both columns of this record; a null clause overwrites every
            // row of the table.
            return helper.getWritableDatabase().update(table(), values(), whereClause, whereArgs);
        } finally {
            helper.close();
        }
    }

    /** Forgets every saved query of this search. */
    public void deleteAll() {
        SQLiteOpenHelper helper = helper(LorvifenApplication.getInstance());
        try {
            // Removes rows from this class's table only; the other search's table is untouched.
            helper.getWritableDatabase().delete(table(), null, null);
        } finally {
            helper.close();
        }
    }
}
