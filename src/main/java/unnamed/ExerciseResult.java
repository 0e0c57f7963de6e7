/*
 * Holds one notebook exercise result: subject, grade, start and end times and a result string, all
 * fixed at construction and exposed only through getters.
 */
package unnamed;

/**
 * The result of one notebook exercise, as sent to /my_notebook/submit_exercise_result/.
 */
public class ExerciseResult {
    private final String subject;
    private final int grade;
    /**
     * Start and end are stored as given; no unit or order between them is checked here.
     */
    private final long startTime;
    private final long endTime;
    private final String result;

    public ExerciseResult(String subject, int grade, long startTime, long endTime, String result) {
        this.subject = subject;
        this.grade = grade;
        this.startTime = startTime;
        this.endTime = endTime;
        this.result = result;
    }

    public String getSubject() {
        return subject;
    }

    public int getGrade() {
        return grade;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getResult() {
        return result;
    }
}
