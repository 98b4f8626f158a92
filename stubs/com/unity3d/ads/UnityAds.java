package com.unity3d.ads;

import android.app.Activity;

/** Stand-in for the Unity Ads SDK's UnityAds (the SDK can't be had here): never initializes and never has an ad; initializing reports an error to the listener. */
public class UnityAds {

    /** How a shown ad ended. */
    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    /** Errors reported to the listener. */
    public enum UnityAdsError { INITIALIZE_FAILED }

    public static boolean isInitialized() {
        return false;
    }

    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener) {
        if (listener != null) {
            listener.onUnityAdsError(UnityAdsError.INITIALIZE_FAILED, "No ads");
        }
    }

    public static boolean isReady(String placementId) {
        return false;
    }

    public static void show(Activity activity, String placementId) {
    }
}
