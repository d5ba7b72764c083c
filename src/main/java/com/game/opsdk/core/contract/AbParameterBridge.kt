/*
 * Gives typed read access to the parameters keyed in AbParameterKeys and lets callers publish some
 * of them, with every read and write handled by AbParameterSnapshotRegistry. Reads take a
 * non-empty published value first, then the registered reader's value, then the default, which is
 * empty for every property here. The sync methods write only to the registry's in-memory map.
 */
package com.game.opsdk.core.contract

object AbParameterBridge {

    fun getString(key: String, defaultValue: String = ""): String {
        return AbParameterSnapshotRegistry.getString(key, defaultValue)
    }

    val userAbtest: String
        get() = getString(AbParameterKeys.USER_ABTEST)

    val abTestId: String
        get() = getString(AbParameterKeys.AB_TEST_ID)

    val abTestGroup: String
        get() = getString(AbParameterKeys.AB_TEST_GROUP)

    val adTestGroup: String
        get() = getString(AbParameterKeys.AD_TEST_GROUP)

    val abtestGroupId: String
        get() = getString(AbParameterKeys.ABTEST_GROUP_ID)

    val abtestAllTag: String
        get() = getString(AbParameterKeys.ABTEST_ALL_TAG)

    /**
     * No sync method exists for the two AppHarbr keys, so they come from the reader unless
     * something publishes them on the registry directly.
     */
    val appHarbrApiKey: String
        get() = getString(AbParameterKeys.APPHARBR_KEY)

    val appHarbrVoiceSwitch: String
        get() = getString(AbParameterKeys.APPHARBR_VOICE_SWITCH)

    /**
     * True only for the exact string "1"; an empty or missing value reads as not muted.
     */
    val isAppHarbrVoiceMuted: Boolean
        get() = appHarbrVoiceSwitch == "1"

    fun syncUserAbtest(value: String) {
        AbParameterSnapshotRegistry.publishString(AbParameterKeys.USER_ABTEST, value)
    }

    fun syncAbTestId(value: String) {
        AbParameterSnapshotRegistry.publishString(AbParameterKeys.AB_TEST_ID, value)
    }

    fun syncAbTestGroup(value: String) {
        AbParameterSnapshotRegistry.publishString(AbParameterKeys.AB_TEST_GROUP, value)
    }

    fun syncAdTestGroup(value: String) {
        AbParameterSnapshotRegistry.publishString(AbParameterKeys.AD_TEST_GROUP, value)
    }

    fun syncAbtestGroupId(value: String) {
        AbParameterSnapshotRegistry.publishString(AbParameterKeys.ABTEST_GROUP_ID, value)
    }

    fun syncAbtestAllTag(value: String) {
        AbParameterSnapshotRegistry.publishString(AbParameterKeys.ABTEST_ALL_TAG, value)
    }
}
