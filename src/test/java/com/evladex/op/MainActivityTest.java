/*
 * Runs MainActivity under Robolectric through AppStart.launch. It checks two things. First, a
 * launch leaves the SDK initialized and the Unity view under a splash until the splash is removed.
 * Second, on a shortcut intent, a cold start stores the shortcut type, while a later intent sends
 * it to Unity at once. Static state in AppShortcutsManager and UnityPlayer is reset before each
 * test.
 */
package com.evladex.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.game.lantavia.base.OPBaseSdk;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void freshProcess() {
        // Resets these statics so each test starts as a fresh process would: no activity created
        // yet and no stored shortcut.
        ReflectionHelpers.setStaticField(AppShortcutsManager.class, "hasCreatedActivity", false);
        ReflectionHelpers.setStaticField(AppShortcutsManager.class, "lastLaunchShortcutType", null);
        // Each entry holds the target object, the method and the argument, at indexes 0, 1 and 2.
        UnityPlayer.sentMessages.clear();
    }

    @Test
    public void launchShowsUnityUnderSplashUntilRemoved() throws Exception {
        MainActivity activity = AppStart.launch(null).get();
        // Launching runs the manifest's startup providers and creates the activity, which leaves
        // the SDK initialized.
        assertTrue(OPBaseSdk.INSTANCE.isInitialized());

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The splash is the decor's last child, so it is drawn over the Unity view.
        assertNotNull(decor.getChildAt(decor.getChildCount() - 1).findViewById(R.id.splash_logo));

        activity.removeSplashView(0);
        // Idling the main looper runs any work the removal posted before the splash is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(decor.findViewById(R.id.splash_logo));
    }

    @Test
    public void shortcutOnColdStartIsKeptAndOnWarmStartReachesUnity() throws Exception {
        Intent cold = new Intent(AppShortcutsManager.ACTION_SHORTCUT)
                .putExtra(AppShortcutsManager.EXTRA_SHORTCUT_TYPE, "daily_gift");
        // The shortcut reaches the activity as its launch intent, which makes this a cold start.
        ActivityController<MainActivity> controller = AppStart.launch(cold);
        AppShortcutsManager manager = new AppShortcutsManager(controller.get());
        assertEquals("daily_gift", manager.getLastShortcutType());
        assertTrue(manager.getLastShortcutIsColdStart());
        // A cold-start shortcut is only stored for later reading; nothing is sent to Unity.
        assertTrue(UnityPlayer.sentMessages.isEmpty());

        Intent warm = new Intent(AppShortcutsManager.ACTION_SHORTCUT)
                .putExtra(AppShortcutsManager.EXTRA_SHORTCUT_TYPE, "mail");
        // newIntent on a running activity is the warm start; its shortcut goes straight to Unity.
        controller.newIntent(warm);
        String[] sent = UnityPlayer.sentMessages.get(0);
        assertEquals("AndroidAppShortcutsBridge", sent[0]);
        assertEquals("OnShortcutItemTapped", sent[1]);
        assertEquals("mail", sent[2]);
        // The warm tap leaves the stored type unchanged.
        assertFalse("the warm tap is not stored for polling", "mail".equals(manager.getLastShortcutType()));
    }
}
