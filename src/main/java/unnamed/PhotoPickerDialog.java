/*
 * Offers two ways to get a picture. The first show() builds a three-button dialog that starts the
 * system album or camera from the caller's activity, and first announces a fresh image path
 * through the overridable onImagePathGenerated. The second show() adds a headless PickFragment
 * that starts CameraActivity and passes any returned compressed path to the overridable onPicked.
 * Both hooks do nothing by default, so a caller subclasses this class to receive them and must
 * still match the request codes in its own onActivityResult.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.activity.CameraActivity;
import com.lorvifen.homework.utils.LejentUtils;

import java.io.File;

/**
 * "Choose a photo" dialog: from the album (activity result 10, the picture's uri in the data) or from
 * the camera (result 12, the photo written to the generated path). Before either starts, the path the
 * caller should keep the picture at is handed to onImagePathGenerated.
 */
public class PhotoPickerDialog {

    /**
     * Request codes for the caller's onActivityResult. An album result carries a content uri,
     * while the camera's photo is meant to be written to the announced path.
     */
    public static final int REQUEST_ALBUM = 10;
    public static final int REQUEST_CAMERA = 12;

    /**
     * The dialog from the most recent show(activity, layoutId, from). Each call replaces it.
     */
    private Dialog dialog;

    /** The caller keeps this path for its onActivityResult. */
    public void onImagePathGenerated(String path) {
    }

    /**
     * Shows the dialog from layoutId (buttons btnPhotoFromAlbum, btnPhotoFromCamera, btnPhotoCancel).
     * from tells the caller's screen (4 = avatar) and is logged only.
     */
    public void show(final Activity activity, int layoutId, final int from) {
        dialog = new Dialog(activity, R.style.CustomDialog);
        dialog.setContentView(layoutId);
        dialog.findViewById(R.id.btnPhotoFromAlbum).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // A path is announced even for the album, although the picture itself comes back
                // as a uri in the result rather than at this path.
                onImagePathGenerated(LejentUtils.newImagePath());
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                LogUtil.d("PhotoPickerDialog", "album, from " + from);
                activity.startActivityForResult(intent, REQUEST_ALBUM);
            }
        });
        dialog.findViewById(R.id.btnPhotoFromCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String path = LejentUtils.newImagePath();
                onImagePathGenerated(path);
                // The camera app is given a FileProvider content uri. The authority (package name
                // + ".fileprovider") must match this app's declared provider, and the path must
                // lie in a directory that provider exposes; otherwise getUriForFile throws
                // IllegalArgumentException.
                Uri output = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider",
                        new File(path));
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
                // Lets the camera app write the photo through that uri.
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                LogUtil.d("PhotoPickerDialog", "camera, from " + from);
                activity.startActivityForResult(intent, REQUEST_CAMERA);
            }
        });
        dialog.findViewById(R.id.btnPhotoCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // ---- picking through the camera screen (QuestionSquareActivity) ----

    /** The picture picked through show(activity, audioSupported, fromWhere): its cropped file. */
    public void onPicked(String path) {
    }

    /**
     * Opens the camera screen (take a photo or choose one, then crop) with FROM_WHERE fromWhere; for
     * 8, 11 and 16 the crop screen answers COMPRESSED_PATH, which is handed to onPicked. The result
     * also reaches the activity's onActivityResult (request code REQUEST_CAMERA, as a fragment's).
     */
    public void show(FragmentActivity activity, boolean audioSupported, int fromWhere) {
        // picker is a plain field, not an argument, so a fragment the system recreates has it null
        // and cannot report to onPicked.
        PickFragment fragment = new PickFragment();
        fragment.picker = this;
        Bundle args = new Bundle();
        args.putBoolean("IS_AUDIO_SUPPORTED", audioSupported);
        args.putInt("FROM_WHERE", fromWhere);
        fragment.setArguments(args);
        // commitNow runs the transaction immediately instead of queuing it, so the fragment is
        // attached by the time this returns.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "PhotoPickerDialog").commitNow();
    }

    /** Starts the camera screen and takes its answer; removes itself once answered. */
    public static class PickFragment extends Fragment {
        /**
         * Set only by show(), and null after the fragment is recreated from saved state.
         */
        PhotoPickerDialog picker;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Launches only on first creation. A fragment restored from saved state is already
            // waiting for its result and must not start the camera screen a second time.
            if (savedInstanceState == null) {
                startActivityForResult(new Intent(getActivity(), CameraActivity.class)
                        .putExtra("FROM_WHERE", getArguments().getInt("FROM_WHERE"))
                        .putExtra("IS_AUDIO_SUPPORTED", getArguments().getBoolean("IS_AUDIO_SUPPORTED")),
                        REQUEST_CAMERA);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only a successful result that carries COMPRESSED_PATH and reaches a still-set picker
            // is reported. Cancels and other results are dropped silently.
            if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("COMPRESSED_PATH") != null
                    && picker != null) {
                picker.onPicked(data.getStringExtra("COMPRESSED_PATH"));
            }
            // The fragment removes itself after every result. commitAllowingStateLoss avoids the
            // exception commit would throw if the activity's state was already saved.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
