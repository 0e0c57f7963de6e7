/*
 * Maps a grade to its school stage by prefix or suffix.
 */
package unnamed;

/** The school stage of a grade as the user set it, e.g. "初二" gives "初中". */
public class GradeFormatter {

    /** "小学", "初中" or "高中"; null for an empty or unknown grade. */
    public static String toGradeName(String grade) {
        if (grade == null || grade.isEmpty()) {
            return null;
        }
        // The prefix checks come before the 年级 suffix, so any grade starting with 初 or 高 never
        // counts as primary school.
        if (grade.startsWith("初")) {
            return "初中";
        }
        if (grade.startsWith("高")) {
            return "高中";
        }
        if (grade.endsWith("年级") || grade.startsWith("小")) {
            return "小学";
        }
        return null;
    }
}
