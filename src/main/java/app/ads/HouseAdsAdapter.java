/*
 * Serves the app's own promotion entries as a banner, rotating through a static list every 30
 * seconds while the banner is visible. attachBanner inflates a banner layout into the LinearLayout
 * container once, makes it visible, runs refreshTask at once and reports onBannerLoaded;
 * refreshTask picks the next suitable entry, fills the image and texts, sets the click action and
 * posts itself again. hideBanner removes the pending post, which stops the rotation. Interstitial
 * and rewarded loads report success immediately, while showInterstitial shows nothing. The list
 * position is static, so every instance continues the same rotation.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.R;
import app.util.AppLinks;
import app.util.Log2;

public class HouseAdsAdapter implements AdAdapter {
    private AdEvents events;
    private Activity activity;
    private View bannerView;
    private View containerView;
    private String bannerPlacement;
    private String interstitialPlacement;
    private String rewardPlacement;
    /**
     * Starts at -1 so the first nextEntry call returns index 0; shared by all instances.
     */
    private static int currentIndex = -1;
    /**
     * An entry with a country code is offered only when the SIM country matches it; null means any
     * country.
     */
    private static List<AdEntry> entries = new ArrayList<>();

    static {
        entries.add(new AdEntry(R.drawable.best_round, R.string.best_title, R.string.best_description, R.string.best_url, null));
        entries.add(new AdEntry(R.drawable.picoplaca_round, R.string.picoplaca_title, R.string.picoplaca_description, R.string.picoplaca_url, "co"));
        entries.add(new AdEntry(R.drawable.lrcplayer_round, R.string.lrcplayer_title, R.string.lrcplayer_description, R.string.lrcplayer_url, null));
        entries.add(new AdEntry(R.drawable.picoplaca_round, R.string.picoplacabr_title, R.string.picoplacabr_description, R.string.picoplacabr_url, "br"));
        entries.add(new AdEntry(R.drawable.moca_round, R.string.moca_title, R.string.moca_description, R.string.moca_url, null));
        entries.add(new AdEntry(R.drawable.picoplaca_round, R.string.picoplacaec_title, R.string.picoplacaec_description, R.string.picoplacaec_url, "ec"));
        entries.add(new AdEntry(R.drawable.webpagemonitor_round, R.string.urlchecker_title, R.string.urlchecker_description, R.string.urlchecker_url, null));
        entries.add(new AdEntry(R.drawable.picoplaca_round, R.string.picoplacamx_title, R.string.picoplacamx_description, R.string.picoplacamx_url, "mx"));
        entries.add(new AdEntry(R.drawable.amazon_round, R.string.amazon_title, R.string.amazon_description, R.string.amazon_url, null));
        entries.add(new AdEntry(R.drawable.picoplaca_round, R.string.picoplacaph_title, R.string.picoplacaph_description, R.string.picoplacaph_url, "ph"));
        entries.add(new AdEntry(R.drawable.picoplaca_round, R.string.picoplacacr_title, R.string.picoplacacr_description, R.string.picoplacacr_url, "cr"));
    }

    /**
     * Prefers the activity stored by a load call, falls back to the banner's context, and returns
     * null when neither exists.
     */
    private Context getContext(){
        if(activity!=null)
            return activity;
        else if (bannerView!=null)
            return bannerView.getContext();
        return null;
    }

    /**
     * Advances the rotation and recurses to skip entries: one whose nameRes string equals this
     * app's package name once _paid and _free are removed, and one whose country code the SIM
     * country ISO does not start with. For example, with SIM ISO co the co entry is kept and the
     * br entry skipped. Without a context no check is made.
     */
    private AdEntry pickEntry(){
        Context context = getContext();
        AdEntry entry = nextEntry();
        if(context==null){
            return entry;
        }
        String currentApp = context.getPackageName().replace("_paid", "").replace("_free", "");
        String appName = context.getString(entry.nameRes).replace("_paid", "").replace("_free", "");
        if(currentApp.equals(appName)) {
            return pickEntry();
        } else if(entry.countryCode == null) {
            return entry;
        } else {
            try {
                // Any failure here, such as a null bannerView or a missing telephony service,
                // skips the entry just like a mismatch.
                TelephonyManager telephonyManager = ((TelephonyManager) bannerView.getContext().getSystemService(Context.TELEPHONY_SERVICE));
                if(telephonyManager.getSimCountryIso().startsWith(entry.countryCode)) {
                    return entry;
                }
            }catch (Exception e){
                //Nothing to do
            }
            return pickEntry();
        }
    }

    public HouseAdsAdapter(AdEvents adEvents) {
        this.events = adEvents;
    }

    /**
     * Inflated with the container as parent for its layout params but not attached, then appended
     * to the end of the container with addView; a non LinearLayout container throws
     * NullPointerException.
     */
    private View inflateBanner(View container){
        if (container instanceof  LinearLayout) {

            LinearLayout linearLayout = (LinearLayout) container;
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            View view = inflater.inflate(R.layout.prilania_ads, linearLayout, false);
            linearLayout.addView(view);
            return view;
        }
        throw new NullPointerException("View is not a LinearLayout");
    }

    @Override
    public void loadInterstitial(Activity activity, String adUnitKey) {
        this.activity = activity;
        interstitialPlacement = adUnitKey;
        // Nothing is fetched, so loaded is reported at once.
        events.onInterstitialLoaded(activity, interstitialPlacement, this);
    }

    @Override
    public void loadRewarded(Activity activity, String adUnitKey) {
        this.activity = activity;
        rewardPlacement = adUnitKey;
        events.onRewardedLoaded(activity, rewardPlacement, this);
    }

    @Override
    public void showInterstitial() {
    }

    @Override
    public void releaseInterstitial() {
    }


    @Override
    public void attachBanner(View view, String adUnitKey) {
        // Drops the pending rotation, so each attach leaves a single one running.
        hideBanner();
        containerView = view;
        bannerPlacement = adUnitKey;
        // The banner is inflated once per container, and later attaches to the same container
        // reuse it. It starts GONE so that the visibility check below shows it.
        if(bannerView==null || bannerView.getParent()!=view){
            bannerView = inflateBanner(view);
            bannerView.setVisibility(View.GONE);
        }

        if(bannerView!=null){
            try{
                if (bannerView.getVisibility() == View.GONE) {
                    bannerView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e){
                Log2.error("HouseAds", "Error changing adView banner visibility" + e.getMessage());
            }
            // Schedule change of ad
            refreshTask.run();
            // By now refreshTask has run synchronously, so the first entry is displayed and,
            // because the view was just made visible, the next rotation is posted before
            // onBannerLoaded fires.
            events.onBannerLoaded(containerView, bannerPlacement, this);
        }
    }

    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if(bannerView==null){
                return;
            }
            final AdEntry entry =  pickEntry();
            ImageView img = bannerView.findViewById(R.id.prilania_ads_image);
            TextView title = bannerView.findViewById(R.id.prilania_ads_title);
            TextView description = bannerView.findViewById(R.id.prilania_ads_description);
            img.setImageResource(entry.icon);
            title.setText(entry.title);
            description.setText(entry.description);
            // The click opens the link for the entry captured when the banner was filled, not for
            // a later one.
            bannerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppLinks.open(bannerView.getContext(), bannerView.getContext().getString(entry.nameRes));
                    events.onBannerClicked();
                }
            });
            // Rotate again while the banner is visible
            if(bannerView.getVisibility() == View.VISIBLE)
                bannerView.postDelayed(this, 30000);
        }
    };

    @Override
    public void hideBanner() {

        if(bannerView!=null){
            // Cancels the pending 30 second post of refreshTask before hiding.
            bannerView.removeCallbacks(refreshTask);
            try {
                bannerView.setVisibility(View.GONE);
            } catch (Exception e){
                Log2.error("HouseAds", "Error changing adView banner visibility" + e.getMessage());
            }
        }
    }

    @Override
    public void clearBanner() {
        hideBanner();
        // Dropping the reference makes the next attachBanner inflate a new banner, and any
        // refreshTask still running stops at its null check.
        bannerView = null;
    }

    @Override
    public void destroy(Activity activity) {

    }

    private static AdEntry nextEntry(){
        // Wraps with modulo: with 11 entries, index 10 becomes 11 % 11 = 0.
        currentIndex = ++currentIndex % entries.size();
        return entries.get(currentIndex);
    }

    /**
     * Holds resource IDs for the icon, title, description and the string that is both compared
     * with the package name and passed to AppLinks.open, plus an optional country code.
     */
    private static class AdEntry {
        int icon;
        int title;
        int description;
        int nameRes;
        String countryCode;

        AdEntry(int icon, int title, int description, int nameRes, String countryCode) {
            this.icon = icon;
            this.title = title;
            this.description = description;
            this.nameRes = nameRes;
            this.countryCode = countryCode;
        }
    }

    @Override
    public String getName() {
        return "House";
    }
}
