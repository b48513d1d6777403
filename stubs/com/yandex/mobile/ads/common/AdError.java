package com.yandex.mobile.ads.common;

/** Stand-in for the ad SDK (an ad service is not rebuilt): why an ad could not be shown. */
public class AdError {
    private final String description;

    public AdError(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "AdError: " + description;
    }
}
