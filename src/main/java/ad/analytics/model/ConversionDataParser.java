/*
 * Converts an attribution conversion-data map into a UserAttributionData, reading each field by
 * key, converting it with toString and substituting a default when the key is absent or maps to
 * null. Several fields try a primary key and, only if that yields null, a fallback key. An empty
 * map, or any exception while reading or constructing, yields null.
 */
package ad.analytics.model;

import com.game.opsdk.utils.log.OpLogUtil;

import java.util.Map;

public abstract class ConversionDataParser {
    /**
     * Callers must handle a null result; on success every constructor argument is non-null,
     * because each field is defaulted to "unknown" or the empty string on every path, including
     * both fallback branches.
     */
    public static UserAttributionData parse(Map<String, Object> conversionData) {
        // The empty check sits before the try, so an empty map returns null without logging
        // anything.
        if (conversionData.isEmpty()) {
            return null;
        }
        // Stays null unless the constructor call completes, so the catch path falls through to
        // return null.
        UserAttributionData attributionData = null;
        try {
            Object statusValue = conversionData.get("af_status");
            // Map.get returns null both for a missing key and for a key mapped to null, so the two
            // cases are treated the same; af_status then defaults to "unknown".
            String afStatus = statusValue != null ? statusValue.toString() : null;
            afStatus = afStatus == null ? "unknown" : afStatus;
            Object mediaSourceValue = conversionData.get("media_source");
            String mediaSource = mediaSourceValue != null ? mediaSourceValue.toString() : null;
            // The fallback af_media_source is read only when media_source gives null; any non-null
            // primary value wins, and with both missing the result is "unknown", unlike most
            // fields, which default to the empty string.
            if (mediaSource == null) {
                Object mediaSourceFallback = conversionData.get("af_media_source");
                mediaSource = mediaSourceFallback != null ? mediaSourceFallback.toString() : null;
                mediaSource = mediaSource == null ? "unknown" : mediaSource;
            }
            Object afAdsetIdValue = conversionData.get("af_adset_id");
            String afAdsetId = afAdsetIdValue != null ? afAdsetIdValue.toString() : null;
            afAdsetId = afAdsetId == null ? "" : afAdsetId;
            Object keywordsValue = conversionData.get("af_keywords");
            String keywords = keywordsValue != null ? keywordsValue.toString() : null;
            keywords = keywords == null ? "" : keywords;
            Object siteIdValue = conversionData.get("af_siteid");
            String siteId = siteIdValue != null ? siteIdValue.toString() : null;
            siteId = siteId == null ? "" : siteId;
            Object afAdsetValue = conversionData.get("af_adset");
            String afAdset = afAdsetValue != null ? afAdsetValue.toString() : null;
            afAdset = afAdset == null ? "" : afAdset;
            Object adValue = conversionData.get("af_ad");
            String ad = adValue != null ? adValue.toString() : null;
            ad = ad == null ? "" : ad;
            Object clickLookbackValue = conversionData.get("af_click_lookback");
            String clickLookback = clickLookbackValue != null ? clickLookbackValue.toString() : null;
            clickLookback = clickLookback == null ? "" : clickLookback;
            Object cpiValue = conversionData.get("af_cpi");
            // Non-string values keep their toString form, e.g. a Double 1.25 under af_cpi becomes
            // "1.25" and an Integer 30 becomes "30"; nothing is parsed or validated.
            String cpi = cpiValue != null ? cpiValue.toString() : null;
            cpi = cpi == null ? "" : cpi;
            Object pmodLookbackValue = conversionData.get("af_pmod_lookback_window");
            String pmodLookback = pmodLookbackValue != null ? pmodLookbackValue.toString() : null;
            pmodLookback = pmodLookback == null ? "" : pmodLookback;
            Object adGroupIdValue = conversionData.get("adgroup_id");
            String adGroupId = adGroupIdValue != null ? adGroupIdValue.toString() : null;
            // Same primary-then-fallback pattern with an empty-string default: if only
            // af_adgroup_id maps to 42, adGroupId is "42"; if adgroup_id also maps to 7, the
            // result is "7" and the fallback is never read.
            if (adGroupId == null) {
                Object adGroupIdFallback = conversionData.get("af_adgroup_id");
                adGroupId = adGroupIdFallback != null ? adGroupIdFallback.toString() : null;
                adGroupId = adGroupId == null ? "" : adGroupId;
            }
            Object adsetIdValue = conversionData.get("adset_id");
            String adsetId = adsetIdValue != null ? adsetIdValue.toString() : null;
            adsetId = adsetId == null ? "" : adsetId;
            Object adSetNameValue = conversionData.get("adset");
            String adSetName = adSetNameValue != null ? adSetNameValue.toString() : null;
            adSetName = adSetName == null ? "" : adSetName;
            Object campaignIdValue = conversionData.get("campaign_id");
            String campaignId = campaignIdValue != null ? campaignIdValue.toString() : null;
            if (campaignId == null) {
                Object campaignIdFallback = conversionData.get("af_campaign_id");
                campaignId = campaignIdFallback != null ? campaignIdFallback.toString() : null;
                campaignId = campaignId == null ? "" : campaignId;
            }
            Object campaignNameValue = conversionData.get("campaign");
            String campaignName = campaignNameValue != null ? campaignNameValue.toString() : null;
            campaignName = campaignName == null ? "" : campaignName;
            Object adIdValue = conversionData.get("advertising_id");
            String adId = adIdValue != null ? adIdValue.toString() : null;
            adId = adId == null ? "" : adId;
            Object origCostValue = conversionData.get("orig_cost");
            String origCost = origCostValue != null ? origCostValue.toString() : null;
            if (origCost == null) {
                Object origCostFallback = conversionData.get("af_orig_cost");
                origCost = origCostFallback != null ? origCostFallback.toString() : null;
                origCost = origCost == null ? "" : origCost;
            }
            // Keys match by String.equals, so case matters: cost_cents_USD and af_cost_cents_usd
            // are different keys, and a map holding cost_cents_usd matches neither.
            Object costCentsUsdValue = conversionData.get("cost_cents_USD");
            String costCentsUsd = costCentsUsdValue != null ? costCentsUsdValue.toString() : null;
            if (costCentsUsd == null) {
                Object costCentsUsdFallback = conversionData.get("af_cost_cents_usd");
                costCentsUsd = costCentsUsdFallback != null ? costCentsUsdFallback.toString() : null;
                costCentsUsd = costCentsUsd == null ? "" : costCentsUsd;
            }
            // Click and install times are kept as the raw strings from the map, with no date
            // parsing.
            Object clickTimeValue = conversionData.get("click_time");
            String clickTime = clickTimeValue != null ? clickTimeValue.toString() : null;
            if (clickTime == null) {
                Object clickTimeFallback = conversionData.get("af_click_time");
                clickTime = clickTimeFallback != null ? clickTimeFallback.toString() : null;
                clickTime = clickTime == null ? "" : clickTime;
            }
            Object installTimeValue = conversionData.get("install_time");
            String installTime = installTimeValue != null ? installTimeValue.toString() : null;
            if (installTime == null) {
                Object installTimeFallback = conversionData.get("af_install_time");
                installTime = installTimeFallback != null ? installTimeFallback.toString() : null;
                installTime = installTime == null ? "" : installTime;
            }
            // Argument order differs from read order, e.g. afStatus is first and mediaSource
            // fifteenth; since all twenty are Strings, a swapped position would still compile, so
            // this list must track the UserAttributionData constructor exactly.
            attributionData = new UserAttributionData(
                    afStatus,
                    afAdsetId,
                    keywords,
                    siteId,
                    afAdset,
                    ad,
                    clickLookback,
                    cpi,
                    pmodLookback,
                    adGroupId,
                    adsetId,
                    adSetName,
                    campaignId,
                    campaignName,
                    mediaSource,
                    adId,
                    origCost,
                    costCentsUsd,
                    clickTime,
                    installTime
            );
        } catch (Exception e) {
            // Only Exception subtypes are caught, such as one thrown by a value's toString or by
            // the constructor; an Error still propagates to the caller.
            OpLogUtil.Companion.e("Failed to parse conversion data", e);
        }
        return attributionData;
    }
}
