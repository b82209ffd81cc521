/*
 * Stand-in for the ad network's banner. The ad service is not rebuilt here: load leaves the ad
 * layout empty and reset does nothing.
 */
package com.evririx.surahalwaqia;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdBanner {

    public static void load(Activity activity, LinearLayout layout) {
    }

    public static void reset() {
    }
}
