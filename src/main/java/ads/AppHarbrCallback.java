package ads;

/**
 * AppHarbr 检测结果回调（AppHarbrManager 交给分析监听器）
 */
public interface AppHarbrCallback {
    void notifyBlocked(boolean isLoadNewAd);

    void notifyIncident();

    void notifyAnalyzed();
}
