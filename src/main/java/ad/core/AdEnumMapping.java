/*
 * Static lookup tables that turn an enum constant's ordinal into a small case number, so other
 * code can branch on AdEventType and AdType through an int. Both arrays are filled once, when the
 * class initializes, and an entry left at 0 matches no case.
 */
package ad.core;

import ad.analytics.events.AdEventType;

import com.game.opsdk.ad.core.AdType;

/** Switch lookup tables indexed by the ordinals of AdEventType and AdType. */
public abstract class AdEnumMapping {
    public static final int[] $EnumSwitchMapping$0;
    public static final int[] $EnumSwitchMapping$1;

    static {
        // The array is sized by the enum, so AdEventType needs at least 14 constants or
        // initialization throws; any ordinals past 13 stay 0.
        int[] eventTypeMapping = new int[AdEventType.values().length];
        // Each ordinal n maps to case n + 1; for example, ordinal 4 gives case 5.
        eventTypeMapping[0] = 1;
        eventTypeMapping[1] = 2;
        eventTypeMapping[2] = 3;
        eventTypeMapping[3] = 4;
        eventTypeMapping[4] = 5;
        eventTypeMapping[5] = 6;
        eventTypeMapping[6] = 7;
        eventTypeMapping[7] = 8;
        eventTypeMapping[8] = 9;
        eventTypeMapping[9] = 10;
        eventTypeMapping[10] = 11;
        eventTypeMapping[11] = 12;
        eventTypeMapping[12] = 13;
        eventTypeMapping[13] = 14;
        $EnumSwitchMapping$0 = eventTypeMapping;
        int[] adTypeMapping = new int[AdType.values().length];
        // Here the order is swapped: ordinal 1 maps to case 1 and ordinal 0 to case 2, while every
        // other AdType ordinal stays 0.
        adTypeMapping[1] = 1;
        adTypeMapping[0] = 2;
        $EnumSwitchMapping$1 = adTypeMapping;
    }
}
