package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.view.View;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.common.MobileAds;

/**
 * Stand-in for the ad SDK (an ad service is not rebuilt): a banner view. A load answers on the
 * main looper through its listener, a click on the view is reported, and once destroyed it
 * answers nothing more.
 */
public class BannerAdView extends View {
    private String adUnitId;
    private BannerAdSize adSize;
    private BannerAdEventListener listener;
    private boolean destroyed;

    public BannerAdView(Context context) {
        super(context);
        setOnClickListener(v -> {
            if (!destroyed && listener != null) listener.onAdClicked();
        });
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(BannerAdSize adSize) {
        this.adSize = adSize;
    }

    public BannerAdSize getAdSize() {
        return adSize;
    }

    public void setBannerAdEventListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        AdRequestError error = MobileAds.check(adUnitId);
        MobileAds.post(() -> {
            if (destroyed || listener == null) return;
            if (error != null) {
                listener.onAdFailedToLoad(error);
            } else {
                listener.onAdLoaded();
                listener.onImpression(new ImpressionData(adUnitId));
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
