/*
 * Callbacks a voice note player reports through, one for success and one for failure.
 */
package unnamed;

/** Told when a voice note is ready and playing, or could not be played. */
public interface PlayListener {
    void onPrepared();

    void onError();
}
