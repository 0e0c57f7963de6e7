/*
 * Shows a loading screen and clears the dex cache and the /sdcard/dex path on a background thread.
 * It then finishes with no transition and kills its own process.
 */
package com.lorvifen.homework.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;

import com.lorvifen.chaochao.R;

import java.io.File;

import unnamed.DexCacheCleaner;

/**
 * 删除dex缓存后结束进程
 */
public class DexLoadingActivity extends Activity {
	/**
	 * 清除缓存
	 */
	private void startClearTask() {
		new ClearCacheTask().execute();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_list_cache);
		startClearTask();
	}

	private void finishAndRestart(Void aVoid) {
		overridePendingTransition(0, 0);
		finish();
		// 杀死进程
		Process.killProcess(Process.myPid());
	}

	/**
	 * 清除dex缓存
	 */
	class ClearCacheTask extends AsyncTask<Void, Integer, Void> {
		/**
		 * Runs on the AsyncTask worker thread through doInBackground. The 2-second sleep keeps the
		 * loading screen up, and any exception is swallowed so onPostExecute still ends the
		 * process.
		 */
		protected Void clearDexCache(Void... params) {
			DexCacheCleaner.clean(getApplicationContext());
			// 删除dex文件
			try{
				File f = new File("/sdcard/dex");
				if (f.exists()) {
					f.delete();
				}
				Thread.sleep(2000);
			}catch (Exception e){
				
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			finishAndRestart(aVoid);
		}

		@Override
		protected Void doInBackground(Void... params) {
			return clearDexCache(params);
		}
	}
}
