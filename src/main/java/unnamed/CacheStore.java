/*
 * Opens and keeps one DiskLruCache per cache name under the app's cache directory, in a static map
 * that every CacheStore built with that name shares. Each store looks up its cache on every edit
 * or get, reopening it if it was closed. It passes the DiskLruCache editor or snapshot straight to
 * the caller, who must commit or abort the editor and close the snapshot.
 */
package unnamed;

import android.content.Context;

import com.jakewharton.disklrucache.DiskLruCache;
import com.lorvifen.homework.application.LorvifenApplication;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A named disk cache in the app's cache folder (one DiskLruCache a name, one value an entry, shared by
 * every CacheStore of that name). Keys must match [a-z0-9_-]{1,64}.
 */
public class CacheStore {
    /**
     * The limit of each named cache is 20 MiB (20 * 1024 * 1024 bytes); past it DiskLruCache
     * evicts the least recently used entries.
     */
    private static final long MAX_SIZE = 20 * 1024 * 1024;
    /**
     * Guarded by its own lock in cache(), since stores of one name may run on several threads.
     */
    private static final Map<String, DiskLruCache> caches = new HashMap<String, DiskLruCache>();

    private final String name;

    public CacheStore(String name) {
        this.name = name;
    }

    private DiskLruCache cache() throws IOException {
        synchronized (caches) {
            DiskLruCache cache = caches.get(name);
            // A closed cache is opened again and put back under the same name, so a close
            // elsewhere does not break later stores.
            if (cache == null || cache.isClosed()) {
                Context context = LorvifenApplication.getInstance();
                // App version 1 and one value per entry, so the editors and snapshots of this
                // store use value index 0.
                cache = DiskLruCache.open(new File(context.getCacheDir(), name), 1, 1, MAX_SIZE);
                caches.put(name, cache);
            }
            return cache;
        }
    }

    /** The editor of the entry, or null while another edit of it is open. */
    public DiskLruCache.Editor edit(String key) throws IOException {
        return cache().edit(key);
    }

    /** The entry as it is now, or null when there is none. */
    public DiskLruCache.Snapshot get(String key) throws IOException {
        return cache().get(key);
    }
}
