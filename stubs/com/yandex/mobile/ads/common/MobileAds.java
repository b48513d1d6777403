package com.yandex.mobile.ads.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the ad SDK (an ad service is not rebuilt): initialising answers on the main looper,
 * and the age-restricted flag is kept for the requests that follow.
 */
public class MobileAds {
    public static boolean initialized;
    public static boolean ageRestrictedUser;

    public static void initialize(Context context, InitializationListener listener) {
        post(() -> {
            initialized = true;
            listener.onInitializationCompleted();
        });
    }

    public static void setAgeRestrictedUser(boolean restricted) {
        ageRestrictedUser = restricted;
    }

    /** Answers reach the app on the main looper, never inside the call that asked. */
    public static void post(Runnable answer) {
        postDelayed(answer, 0);
    }

    public static void postDelayed(Runnable answer, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(answer, delayMillis);
    }

    /** An empty or blank ad unit id is refused; every other one is served. */
    public static AdRequestError check(String adUnitId) {
        return adUnitId == null || adUnitId.trim().isEmpty() ? new AdRequestError(2, "Ad unit id is empty") : null;
    }
}
