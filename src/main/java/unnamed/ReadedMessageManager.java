/*
 * Queues the ids of read messages as a semicolon-separated string in preferences and uploads them
 * in one batch. addReadedIds appends to the stored string under LOCK. uploadReaded sends the whole
 * string and, on success, removes only the uploaded prefix, so ids appended during the request are
 * kept. The syncing flag keeps a second upload from starting while one is in progress.
 */
package unnamed;

import android.text.TextUtils;

import com.android.volley.VolleyError;

import java.util.ArrayList;

/**
 * 用户阅读消息
 */
public class ReadedMessageManager {

    private static String READED_KEY="MSG_READED";
    /**
     * 静态内部类维护单例，只有使用时才会被装载
     */
    static class SingletonHolder {
        private static ReadedMessageManager instance = new ReadedMessageManager();
    }
    /**
     * Guards every read-modify-write of the stored id string.
     */
    private static byte[] LOCK=new byte[0];

    private ReadedMessageManager() {
        init();
    }


    public static ReadedMessageManager getInstance() {
        return SingletonHolder.instance;
    }


    private void init() {

    }

    public void addReadedIds(ArrayList<Long> msgIds){
        StringBuilder addedIds=new StringBuilder();

        // Builds a string used only for the debug log.
        for(long msgid : msgIds){
            addedIds.append(msgid+";");
        }
        AppLog.debug("addedIds", addedIds.toString());

        synchronized (LOCK) {
            String saved= PrefsHelper.getInstance().getFirstString(READED_KEY, "");
            StringBuilder sb=new StringBuilder(saved);
            for(int i=0;i<msgIds.size();i++){
                // Appends without checking for duplicates; an empty list leaves the string
                // unchanged but still commits.
                sb.append(msgIds.get(i)+";");
            }
            PrefsHelper.getInstance().putFirstString(READED_KEY, sb.toString())
                    .commit();
        }

    }

    private boolean syncing=false;

    public void uploadReaded(){
        if(syncing){
            return;
        }
        final String ids;
        synchronized (LOCK){
            ids= PrefsHelper.getInstance().getFirstString(READED_KEY, "");
            AppLog.debug(READED_KEY,""+ids);
            // When nothing is stored, no request is sent and syncing stays false.
            if(ids.equals("")){
                return;
            }
        }
        if(syncing){
            return;
        }
        syncing=true;
        NetworkManager2.getInstance().markReadMessage(ids, new ApiCallback<String>() {
            @Override
            public void onSuccess(String responseString) {
                // Cleared before the status check, so a failed status still allows a later retry.
                syncing = false;
                if(!TextUtils.isEmpty(responseString)&&StatusDecoder.getFirstStatus(responseString)==0){
                    synchronized (LOCK){
                        String saved=PrefsHelper.getInstance().getFirstString(READED_KEY, "");
                        if(!TextUtils.isEmpty(saved)){
                            // 已上传的 id 位于保存内容的开头，去掉这一段
                            if(saved.length()<ids.length()){
                                PrefsHelper.getInstance().putFirstString(READED_KEY,"").commit();
                            }else{
                                // E.g. uploaded "5;7;" with "5;7;9;" now stored: substring(4)
                                // keeps "9;".
                                String newSaved=saved.substring(ids.length());
                                PrefsHelper.getInstance().putFirstString(READED_KEY, newSaved).commit();
                            }

                        }
                    }
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                // On error the ids stay stored for the next upload.
                syncing = false;
            }
        });
    }


}
