package com.yandex.mobile.ads.common;

/** Stand-in for the ad SDK (an ad service is not rebuilt): what an impression reports. */
public class ImpressionData {
    public final String adUnitId;

    public ImpressionData(String adUnitId) {
        this.adUnitId = adUnitId;
    }
}
