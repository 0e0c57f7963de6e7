package unnamed;

/** The app's ResponseCallback under the name some files call it by. */
public abstract class RequestCallback<T> extends ResponseCallback<T> {
}
