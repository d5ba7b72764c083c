/*
 * Holds the string keys under which these parameters are read and published, and flags which of
 * them count as snapshot keys.
 */
package com.game.opsdk.core.contract

object AbParameterKeys {
    const val USER_ABTEST = "user_abtest"
    const val AB_TEST_ID = "ab_test_id"
    const val AB_TEST_GROUP = "ab_test_group"
    const val AD_TEST_GROUP = "ad_test_group"
    const val ABTEST_GROUP_ID = "abtest_group_id"
    const val ABTEST_ALL_TAG = "abtest_all_tag"
    const val APPHARBR_KEY = "appharbr_apikey"
    const val APPHARBR_VOICE_SWITCH = "appharbr_voice_switch"

    /**
     * True only for the six test keys; both AppHarbr keys and any other string give false.
     */
    fun isSnapshotKey(key: String): Boolean {
        return when (key) {
            USER_ABTEST,
            AB_TEST_ID,
            AB_TEST_GROUP,
            AD_TEST_GROUP,
            ABTEST_GROUP_ID,
            ABTEST_ALL_TAG -> true

            else -> false
        }
    }
}
