package com.valrolin.ads.core;

/**
 * Stand-in for the ad SDK's listener: told when the ad at an index is shown, clicked, or its app
 * installed.
 */
public interface AdEventListener {
    void onAdShown(int adIndex);

    void onAdClicked(int adIndex);

    void onAdInstalled(int adIndex);
}
