/*
 * Builds, once at class load, a table sized to the number of AdType values in which ordinals 0, 1
 * and 2 map to switch branches 1, 2 and 3; any other slot stays 0, meaning no matching branch.
 */
package ad.analytics.config;

import com.game.opsdk.ad.core.AdType;

public abstract class AdTypeSwitchMap {
    // Maps AdType ordinals to the branch numbers of a switch over AdType
    public static final int[] $EnumSwitchMapping$0;

    static {
        int[] mapping = new int[AdType.values().length];
        // Each entry is set in its own try, so a NoSuchFieldError skips only that entry.
        try {
            AdType.Companion companion = AdType.Companion;
            mapping[0] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            AdType.Companion companion = AdType.Companion;
            mapping[1] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            AdType.Companion companion = AdType.Companion;
            mapping[2] = 3;
        } catch (NoSuchFieldError ignored) {}
        $EnumSwitchMapping$0 = mapping;
    }
}
