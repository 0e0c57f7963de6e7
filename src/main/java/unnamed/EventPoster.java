package unnamed;

import android.content.Intent;

import com.lorvifen.homework.entity.EnglishWordEntity;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public class EventPoster {

    public static void postRefresh() {
        EventBus.getInstance().post(new RefreshEvent());
    }

    public static void postActivityResult(int requestCode, Intent data) {
        ActivityResultEvent event = new ActivityResultEvent();
        event.setRequestCode(requestCode);
        event.setData(data);
        EventBus.getInstance().post(event);
    }

    public static void postWord(EnglishWordEntity wordEntity){
        EventBus.getInstance().post(wordEntity);
    }

    public static void postWxResponse(BaseResp resp) {
        EventBus.getInstance().post(new WxResponseEvent(resp));
    }

    public static void postReset() {
        EventBus.getInstance().post(new ResetEvent());
    }
}
