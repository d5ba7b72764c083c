package com.game.opsdk.business.grtevent

import android.content.Context
import com.game.opsdk.business.manager.GrtConfigManager
import com.game.opsdk.business.network.GrtConfigData
import com.game.opsdk.core.config.BaseConfigManager
import com.game.opsdk.utils.GsonUtil
import com.game.opsdk.utils.log.OpLogUtil
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.lang.reflect.Type

/**
 * grt 事件押注金额规则 JSON 解析器
 */
object GrtValueRulesJsonParser {

    private const val FILE_NAME = "op_sdk_grt_event.json"

    private const val LOG_TAG = "GrtValueRulesJsonParser"

    /**
     * true 表示规则已从 assets 加载过（含仅保存 version 的情形）
     */
    @Volatile
    private var hasLoadedFromAssets = false

    /**
     * 获取规则是否已从 assets 读取
     */
    fun hasLoadedFromAssets(): Boolean = hasLoadedFromAssets

    /** Gson 反序列化 [List<GrtValueRule>] 的 Type，懒加载后复用。 */
    private val listType: Type by lazy {
        // An anonymous TypeToken subclass keeps the List<GrtValueRule> element type, which erasure
        // would drop, so Gson builds rule objects instead of generic maps.
        object : TypeToken<List<GrtValueRule>>() {}.type
    }

    /**
     * 将 JSON 数组字符串解析为规则列表（未过滤无效项）；线上优先使用 [parseValidRules]。
     *
     * @param jsonArray JSON 数组字符串
     * @return 规则列表，若 [jsonArray] 为空/空白或解析失败则返回空列表
     */
    fun parse(jsonArray: String): List<GrtValueRule> {
        val trimmed = jsonArray.trim()
        if (trimmed.isEmpty()) return emptyList()
        return try {
            // Gson returns null for the literal text "null", and the elvis operator turns that
            // into an empty list so callers always get a non-null result.
            GsonUtil.gson.fromJson<List<GrtValueRule>>(trimmed, listType) ?: emptyList()
        } catch (e: Exception) {
            OpLogUtil.e(LOG_TAG, "[GRT] JSON 数组解析失败", e)
            emptyList()
        }
    }

    /**
     * 解析并只保留通过 [GrtValueRule.isValid] 校验的项，供 [GrtRevenueValueTracker.setRules] 使用。
     *
     * @param jsonArray JSON 数组字符串
     * @return 通过校验的规则列表，可能为空
     */
    fun parseValidRules(jsonArray: String): List<GrtValueRule> {
        val rules = parse(jsonArray)
        val valid = rules.filter { it.isValid() }
        // This warns only when items were dropped. For example, 5 parsed and 3 valid logs "规则条数=5
        // 有效=3".
        if (valid.size < rules.size) {
            OpLogUtil.w(LOG_TAG, "[GRT] 规则条数=${rules.size} 有效=${valid.size}，已丢弃未通过校验的项")
        }
        return valid
    }

    /**
     * 使用 [BaseConfigManager] 从 assets 读取规则文本。
     *
     * @param context 上下文
     * @param fileName assets 下的资源名（如 `op_sdk_grt_event.json`）
     * @return JSON 文本；读取异常时返回 null
     */
    fun readFromAssetsData(context: Context, fileName: String): String? {
        return try {
            BaseConfigManager.readConfigFromAssets(context, fileName)
        } catch (e: IOException) {
            OpLogUtil.e("从 base 读取配置失败: ", e)
            null
        } catch (e: Exception) {
            OpLogUtil.e("解析 base 配置失败", e)
            null
        }
    }

    /**
     * 从 assets 读取 JSON，并调用 [applyRules]；若网络缓存已存在则跳过。
     *
     * @param context 上下文，用于 [BaseConfigManager]
     */
    fun readFromAssets(context: Context) {
        // A network cache takes priority over the bundled file. This check comes before the flag,
        // so assets are never applied once a cache exists.
        if (GrtConfigManager.hasNetworkCache()) {
            OpLogUtil.d(LOG_TAG, "[GRT] 已有网络缓存，跳过 assets")
            return
        }
        // 本进程内已从 assets 加载过，避免重复读取/解析
        if (hasLoadedFromAssets) {
            OpLogUtil.d(LOG_TAG, "[GRT] 规则已从 assets 加载过，跳过重复读取")
            return
        }
        val json = readFromAssetsData(context, FILE_NAME) ?: return
        val trimmed = json.trim()
        if (trimmed.isEmpty()) return

        OpLogUtil.d(LOG_TAG, "获取 assets GRT 配置：")
        OpLogUtil.json(LOG_TAG, json)

        val configData = parseRootConfig(trimmed) ?: return
        // 先记下 assets 文件里的 version
        if (configData.version > 0) {
            GrtConfigManager.saveAssetsVersion(configData.version)
            OpLogUtil.d(LOG_TAG, "[GRT] assets version 已保存: ${configData.version}")
        }
        val list = configData.data
        // list 有内容时，将其重新序列化为 JSON 数组后交给 applyRules 校验并写入内存；
        // 否则只保存 version，不写入规则。
        if (!list.isNullOrEmpty()) {
            // The parsed list is turned back into a JSON array so it goes through the same
            // validity filter as a raw array string.
            val listJson = GsonUtil.gson.toJson(list)
            applyRules(listJson)
            // The flag is set only after a successful read and parse. A missing, blank or
            // malformed file leaves it false, so a later call tries again.
            hasLoadedFromAssets = true
            return
        }
        OpLogUtil.d(LOG_TAG, "[GRT] assets list 为空，仅保存 version=${configData.version}")
        hasLoadedFromAssets = true
    }

    /**
     * 解析 assets / 网络缓存里的「根对象」JSON：{ "version": n, "list": [ ... ] }。
     *
     * @param trimmed 已 trim 的根节点 JSON 字符串
     * @return 解析成功的 [GrtConfigData]；不是以「{」开头或解析异常时返回 null
     */
    fun parseRootConfig(trimmed: String): GrtConfigData? {
        // A top-level array or other non-object text is rejected here, before Gson is called.
        if (!trimmed.startsWith("{")) {
            OpLogUtil.w(LOG_TAG, "[GRT] 配置根节点须为 JSON object: { version, list }")
            return null
        }
        return try {
            GsonUtil.gson.fromJson(trimmed, GrtConfigData::class.java)
        } catch (e: Exception) {
            OpLogUtil.e(LOG_TAG, "[GRT] parseRootConfig 失败", e)
            null
        }
    }

    /**
     * 将规则 JSON 数组字符串解析后调用 [GrtRevenueValueTracker.setRules]（无效项由 [parseValidRules] 过滤）。
     *
     * @param jsonArray 规则 JSON 数组字符串
     */
    fun applyRules(jsonArray: String) {
        val rules = parseValidRules(jsonArray)
        GrtRevenueValueTracker.setRules(rules)
    }

}
