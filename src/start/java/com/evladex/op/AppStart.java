package com.evladex.op;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import backend.MakerBackend;
import com.game.opsdk.core.api.BaseCommonApi;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The program's start under Robolectric, the host for this Android code: the app comes up from its
 * manifest (startup providers, MainActivity created, started, resumed), then each line of the file
 * named by -Drequests is a request from the game's scripts, passed to BaseCommonApi.handleRequest.
 * Prints each response, every message the app sends to Unity, and what the activity shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private int printedMessages = 0;

    @Test
    public void run() throws Exception {
        MainActivity activity = launch(null).get();
        settle();
        System.out.println("== app started");
        printViews(activity.getWindow().getDecorView(), "  ");
        String requests = System.getProperty("requests");
        if (requests != null && !requests.isEmpty()) {
            try (BufferedReader reader = Files.newBufferedReader(Paths.get(requests))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.trim().isEmpty()) continue;
                    System.out.println("> " + line);
                    System.out.println("< " + BaseCommonApi.INSTANCE.handleRequest(line));
                    settle();
                }
            }
        }
        System.out.println("== the activity shows");
        printViews(activity.getWindow().getDecorView(), "  ");
    }

    /**
     * Brings the app up as Android does: the manifest's content providers (androidx.startup's
     * among them) are created first, then MainActivity is created, started and resumed. Unless
     * -Dopsdk.backendUrl names a backend, the maker's backend stand-in starts first on a free port
     * and the property points the SDK at it.
     */
    @SuppressWarnings("unchecked")
    public static ActivityController<MainActivity> launch(Intent intent) throws Exception {
        if (System.getProperty("opsdk.backendUrl") == null) {
            MakerBackend backend = MakerBackend.start(0, Paths.get("stubs/backend/data"), Paths.get("target/backend-events.jsonl"));
            System.setProperty("opsdk.backendUrl", backend.baseUrl());
            System.out.println("== backend stand-in at " + backend.baseUrl() + ", events to target/backend-events.jsonl");
        }
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo provider : providers) {
            Robolectric.setupContentProvider(
                    (Class<ContentProvider>) Class.forName(provider.name), provider.authority);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Lets posted work, half a second of the app's clock and background answers pass, then prints the new Unity messages. */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        while (printedMessages < UnityPlayer.sentMessages.size()) {
            String[] m = UnityPlayer.sentMessages.get(printedMessages++);
            System.out.println("unity <- " + m[0] + "." + m[1] + "(" + m[2] + ")");
        }
    }

    private static void printViews(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        System.out.println(indent + view.getClass().getSimpleName() + id
                + " " + view.getWidth() + "x" + view.getHeight() + " alpha=" + view.getAlpha());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printViews(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
