package unnamed;

/** The app's logger, LogUtil, under the name some files call it by. */
public class AppLogger extends LogUtil {
}
