package com.yandex.mobile.ads.common;

/** Stand-in for the ad SDK (an ad service is not rebuilt): why a request failed. */
public class AdRequestError {
    private final int code;
    private final String description;

    public AdRequestError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
