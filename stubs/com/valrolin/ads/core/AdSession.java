package com.valrolin.ads.core;

import android.util.Log;

/**
 * Stand-in for the ad SDK's session: told when its host pauses and resumes; it shows no ads.
 */
public class AdSession {
    public void pause() {
        Log.i("AdSession", "pause");
    }

    public void resume() {
        Log.i("AdSession", "resume");
    }
}
