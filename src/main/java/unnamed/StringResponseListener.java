package unnamed;

/** The app's ResponseCallback under the name some files call it by. */
public abstract class StringResponseListener<T> extends ResponseCallback<T> {
}
