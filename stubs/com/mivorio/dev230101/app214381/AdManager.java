// A stand-in for the ad service the app's code was written against; no served package has it.
// It shows no ad.
package com.mivorio.dev230101.app214381;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    /**
     * Would fill adLayout with an ad; shows none, and leaves the layout (which may be null) as it is.
     */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void onActivityRestart() {
    }
}
