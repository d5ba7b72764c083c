/*
 * Hosts the Unity player as the activity's content view and forwards lifecycle, memory, focus,
 * configuration, key and motion events to it. onCreate builds the player, lays a fading-in splash
 * view over it, and routes the launch intent first through AppShortcutsManager and then to
 * OPBaseSdk. onNewIntent repeats that routing for intents that reach the running activity. The
 * splash stays until a removeSplashView call fades and detaches it on the main thread, whichever
 * thread made the call. The activity can also open its store listing, falling back to a web page.
 */
package com.evladex.op;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.ditt.mods.Main;
import com.game.lantavia.base.OPBaseSdk;
import com.safedk.android.utils.Logger;
import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends Activity implements IUnityPlayerLifecycleEvents {

    private static final int SPLASH_FADE_MS = 250;

    private AppShortcutsManager appShortcutsManager;
    protected UnityPlayer mUnityPlayer;
    private View splashView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UnityPlayerActivity.currentActivity = this;
        Main.Start2(this);
        // The no-title feature must be requested before any content is set, so this call comes
        // ahead of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // The command-line extra is passed through updateUnityCommandLineArguments and written
        // back before the player is constructed. As written that method returns its input; it is
        // protected, so a subclass can override it.
        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        getIntent().putExtra("unity", cmdLine);
        mUnityPlayer = new UnityPlayer(this, this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();

        // Because it is added to the decor view after setContentView, the splash sits above the
        // player view.
        showSplashView();

        appShortcutsManager = new AppShortcutsManager(this);
        // checkLaunchIntent runs before processIntent and clears the action on a shortcut intent,
        // so OPBaseSdk receives that intent with a null action.
        appShortcutsManager.checkLaunchIntent(getIntent());

        processIntent(getIntent());
    }

    @Override
    public void onUnityPlayerUnloaded() {
        // When Unity unloads, the task is sent to the background instead of the activity
        // finishing.
        moveTaskToBack(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("Unity", "intent received");
        // setIntent makes later getIntent calls return this intent instead of the launch intent.
        setIntent(intent);
        mUnityPlayer.newIntent(intent);

        if (appShortcutsManager != null) {
            // handleIntent clears a shortcut's action before processIntent runs, the same order as
            // in onCreate.
            appShortcutsManager.handleIntent(intent);
        }
        processIntent(intent);
    }

    private void processIntent(Intent intent) {
        OPBaseSdk.INSTANCE.processIntent(intent);
    }

    @Override
    protected void onDestroy() {
        mUnityPlayer.destroy();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // The activity's super call runs first and the player is told second; the start, pause and
        // resume hooks follow the same order.
        super.onStop();
        mUnityPlayer.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mUnityPlayer.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mUnityPlayer.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.onResume();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only level 15 also sends a low-memory signal to the player; at every other level only
        // super is called.
        if (level == 15) {
            mUnityPlayer.lowMemory();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_MULTIPLE events are injected directly. Single presses and releases take the
        // normal dispatch and reach the player through onKeyDown and onKeyUp below.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
            return mUnityPlayer.injectEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mUnityPlayer.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mUnityPlayer.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mUnityPlayer.onTouchEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return mUnityPlayer.onGenericMotionEvent(event);
    }

    public void openAppInGooglePlay() {
        try {
            // The market URI, restricted to the Play Store package, is tried first. If no activity
            // can handle it, the ActivityNotFoundException from startActivity falls through to the
            // web URL with no package set, and a second failure is ignored.
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            goToMarket.setPackage("com.android.vending");
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            safeStartActivity(this, goToMarket);
            // This log line is reached only when the start call did not throw.
            Log.d("Activity", "打开GooglePalyer");
        } catch (ActivityNotFoundException e) {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                safeStartActivity(this, goToMarket);
            } catch (ActivityNotFoundException exception) {
                // Ignore because we cannot open the google play
            }
        }
    }

    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }

    public void showSplashView() {
        try {
            splashView = LayoutInflater.from(this).inflate(R.layout.layout_splash, null);
            ((ViewGroup) getWindow().getDecorView()).addView(splashView);

            ImageView splashLogo = splashView.findViewById(R.id.splash_logo);
            ObjectAnimator animator = ObjectAnimator.ofFloat(splashLogo, "alpha", 0f, 1f);
            animator.setDuration(SPLASH_FADE_MS);
            animator.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeSplashViewAnim() {
        // Views may be touched only on the main thread, so calls from any other thread are posted
        // to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            removeSplashViewAnimInternal(this);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> removeSplashViewAnimInternal(this));
        }
    }

    private void removeSplashViewAnimInternal(final Activity activity) {
        try {
            // A null splash means it was never inflated or was already removed, so the call then
            // does nothing.
            if (splashView != null) {
                ImageView splashLogo = splashView.findViewById(R.id.splash_logo);
                ObjectAnimator logoAnimator = ObjectAnimator.ofFloat(splashLogo, "alpha", 1f, 0f);
                logoAnimator.setDuration(SPLASH_FADE_MS);

                // The logo and the container fade together over SPLASH_FADE_MS. Only the
                // container's end callback removes the view and clears the field, after which
                // further calls do nothing.
                ObjectAnimator animator = ObjectAnimator.ofFloat(splashView, "alpha", 1f, 0f);
                animator.setDuration(SPLASH_FADE_MS);

                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        ((ViewGroup) MainActivity.this.getWindow().getDecorView()).removeView(splashView);
                        splashView = null;
                    }
                });

                logoAnimator.start();
                animator.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeSplashView() {
        removeSplashViewAnim();
    }

    public void removeSplashView(int duration) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            removeSplashViewInternal(this, duration);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> removeSplashViewInternal(this, duration));
        }
    }

    /**
     * Unlike the animated variant, only the container fades here, over the duration the caller
     * gives.
     */
    private void removeSplashViewInternal(final Activity activity, int duration) {
        try {
            if (splashView != null) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(splashView, "alpha", 1f, 0f);
                // Negative durations are clamped, so -100 becomes 0: the fade ends at once and the
                // view is removed in the end callback.
                animator.setDuration(Math.max(0, duration));

                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        ((ViewGroup) activity.getWindow().getDecorView()).removeView(splashView);
                        splashView = null;
                    }
                });

                animator.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Logs the call, then starts the activity unless the intent is null.
    public static void safeStartActivity(MainActivity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/evladex/op/MainActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    @Override
    public void onUnityPlayerQuitted() {
    }
}
