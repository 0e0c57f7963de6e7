/*
 * Drives the shared AudioPlayer for one bound AudioManager. togglePlayback maps the player's state
 * to restart, pause, resume or a fresh play, and PrepareListener then starts a ProgressTimer that
 * moves the seek bar and time label. The player, timer and current audio are static, so every
 * controller instance shares them. The views belong to each instance and must be set by bind
 * before togglePlayback or reset.
 */
package unnamed;

import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvifen.homework.audio.AudioManager;
import com.lorvifen.homework.audio.AudioPlayer;

/**
 *描述： 音频播放控制类，粗粒度控制
 */
public class AudioPlaybackController {
	private static final String TAG = "AudioPlayManager";

	/**
	 * Passed to ProgressTimer as its second argument.
	 */
	private static final int SEEK_STEPS = 10;
	private static AudioPlayer player;
	private static ProgressTimer progressTimer;
	private static AudioManager currentAudio;

	static {
		player = AudioPlayer.getInstance();
	}
	
	private TextView timeView;//显示音频时长
	private TextView durationView;//显示当前播放时间
	private SeekBar seekBar;
	
	public static void releaseAll(){
		if(player != null)
			player.stop();
		if(progressTimer != null)
			progressTimer.cancel();
		if(currentAudio != null) {
		}
	}
	
	public void togglePlayback(){
		AudioPlayer.PlayState state = player.getState();
		switch(state) {
		case Stopped:
			player.restart();			
			break;
		// Pause and resume also freeze and release the progress timer, so a toggle in these states
		// needs the timer already created by onPrepared.
		case Started:
			player.pause();
			progressTimer.setPaused(true);
			break;
		case Paused:
		case PlaybackCompleted:
			player.resume();
			progressTimer.setPaused(false);			
			break;
		// End starts the audio last passed to bind; PrepareListener sets up the timer once the
		// player is prepared.
		case End:
			player.play(AudioPlaybackController.currentAudio, new PrepareListener());
			break;
		// Any other state stops the player.
		default:
			player.stop();
			break;				
		}
	}
	
	
	public void bind(final AudioManager audio, TextView time, SeekBar seekBar, TextView durationTiem){
		// Stored statically, so binding on one controller changes the audio another controller
		// plays on End.
		currentAudio = audio;
		durationView = time;
		this.seekBar = seekBar;
		this.timeView = durationTiem;
		// Shows the virtual duration followed by a double-quote mark, e.g. 12 becomes 12".
		timeView.setText(audio.getVirtualDuration() + "\"");
	}
	
	public void reset(){
		player.stop();
		if(progressTimer != null)
			progressTimer.cancel();
		// The label and seek bar are returned to zero.
		durationView.setText("0\"");
		seekBar.setProgress(0);
	}
	

	class PrepareListener implements PlayListener{

		@Override
		public void onPrepared() {
			// The seek bar max is the real duration divided by 10, e.g. 45000 gives 4500.
			int step = currentAudio.getRealDuration() / 10;
			LogUtil.debug(TAG, "Real duration : "+ currentAudio.getRealDuration() + " virtual： "+currentAudio.getVirtualDuration());
			seekBar.setMax(step);
			progressTimer = new ProgressTimer(step, SEEK_STEPS, new ProgressListener() {
				@Override
				public void onFinish() {
					player.stop();
				}

				@Override
				public void onProgress(int progress) {
					seekBar.setProgress(progress);
					// The label updates only when progress is a multiple of 100 and shows progress
					// / 100, e.g. 2300 shows 23".
					if(progress % 100 == 0){
						LogUtil.debug(TAG, "Progress "+progress);
						durationView.setText(progress / 100 + "\"");
					}
				}
			});
			// A new timer replaces the static one each time playback is prepared.
			progressTimer.start();
		}
		@Override
		public void onError() {
		}
		
	}
	
}
