// Stand-in for the app's server: the word explanation page EnglishDictionaryDetailActivity loads (the server's root).
package standin;

import com.google.gson.JsonObject;

/** The server's root page: every word of en_words.json with its phonetic, explanation and examples. */
public class WordPageApi {

    public static void register(StandInServer s) {
        s.route("/", r -> page());
    }

    static Reply page() {
        StringBuilder b = new StringBuilder();
        for (JsonObject o : Seeds.objects("en_words.json")) {
            String word = Seeds.str(o, "word", "");
            b.append("<div class=\"item\" id=\"").append(Seeds.html(word)).append("\"><h3>")
                    .append(Seeds.html(word)).append("</h3>");
            String phonetic = Seeds.str(o, "phonetic", "");
            if (!phonetic.isEmpty()) {
                b.append("<p>/").append(Seeds.html(phonetic)).append("/</p>");
            }
            b.append("<p>").append(Seeds.html(Seeds.str(o, "explain", ""))).append("</p>");
            for (String e : Seeds.strings(o, "examples")) {
                b.append("<p class=\"ex\">").append(Seeds.html(e)).append("</p>");
            }
            b.append("</div>");
        }
        return Seeds.page("单词释义", "<style>.ex{color:#666}</style>", b.toString());
    }
}
