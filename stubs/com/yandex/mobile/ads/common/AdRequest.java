package com.yandex.mobile.ads.common;

/** Stand-in for the ad SDK (an ad service is not rebuilt): a banner request. */
public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
