/*
 * Stand-in for the ad service, which is not rebuilt: no ad SDK is on the class path, so no banner
 * is loaded and the ad container stays hidden.
 */
package com.garlevex.fulltudj.viralmo;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdHelper {

    /**
     * Hides the banner container, if the layout has one.
     */
    public static void load(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void resume() {
    }
}
