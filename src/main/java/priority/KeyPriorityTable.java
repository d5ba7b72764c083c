/*
 * Builds a fixed map from analytics field names to integer priorities once, when the class loads.
 * app_version is highest at 14 and user_tags is lowest at 1.
 */
package priority;

import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

/**
 * 分析字段映射表
 * 将字段名映射到索引
 */
public abstract class KeyPriorityTable {
    public static final Map<String, Integer> priorities;

    static {
        // device_ram and device_ram_type share this value of 9, so one value can belong to more
        // than one field. Looking up a name that is not listed makes get return null.
        Integer ramIndex = 9;
        priorities = MapsKt.mapOf(
                TuplesKt.to("app_version", 14),
                TuplesKt.to("country", 13),
                TuplesKt.to("media_source", 12),
                TuplesKt.to("campaign_id", 11),
                TuplesKt.to("device_category", 10),
                TuplesKt.to("device_ram", ramIndex),
                TuplesKt.to("device_ram_type", ramIndex),
                TuplesKt.to("os_version", Integer.valueOf(8)),
                TuplesKt.to("first_app_version", Integer.valueOf(6)),
                TuplesKt.to("living_days", Integer.valueOf(5)),
                TuplesKt.to("create_dt", Integer.valueOf(4)),
                TuplesKt.to("device_resolution_type", Integer.valueOf(3)),
                TuplesKt.to("has_advertising_id", Integer.valueOf(2)),
                TuplesKt.to("user_tags", Integer.valueOf(1)));
    }
}
