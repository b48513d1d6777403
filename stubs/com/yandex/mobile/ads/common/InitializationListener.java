package com.yandex.mobile.ads.common;

/** Stand-in for the ad SDK (an ad service is not rebuilt): told when the SDK is ready. */
public interface InitializationListener {
    void onInitializationCompleted();
}
