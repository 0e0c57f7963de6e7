/*
 * Overrides only the table, so every inherited operation works on the English search's rows.
 */
package unnamed;

/** A saved query of the English composition search (see SearchHistory). */
public class SearchHistoryEntity extends SearchHistory {
    @Override
    protected String table() {
        return "english_composition_search_history";
    }
}
