package unnamed;

/** The app's ResponseCallback under the name some files call it by. */
public abstract class ResultListener<T> extends ResponseCallback<T> {
}
