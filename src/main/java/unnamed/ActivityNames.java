package unnamed;

/**
 * Shared identifier strings, so every use site spells the same name.
 */
public class ActivityNames {
    /**
     * Activity names used as identifiers, kept together to avoid typing errors.
     */

    public static final String QUESTION_SQUARE_ACTIVITY = "QuestionSquareActivity";
    public static final String QUESTION_DETAIL_ACTIVITY = "QuestionDetailActivity";
}
