// Stand-in for the app's server: public files (seeded pictures, later uploads) served by GET at /files/NAME.
package standin;

import java.net.URLConnection;

public class FileApi {

    public static void register(StandInServer s) {
        Store store = s.store();
        s.routePrefix("/files/", r -> {
            byte[] data = store.files.get(r.path.substring("/files/".length()));
            if (data == null) {
                return Reply.notFound();
            }
            String type = URLConnection.guessContentTypeFromName(r.path);
            return Reply.bytes(type == null ? "application/octet-stream" : type, data);
        });
    }
}
