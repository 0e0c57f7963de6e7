/*
 * Static helpers that wrap each app signal in an object and post it on the default greenrobot
 * EventBus, where subscribers receive it by the posted type. Word entities are posted as they are;
 * the other signals get their own event class.
 */
package unnamed;

import android.content.Intent;

import com.lorvifen.homework.entity.EnglishWordEntity;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import de.greenrobot.event.EventBus;

public class EventPoster {

    public static void postRefresh() {
        EventBus.getDefault().post(new RefreshEvent());
    }

    public static void postActivityResult(int requestCode, Intent data) {
        // Both fields are set before posting, so subscribers never receive a half-filled event.
        ActivityResultEvent event = new ActivityResultEvent();
        event.setRequestCode(requestCode);
        event.setData(data);
        EventBus.getDefault().post(event);
    }

    public static void postWord(EnglishWordEntity wordEntity){
        EventBus.getDefault().post(wordEntity);
    }

    public static void postWxResponse(BaseResp resp) {
        EventBus.getDefault().post(new WxResponseEvent(resp));
    }

    public static void postReset() {
        EventBus.getDefault().post(new ResetEvent());
    }
}
