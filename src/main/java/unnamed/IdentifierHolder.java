/*
 * Holds one process-wide identifier. The first time it is needed, it is read from preferences, or
 * generated as a random UUID and written there. The same id then survives restarts until the
 * preferences are cleared.
 */
package unnamed;

import java.util.UUID;

/** The identifier of this installation on this device, made once and kept in the preferences. */
public class IdentifierHolder extends StringHolder {
    private static IdentifierHolder instance;

    private IdentifierHolder(String value) {
        super(value);
    }

    /**
     * Synchronized so that two threads cannot each generate and store a different id.
     */
    public static synchronized IdentifierHolder getInstance() {
        if (instance == null) {
            String id = PrefsHelper.getInstance().getFirstString("IDENTIFIER", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                // commit writes synchronously before the id is handed out.
                PrefsHelper.getInstance().putFirstString("IDENTIFIER", id).commit();
            }
            instance = new IdentifierHolder(id);
        }
        return instance;
    }
}
