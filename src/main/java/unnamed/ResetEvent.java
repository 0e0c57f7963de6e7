package unnamed;

/** Posted on the event bus to reset a screen to its first state. */
public class ResetEvent {
}
