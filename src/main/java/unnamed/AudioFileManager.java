/*
 * Stores audio bytes in a DiskLruCache-backed CacheStore named "audio", keyed by name, and reads
 * entries back as strings. createSnapshot writes an empty entry and returns what getSnapshot reads
 * for it. Each call builds its own CacheStore.
 */
package unnamed;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 录音文件管理类
 */
public class AudioFileManager {

	private static final String TAG = "AudioFileManager";

	private AudioFileManager() {
		this.init();
	}

	public void init() {
	}

	static class AudioFileManagerHolder {
		static AudioFileManager instance = new AudioFileManager();
	}

	public static AudioFileManager getInstance() {
		return AudioFileManagerHolder.instance;
	}

	/**
	 * 保存一个空音频，并返回它的快照
	 */
	public static String createSnapshot(String audioId){
		// With null data an empty entry is committed, so getSnapshot can then find the key.
		saveAudio(null, audioId);
		return getSnapshot(audioId);
	}

	/**
	 * 保存音频文件
	 */
	public static void saveAudio(byte[] data, String name){
		CacheStore cache = new CacheStore("audio");
		DiskLruCache.Editor editor = null;
		OutputStream osAudio = null;
		try {
			editor = cache.edit(name);
			// DiskLruCache returns a null editor while the entry is already being edited; the
			// method then returns without writing.
			if(editor == null){
				return;
			}
			// Index 0 is the single value slot, written here and read by getSnapshot.
			osAudio = editor.newOutputStream(0);
			if(data != null)
				osAudio.write(data);
			osAudio.close();
			// commit publishes the entry. If write throws, commit is skipped and the edit stays
			// uncommitted.
			editor.commit();
		} catch (IOException e) {
			LogUtil.error(TAG, "Save audio to file error: "+e);
		}finally{
			if(osAudio != null)
				try {
					osAudio.close();
				} catch (IOException e) {
					LogUtil.error(TAG, "Save audio to file error: "+e);
				}
		}
	}

	public static String getSnapshot(String name){
		String url = null;
		DiskLruCache.Snapshot snapshot = null;
		try {
			CacheStore cache = new CacheStore("audio");
			snapshot = cache.get(name);
			// url stays null when the key is absent or reading fails; otherwise getString(0) reads
			// value 0 as a string.
			if(snapshot != null)
				url = snapshot.getString(0);
		} catch (IOException e) {
			LogUtil.error(TAG, "Get snapshot error: "+e);
		}
		return url;
	}

}
