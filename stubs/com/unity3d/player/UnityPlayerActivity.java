// Stand-in for Unity's player activity: only the static currentActivity that MainActivity sets.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
    public static Activity currentActivity;
}
