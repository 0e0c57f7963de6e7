/*
 * Adds nothing to DictionaryDatabase; the constructor passes the context and database name
 * straight through.
 */
package unnamed;

import android.content.Context;

/** The local dictionary (DictionaryDatabase) under the name the dictionary home calls it by. */
public class DictionaryDbHelper extends DictionaryDatabase {

    public DictionaryDbHelper(Context context, String name) {
        super(context, name);
    }
}
