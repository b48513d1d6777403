package com.yandex.mobile.ads.interstitial;

import android.app.Activity;

import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.common.MobileAds;

/**
 * Stand-in for the ad SDK (an ad service is not rebuilt): a loaded interstitial. show() plays it
 * on the main looper: shown and impression, then, once it has been on screen for DISPLAY_MILLIS,
 * dismissed; an ad can be shown once.
 */
public class InterstitialAd {
    private final String adUnitId;
    private InterstitialAdEventListener listener;
    private boolean shown;
    /** How long the ad stays on screen before the user closes it. */
    public static final long DISPLAY_MILLIS = 5000;

    InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdEventListener(InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        boolean again = shown;
        shown = true;
        MobileAds.post(() -> {
            if (listener == null) return;
            if (again || activity == null) {
                listener.onAdFailedToShow(new AdError(again ? "ad was already shown" : "no activity"));
                return;
            }
            listener.onAdShown();
            listener.onAdImpression(new ImpressionData(adUnitId));
            MobileAds.postDelayed(() -> {
                if (listener != null) listener.onAdDismissed();
            }, DISPLAY_MILLIS);
        });
    }
}
