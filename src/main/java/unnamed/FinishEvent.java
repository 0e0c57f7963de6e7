package unnamed;

/** Posted on the event bus to close every open screen. */
public class FinishEvent {
}
