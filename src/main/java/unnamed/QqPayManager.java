/*
 * A lazily created singleton; getInstance is synchronized, so concurrent first calls still create
 * one instance. It holds the latest order and callback, and each setter replaces the value stored
 * before.
 */
package unnamed;

/** Holds the QQ wallet order in flight and hands the wallet's answer to the screen that started it. */
public class QqPayManager {
    private static QqPayManager instance;
    private QqPayInfo payInfo;
    private Callback callback;

    public interface Callback {
        void onQqPayResult(QqPayInfo payInfo);
    }

    public static synchronized QqPayManager getInstance() {
        if (instance == null) {
            instance = new QqPayManager();
        }
        return instance;
    }

    public void setPayInfo(QqPayInfo payInfo) {
        this.payInfo = payInfo;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

}
