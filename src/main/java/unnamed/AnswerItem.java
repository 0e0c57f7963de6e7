package unnamed;

/** A follow-up question to one of my answers (message type 2). */
public class AnswerItem extends QuestionItem {
}
