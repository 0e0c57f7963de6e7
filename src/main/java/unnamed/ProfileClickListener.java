/*
 * Click handler for a user's profile entry that opens a different screen depending on whose
 * profile it is and on the login state. A click on the signed-in user's own profile sends
 * anonymous users to registration and everyone else to MainActivity, with a TARGET_TAB extra taken
 * from TabIndexHelper. A click on any other user opens PersonalityOthersActivity with that User
 * placed in the intent. The Context given to the constructor is the one used to start every
 * activity.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.lorvifen.homework.activity.MainActivity;
import com.lorvifen.homework.activity.PersonalityOthersActivity;
import com.lorvifen.homework.activity.RegisterActivity;
import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.basicclass.User;
import com.lorvifen.homework.utils.LejentUtils;
import com.lorvifen.homework.utils.UserInfo;

public class ProfileClickListener implements View.OnClickListener {
    private User user;
    private Context context;

    public ProfileClickListener(User user, Context context) {
        this.user = user;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // click self's profile
        if (user.getUserId() == UserInfo.getInstance().getUserId()) {
            // anonymous users are sent to registration
            if (LorvifenApplication.getInstance().getLoginStatus() == LejentUtils.LoginStatus.ANONYMOUS_USER_S) {
                context.startActivity(new Intent(context, RegisterActivity.class));
            } else {
                context.startActivity(new Intent(context, MainActivity.class).putExtra("TARGET_TAB",
                        TabIndexHelper.getTabIndex(14)));
            }
        } else {
            context.startActivity(new Intent(context, PersonalityOthersActivity.class).putExtra("USER", user));
        }
    }
}
