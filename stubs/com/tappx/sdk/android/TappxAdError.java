package com.tappx.sdk.android;

/** Stand-in for the Tappx SDK's TappxAdError (the SDK can't be had here). */
public enum TappxAdError {
    NO_FILL
}
