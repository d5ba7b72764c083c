// Stand-in for AppLovin MAX's SDK utilities: dp to px by the display density, and the Size that
// MaxAdFormat's adaptive size is given in (dp).
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinSdkUtils {

    public static final class Size {
        public final int width;
        public final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private AppLovinSdkUtils() {
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
