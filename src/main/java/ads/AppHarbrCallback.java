package ads;

/**
 * 广告事件接口
 * AppHarbr 检测结果回调（AppHarbrManager 交给分析监听器），原 app.ad.AdEvent2
 */
public interface AppHarbrCallback {
    void notifyBlocked(boolean isLoadNewAd);

    void notifyIncident();

    void notifyAnalyzed();
}
