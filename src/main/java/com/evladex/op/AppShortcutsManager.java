/*
 * Turns a JSON array of shortcut descriptions into Android dynamic shortcuts and carries taps on
 * them back into the app. setupShortcuts caches the JSON in a static field so updateShortcuts can
 * rebuild the same set later. Each shortcut launches MainActivity with ACTION_SHORTCUT and the
 * type as an extra. On a launch that creates the activity, checkLaunchIntent stores the type and a
 * cold-start flag for later reading through the getters; on a new intent to a running activity,
 * handleIntent forwards the type straight to Unity. Both clear the intent action so the same
 * intent is not treated as a shortcut twice.
 */
package com.evladex.op;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android App Shortcuts 管理器 (API 25+)
 * 负责将快捷入口 JSON 转换为 Android ShortcutInfo，
 * 以及处理冷启动/热启动的快捷入口事件回传至 Unity。
 */
public class AppShortcutsManager {

    private static final String TAG = "AppShortcutsManager";
    private static final String UNITY_GAME_OBJECT = "AndroidAppShortcutsBridge";
    private static final String UNITY_METHOD = "OnShortcutItemTapped";

    public static final String ACTION_SHORTCUT = "com.evladex.op.ACTION_SHORTCUT";
    public static final String EXTRA_SHORTCUT_TYPE = "shortcut_type";

    private static final String SHORTCUT_ID_PREFIX = "com.evladex.op.";

    private final Context context;

    /**
     * These fields are static, so the pending launch type, the cold-start state and the cached
     * JSON are shared by every instance and outlive a recreated activity within the same process.
     */
    private static String lastLaunchShortcutType = null;
    private static boolean lastLaunchShortcutIsColdStart = false;
    /**
     * This flag becomes true on the first checkLaunchIntent of the process and is never reset, so
     * only that first call counts as a cold start.
     */
    private static boolean hasCreatedActivity = false;
    private static String lastShortcutsJson = null;

    private static final int ICON_HEART = R.drawable.ic_shortcut_heart;
    private static final int ICON_ENVELOPE = R.drawable.ic_shortcut_email;
    private static final int ICON_STAR = android.R.drawable.btn_star_big_on;

    public AppShortcutsManager(Context context) {
        this.context = context;
    }

