/*
 * Collects a filter's options as two parallel lists that GradeFilterPopup reads by index.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The options of one search filter: the name shown and the value sent (the same unless given).
 */
public class GradeOptions {
    /**
     * Kept the same length because addOptionWithValue is the only place that adds.
     */
    final List<String> names = new ArrayList<>();
    final List<String> values = new ArrayList<>();

    public void addOption(String name) {
        addOptionWithValue(name, name);
    }

    public void addOptionWithValue(String name, String value) {
        names.add(name);
        values.add(value);
    }
}
