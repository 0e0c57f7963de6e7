/*
 * Keeps a single MediaPlayer at a time. play releases any previous player, builds a new one and
 * prepares it asynchronously, so playback starts from the prepared callback. The state field
 * follows each change and gates pause, resume and stop, so MediaPlayer is called only in states
 * where those calls are allowed. The last audio and listener are remembered for restart. Callers
 * get the shared object from getInstance, and only that method is synchronized.
 */
package com.lorvifen.homework.audio;

import android.media.MediaPlayer;

import unnamed.LogUtil;
import unnamed.PlayListener;

/**
 * The one player of voice notes, over Android's MediaPlayer. Its states follow MediaPlayer's:
 * End until something is played, then Started, Paused, PlaybackCompleted or Stopped.
 */
public class AudioPlayer {
    private static final String TAG = "AudioPlayer";
    /**
     * Created on the first getInstance call and kept from then on.
     */
    private static AudioPlayer instance;

    public enum PlayState {
        Idle, Preparing, Started, Paused, PlaybackCompleted, Stopped, End, Error
    }

    private MediaPlayer mediaPlayer;
    private PlayState state = PlayState.End;
    private AudioManager audio;
    private PlayListener listener;

    public static synchronized AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    public PlayState getState() {
        return state;
    }

    public PlayState getPlayState() {
        return state;
    }

    /** Plays the audio from its start; the listener hears when it starts or fails. */
    public void play(AudioManager audio, final PlayListener listener) {
        // Stored before the old player is released, so restart can replay them later.
        this.audio = audio;
        this.listener = listener;
        // Releasing first stops the previous note and frees its player before a new one is made.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback begins here rather than in play, because prepareAsync returns before
                // the data is ready.
                mp.start();
                state = PlayState.Started;
                if (listener != null) {
                    listener.onPrepared();
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The listener is not told of completion; callers see it only through getState.
                state = PlayState.PlaybackCompleted;
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                LogUtil.error(TAG, "playing, error " + what + "/" + extra);
                release();
                if (listener != null) {
                    listener.onError();
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            mediaPlayer.setDataSource(audio.getPath());
            // Set before prepareAsync, so a stop during preparation releases the player instead.
            state = PlayState.Preparing;
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            LogUtil.error(TAG, "playing " + audio.getPath() + ", error " + e);
            release();
            if (listener != null) {
                listener.onError();
            }
        }
    }

    /** Plays the last audio again from its start. */
    public void restart() {
        if (audio != null) {
            play(audio, listener);
        }
    }

    public void pause() {
        if (state == PlayState.Started) {
            mediaPlayer.pause();
            state = PlayState.Paused;
        }
    }

    public void resume() {
        // After completion, start plays the note again from the beginning.
        if (state == PlayState.Paused || state == PlayState.PlaybackCompleted) {
            mediaPlayer.start();
            state = PlayState.Started;
        }
    }

    public void stop() {
        if (state == PlayState.Started || state == PlayState.Paused || state == PlayState.PlaybackCompleted) {
            mediaPlayer.stop();
            state = PlayState.Stopped;
        } else if (state == PlayState.Preparing) {
            release();
        }
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // End is the resting state, and pause, resume and stop do nothing in it.
        state = PlayState.End;
    }
}
