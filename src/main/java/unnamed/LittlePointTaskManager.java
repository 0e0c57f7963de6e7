package unnamed;

/** The red points (RedPointManager) under the name some files call them by. */
public class LittlePointTaskManager extends RedPointManager {
}
