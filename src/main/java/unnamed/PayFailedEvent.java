package unnamed;

/** Posted on the event bus when a payment could not be made. */
public class PayFailedEvent {
}
