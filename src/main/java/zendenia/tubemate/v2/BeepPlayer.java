/*
 * Loads one bundled beep into a SoundPool at construction and plays it quietly on request. release
 * frees the pool, after which play must not be called.
 */
package zendenia.tubemate.v2;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import zendenia.tubemate.beta.R;

public class BeepPlayer {
	
	private SoundPool soundPool;
	private int beepSoundId;

	public BeepPlayer(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			soundPool = new SoundPool.Builder().setMaxStreams(5).build();
		} else {
			soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		}

   		beepSoundId = soundPool.load(context.getApplicationContext(), R.raw.beep, 1);		
	}
	
	public void play(int loopCount) {
		// Both channels play at volume 0.2 and rate 0.5, which is half speed. loopCount is the
		// number of extra repeats, and -1 loops forever.
		soundPool.play(beepSoundId, 0.2f, 0.2f, 100000000, loopCount, 0.5f);
	}
	
	public void release() {
		soundPool.release();
	}
}
