/*
 * Persists a queue of strings under one key in a private SharedPreferences file, using
 * ArrayDeque.toString as the format, such as "[1, 2, 3]". parseStored strips the brackets and
 * splits on ", ". toDeque turns the pieces into a deque or, when there are none, an empty deque
 * optionally seeded with "1". Subclasses combine readRaw, loadDeque, serialize and writeRaw to
 * load, change and save the queue.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorvifen.homework.application.LorvifenApplication;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * 最近队列存储
 */
public class RecentQueueStore {
    /**
     * Used by subclasses as both the id range and the queue bound; defaults to 3.
     */
    protected int capacity;
    private String prefsName;
    private String key;
    private SharedPreferences prefs;
    /** 默认队列容量 */
    public static final int DEFAULT_CAPACITY = 3;

    public RecentQueueStore(String prefsName, String key) {
        this(prefsName, key, DEFAULT_CAPACITY);
    }

    public RecentQueueStore(String prefsName, String key, int capacity) {
        this.capacity = capacity;
        this.prefsName = prefsName;
        this.key = key;
        this.prefs = LorvifenApplication.getInstance().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * 将 String 数组转为队列
     */
    private ArrayDeque<String> toDeque(String[] split, boolean createIfEmpty) {
        if (split != null) {
            return new ArrayDeque<String>(Arrays.asList(split));
        } else {
            // Capacity is only an initial size hint here; ArrayDeque grows past it.
            ArrayDeque<String> res = new ArrayDeque<String>(capacity);
            if (createIfEmpty) {
                res.add("1");
            }
            return res;
        }
    }

    /**
     * 解析
     */
    private String[] parseStored(String stored) {
        // Returns null for "null", "" and "[]" (length 2), so an empty store gives no elements.
        // Any other string loses its first and last characters before splitting, e.g. "[1, 2]"
        // gives ["1", "2"].
        if (stored.equals("null") || stored == null || stored.isEmpty() || stored.length() == 2) {
            return null;
        }
        return stored.substring(1, stored.length() - 1).split(", ");
    }

    /**
     * 从存储中读取
     */
    protected String readRaw() {
        // An absent key reads as "".
        return prefs.getString(key, "");
    }

    protected String serialize(ArrayDeque<String> queue) {
        return queue.toString();
    }

    protected ArrayDeque<String> loadDeque(String raw, boolean createIfEmpty) {
        return toDeque(parseStored(raw), createIfEmpty);
    }

    protected boolean writeRaw(String raw) {
        // commit is synchronous and returns whether the write succeeded.
        return prefs.edit().putString(key, raw).commit();
    }

    /**
     * Behaves like loadDeque with createIfEmpty true.
     */
    protected ArrayDeque<String> parseDeque(String stored) {
        return toDeque(parseStored(stored), true);
    }
}