    /** 是否支持 App Shortcuts（Android 7.1 / API 25+） */
    public boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
    }

    /** 配置快捷入口列表。入参为快捷入口的 JSON 数组。 */
    public void setupShortcuts(String shortcutsJson) {
        // The support check comes before caching, so on older devices lastShortcutsJson stays null
        // and updateShortcuts does nothing.
        if (!isSupported()) {
            Log.w(TAG, "App Shortcuts require Android 7.1 / API 25+.");
            return;
        }
        if (shortcutsJson == null || shortcutsJson.length() == 0) {
            Log.w(TAG, "No shortcuts JSON provided.");
            return;
        }

        // The JSON is cached before parsing, so malformed JSON is cached too, and updateShortcuts
        // will retry it and fail the same way.
        lastShortcutsJson = shortcutsJson;

        try {
            JSONArray items = new JSONArray(shortcutsJson);
            List<ShortcutInfo> shortcuts = new ArrayList<>();

            for (int i = 0; i < items.length(); i++) {
                // getJSONObject throws JSONException for an element that is not an object, which
                // aborts the whole setup before existing shortcuts are removed. Items without a
                // title are only skipped.
                JSONObject item = items.getJSONObject(i);
                ShortcutInfo info = createShortcutInfo(item, i);
                if (info != null) {
                    shortcuts.add(info);
                }
            }

            ShortcutManager shortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
            if (shortcutManager == null) {
                Log.w(TAG, "ShortcutManager is null.");
                return;
            }

            // Existing dynamic shortcuts are cleared first, so if every item was skipped the app
            // ends up with none rather than keeping the old set.
            shortcutManager.removeAllDynamicShortcuts();
            if (!shortcuts.isEmpty()) {
                shortcutManager.setDynamicShortcuts(shortcuts);
                Log.d(TAG, "App shortcuts setup completed: " + shortcuts.size());
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse shortcuts JSON: " + e.getMessage());
        }
    }

    public void updateShortcuts() {
        if (lastShortcutsJson != null) {
            setupShortcuts(lastShortcutsJson);
        }
    }

    public void removeAllShortcuts() {
        if (!isSupported()) return;
        ShortcutManager shortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
        if (shortcutManager != null) {
            shortcutManager.removeAllDynamicShortcuts();
        }
    }

    /** MainActivity.onCreate 中调用，记录是否冷启动。 */
    public void checkLaunchIntent(Intent intent) {
        // The cold-start flag is read and set before the null and action checks, so even a launch
        // that is not from a shortcut makes every later call count as warm.
        boolean isColdStart = !hasCreatedActivity;
        hasCreatedActivity = true;

        if (intent == null) return;
        if (!ACTION_SHORTCUT.equals(intent.getAction())) return;

        String shortcutType = intent.getStringExtra(EXTRA_SHORTCUT_TYPE);
        if (shortcutType == null || shortcutType.length() <= 0) return;

        lastLaunchShortcutType = shortcutType;
        lastLaunchShortcutIsColdStart = isColdStart;

        Log.d(TAG, "App launched from shortcut: " + shortcutType);
        // Clearing the action means any code that reads this same Intent object afterwards no
        // longer sees ACTION_SHORTCUT.
        intent.setAction(null);
    }

    /** MainActivity.onNewIntent 中调用，热启动转发至 Unity。 */
    public void handleIntent(Intent intent) {
        if (intent == null) return;
        if (!ACTION_SHORTCUT.equals(intent.getAction())) return;

        String shortcutType = intent.getStringExtra(EXTRA_SHORTCUT_TYPE);
        if (shortcutType == null || shortcutType.length() == 0) return;

        sendShortcutToUnity(shortcutType);
        intent.setAction(null);
    }

    public String getLastShortcutType() {
        return lastLaunchShortcutType;
    }

    public boolean getLastShortcutIsColdStart() {
        return lastLaunchShortcutIsColdStart;
    }

    public void clearLastShortcutType() {
        lastLaunchShortcutType = null;
        lastLaunchShortcutIsColdStart = false;
    }

    private ShortcutInfo createShortcutInfo(JSONObject item, int index) {
        if (!isSupported()) return null;

        String title = item.optString("localizedTitle", "");
        String subtitle = item.optString("localizedSubtitle", "");
        String shortcutType = item.optString("shortcutType", "");
        String iconName = item.optString("iconName", "");

        if (title.length() == 0) {
            Log.w(TAG, "Skipping shortcut: missing localizedTitle.");
            return null;
        }

        // A missing type falls back to the item's index. The third item becomes "shortcut_2", with
        // id "com.evladex.op.shortcut_2". The intent extra carries the unprefixed type.
        if (shortcutType.length() == 0) {
            shortcutType = "shortcut_" + index;
        }

        // The prefix is added only when absent, so "heart" and "com.evladex.op.heart" yield the
        // same id.
        String shortcutId = shortcutType.startsWith(SHORTCUT_ID_PREFIX)
                ? shortcutType
                : SHORTCUT_ID_PREFIX + shortcutType;

        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(ACTION_SHORTCUT);
        intent.putExtra(EXTRA_SHORTCUT_TYPE, shortcutType);
        // With SINGLE_TOP and CLEAR_TOP, a running MainActivity is brought forward and receives
        // the intent through onNewIntent instead of a second instance being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, shortcutId)
                .setShortLabel(title)
                .setIcon(Icon.createWithResource(context, getIconResourceId(iconName)))
                .setIntent(intent);

        // A long label exists only when there is a subtitle, joined with a dash: title "Mail" and
        // subtitle "Inbox" give "Mail - Inbox".
        if (subtitle.length() > 0) {
            builder.setLongLabel(title + " - " + subtitle);
        }

        return builder.build();
    }

    /**
     * Names are matched by case-sensitive substring in the order written, and the first hit wins.
     * For example, "heart_settings" gets the heart icon, while "Heart" matches nothing and gets
     * the star.
     */
    private int getIconResourceId(String iconName) {
        if (iconName == null || iconName.length() == 0) {
            return ICON_STAR;
        }
        if (iconName.contains("heart")) return ICON_HEART;
        if (iconName.contains("envelope") || iconName.contains("mail")) return ICON_ENVELOPE;
        if (iconName.contains("bug")) return android.R.drawable.ic_menu_report_image;
        if (iconName.contains("info")) return android.R.drawable.ic_menu_info_details;
        if (iconName.contains("settings") || iconName.contains("gear")) return android.R.drawable.ic_menu_preferences;
        if (iconName.contains("share")) return android.R.drawable.ic_menu_share;
        if (iconName.contains("search")) return android.R.drawable.ic_menu_search;
        if (iconName.contains("help")) return android.R.drawable.ic_menu_help;
        return ICON_STAR;
    }

    private void sendShortcutToUnity(String shortcutType) {
        // Any exception from the Unity call is logged and swallowed, so a tap is dropped rather
        // than crashing the new-intent path.
        try {
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_METHOD, shortcutType);
        } catch (Exception e) {
            Log.e(TAG, "Error sending shortcut to Unity: " + e.getMessage());
        }
    }
}
