package com.yandex.mobile.ads.rewarded;

/** Stand-in for the ad SDK (an ad service is not rebuilt): what a rewarded ad gives. */
public class Reward {
    public final int amount;
    public final String type;

    public Reward(int amount, String type) {
        this.amount = amount;
        this.type = type;
    }
}
