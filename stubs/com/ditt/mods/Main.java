// Stand-in for an outside hook that MainActivity calls first; it does nothing here.
package com.ditt.mods;

import android.app.Activity;

public final class Main {
    public static void Start2(Activity activity) {
    }
}
