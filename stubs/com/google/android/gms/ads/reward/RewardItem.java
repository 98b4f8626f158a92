package com.google.android.gms.ads.reward;

/** Stand-in for the Google Mobile Ads SDK's RewardItem (the SDK can't be had here): no reward is ever given. */
public interface RewardItem {
}
