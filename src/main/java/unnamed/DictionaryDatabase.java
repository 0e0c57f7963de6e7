/*
 * Opens the dictionary database through SQLiteOpenHelper after making sure the shipped file has
 * been copied in, then answers exact lookups, prefix suggestions and the lookup history. Each
 * query opens a cursor and closes it in a finally block; read() turns the two selected columns
 * into EnglishWordEntity objects in cursor order.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorvifen.homework.entity.EnglishWordEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The local English dictionary (assets/dictionary.db, copied by DbFileUtils.prepareDatabase):
 * table words (the dictionary) and table history (the words the user looked up, latest first).
 */
public class DictionaryDatabase extends SQLiteOpenHelper {

    /** How many suggestions a prefix gives. */
    private static final int SUGGESTION_LIMIT = 20;

    public DictionaryDatabase(Context context, String name) {
        // prepared() runs before the superclass constructor so the copied file is in place before
        // the helper first opens it.
        super(context, prepared(context, name), null, 1);
    }

    /** Copies the shipped database on first use; the name unchanged. */
    private static String prepared(Context context, String name) {
        // Only a missing file triggers the copy; an existing file is never replaced, and a failed
        // copy leaves none, so the next start tries again.
        if (!context.getDatabasePath(name).exists()) {
            DbFileUtils.prepareDatabase(name);
        }
        return name;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only runs when the shipped file could not be copied: an empty dictionary still works.
        db.execSQL("CREATE TABLE IF NOT EXISTS words (_id INTEGER PRIMARY KEY, word TEXT NOT NULL, explanation TEXT)");
        // COLLATE NOCASE on the key makes "Apple" and "apple" one history row.
        db.execSQL("CREATE TABLE IF NOT EXISTS history (word TEXT PRIMARY KEY COLLATE NOCASE, explanation TEXT, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The dictionary entry of exactly this word (case ignored), or null. */
    public EnglishWordEntity findWord(String word) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT word, explanation FROM words WHERE word = ? COLLATE NOCASE LIMIT 1", new String[]{word});
        try {
            return c.moveToFirst() ? new EnglishWordEntity(c.getString(0), c.getString(1)) : null;
        } finally {
            c.close();
        }
    }

    /** Dictionary words starting with prefix (case ignored), in alphabetical order. */
    public List<EnglishWordEntity> searchWords(String prefix) {
        // Backslash is escaped first so the escapes added for % and _ are not doubled: "a_b"
        // becomes "a\_b%", matching only words that begin with a literal a_b. SQLite's LIKE
        // ignores ASCII case.
        String pattern = prefix.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
        return read("SELECT word, explanation FROM words WHERE word LIKE ? ESCAPE '\\' ORDER BY word COLLATE NOCASE LIMIT "
                + SUGGESTION_LIMIT, new String[]{pattern});
    }

    /** Puts the word at the top of the history. */
    public void recordWord(EnglishWordEntity word) {
        ContentValues values = new ContentValues();
        values.put("word", word.getWord());
        values.put("explanation", word.getExplain());
        values.put("time", System.currentTimeMillis());
        // CONFLICT_REPLACE deletes the old row of that word and inserts a new one with the current
        // time, which moves a repeated word to the top of getHistoryWords.
        getWritableDatabase().insertWithOnConflict("history", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The looked-up words, latest first. */
    public List<EnglishWordEntity> getHistoryWords() {
        return read("SELECT word, explanation FROM history ORDER BY time DESC", null);
    }

    public void clearHistory() {
        getWritableDatabase().delete("history", null, null);
    }

    private List<EnglishWordEntity> read(String sql, String[] args) {
        List<EnglishWordEntity> list = new ArrayList<EnglishWordEntity>();
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                list.add(new EnglishWordEntity(c.getString(0), c.getString(1)));
            }
        } finally {
            c.close();
        }
        return list;
    }
}
