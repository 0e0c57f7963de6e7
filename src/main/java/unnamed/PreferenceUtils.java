package unnamed;

/** The app's preferences, PrefsHelper, under the name some files call it by. */
public class PreferenceUtils extends PrefsHelper {
}
