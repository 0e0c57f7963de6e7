package unnamed;

/** Posted on the event bus when the login state changed, so open screens refresh. */
public class RefreshEvent {
}
