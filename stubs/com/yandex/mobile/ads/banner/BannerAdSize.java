package com.yandex.mobile.ads.banner;

import android.content.Context;

/** Stand-in for the ad SDK (an ad service is not rebuilt): a banner of a given width. */
public class BannerAdSize {
    public final int width;

    private BannerAdSize(int width) {
        this.width = width;
    }

    public static BannerAdSize stickySize(Context context, int width) {
        return new BannerAdSize(width);
    }
}
