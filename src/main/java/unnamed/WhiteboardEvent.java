package unnamed;

/** Posted on the event bus when the tutoring (whiteboard) entry was switched on or off. */
public class WhiteboardEvent {
}
