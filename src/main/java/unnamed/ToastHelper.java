package unnamed;

/** The app's toast under the name ChangeUserPhotoTask and FollowTask use. */
public class ToastHelper extends ToastUtil {
}
