package com.yandex.mobile.ads.rewarded;

import android.app.Activity;

import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.common.MobileAds;

/**
 * Stand-in for the ad SDK (an ad service is not rebuilt): a loaded rewarded ad. show() plays it
 * on the main looper: shown and impression, then, once it has been on screen for DISPLAY_MILLIS,
 * the reward and dismissed; an ad can be shown once.
 */
public class RewardedAd {
    private final String adUnitId;
    private RewardedAdEventListener listener;
    private boolean shown;
    /** How long the ad stays on screen before the user closes it. */
    public static final long DISPLAY_MILLIS = 5000;

    RewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdEventListener(RewardedAdEventListener listener) {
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
                if (listener == null) return;
                listener.onRewarded(new Reward(1, "reward"));
                listener.onAdDismissed();
            }, DISPLAY_MILLIS);
        });
    }
}
