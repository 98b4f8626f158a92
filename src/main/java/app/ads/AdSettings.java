/*
 * Persists ad scheduling values and per ad type and unit choices in the preferences inherited from
 * PreferenceStore.
 */
package app.ads;

import android.content.Context;

import app.util.PreferenceStore;

/**
 * Internal settings persistence
 */
public class AdSettings extends PreferenceStore {
    protected AdSettings(Context context) {
        super(context);
    }

    /**
     * An unset value reads as the time of the call.
     */
    public long getNextShowTime() {
        return preferences.getLong("instance.nextShowTime", System.currentTimeMillis());
    }

    public void setNextShowTime(long nextShowTime) {
        putLong("instance.nextShowTime", nextShowTime);
    }

    /**
     * Returns 4 when nothing is stored yet; the setter's parameter names the unit as minutes.
     */
    public int getNextIncrement() {
        return preferences.getInt("instance.nextIncrement", 4);
    }

    public void setNextIncrement(int minutes) {
        putInt("instance.nextIncrement", minutes);
    }

    public void setPaidOptionsEnabled(boolean paidOptionsEnabled) {
        putBoolean("paid.options.enabled", paidOptionsEnabled);
    }

    /**
     * Keys join type and unit with dots, so type banner and unit main give
     * banner.main.last.switched; an unset value reads 0.
     */
    public long getLastSwitched(String adType, String adUnit) {
        return preferences.getLong(adType + "." + adUnit + ".last.switched", 0);
    }

    public void setLastSwitched(String adType, String adUnit, long lastSwitched) {
        putLong(adType + "." + adUnit + ".last.switched", lastSwitched);
    }

    public String getLastImplementation(String adType, String adUnit) {
        return preferences.getString(adType + "." + adUnit + ".last.implementation", null);
    }

    public void setLastImplementation(String adType, String adUnit, String className) {
        putString(adType + "." + adUnit + ".last.implementation", className);
    }
}
