package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK's AdRequest (the SDK can't be had here): an empty request. */
public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    /** Builds an empty request. */
    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
