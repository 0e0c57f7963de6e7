/*
 * Uploads a local image file as the user's photo and, on success, records the returned photo URL
 * and shows the image. Callers set the optional views first, then call uploadFile, which stores
 * the path that onUploadResult later reuses. UploadCallback sends both server success and network
 * error into onUploadResult, passing null for an error. UploadProgressListener feeds upload
 * progress into the optional progress bar.
 */
package unnamed;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.VolleyError;
import com.lorvifen.homework.utils.UserInfo;
import com.lorvifen.homework.view.VView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeUserPhotoTask{
    private static final String TAG = "ChangeUserPhotoTask";
    private ProgressDialog progressDialog;
    private ImageView imageView;
    private String filePath;
    private ProgressBar progressBar;

    public void upload(){
        // The response is handled by UploadCallback and progress by UploadProgressListener, and
        // both call back into this task.
        NetworkManager2.getInstance().changeUserPhoto("user_photo",filePath,new UploadCallback(),new UploadProgressListener());
    }

    protected void setProgress(int progress){
        if(progressBar!=null){
            progressBar.setProgress(progress);
        }
    }

    public void setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    public void setProgressBar(ProgressBar progressBar){
        this.progressBar = progressBar;
    }

    /**
     * Takes the image view out of the given composite view, replacing any view set by
     * setImageView.
     */
    public void setIconView(VView iconView){
        this.imageView=iconView.getIbIcon();
    }

    public void uploadFile(String filePath){
        // The path must be stored before upload because onUploadResult saves it to preferences and
        // decodes the image from it.
        this.filePath=filePath;
        upload();
    };

    protected void onUploadResult(String responseString) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        int errorCode = -1;
        if (responseString == null) {
            ToastHelper.show("修改失败");
            AppLog.error(TAG, "Upload failed");
        } else {
            AppLog.debug(TAG, "upload result: " + responseString);
            try {
                // Only a first status of 0 counts as success; any other code shows the failure
                // toast, while a parse error is only logged.
                errorCode = StatusDecoder.getFirstStatus(responseString);
                if (errorCode == 0) {
                    JSONArray array = new JSONArray(responseString);
                    // The payload is the second element of the response array, itself a JSON
                    // string that holds user_photo_url.
                    JSONObject data = new JSONObject(array.getString(1));

                    String userPhotoUrl = data.getString("user_photo_url");
                    UserInfo.getInstance().iconURL = userPhotoUrl;

                    // The URL and the local path are both saved before the file check, so they are
                    // stored even when the file no longer exists.
                    PrefsHelper.getInstance().putFirstString("ICON_URL", userPhotoUrl)
                            .putFirstString("ICON_IMAGE_PATH", filePath)
                            .commit();

                    if (filePath != null && new File(filePath).exists()) {
                        Bitmap bitmap = BitmapHelper.decodeFile(filePath);
                        if (bitmap != null && !bitmap.isRecycled()) {
                            BitmapHelper.putBitmap(userPhotoUrl,bitmap);
                            imageView.setImageBitmap(bitmap);
                        }
                    } else {
                        AppLog.debug(TAG, "file not exist, path is " + filePath);
                    }

                } else {
                    ToastHelper.show("修改失败");
                    AppLog.warn(TAG, "error: code is " + errorCode);
                }
            } catch (Exception e) {
                AppLog.error(TAG, "onPostExecute, error: " + e.toString());
            }
        }
    }

    class UploadCallback extends ApiCallback<String>{
        @Override
        public void onSuccess(String responseString) {
            onUploadResult(responseString);
        }

        @Override
        public void onError(VolleyError volleyError) {
            onUploadResult(null);
        }
    }
    class UploadProgressListener implements BaseRequest.UploadProgressListener {
        @Override
        public void onProgress(long totalBytes, long completeBytes) {
            final float percent=(float)completeBytes/totalBytes;
            // Scales the fraction to at most 95; e.g. 50 of 200 bytes gives 0.25, and 95 × 0.25 =
            // 23.75 truncates to 23.
            setProgress((int) (95f * percent));
        }
    }
}
