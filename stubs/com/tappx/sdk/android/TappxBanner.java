package com.tappx.sdk.android;

import android.content.Context;
import android.view.View;

/** Stand-in for the Tappx SDK's TappxBanner (the SDK can't be had here): a plain view that never has an ad; every load reports failure to its listener. */
public class TappxBanner extends View {

    /** Banner sizes. */
    public enum AdSize { SMART_BANNER }

    private TappxBannerListener listener;

    public TappxBanner(Context context, String appKey) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setListener(TappxBannerListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        if (listener != null) {
            listener.onBannerLoadFailed(this, TappxAdError.NO_FILL);
        }
    }

    public void destroy() {
    }
}
