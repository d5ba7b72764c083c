package app.ad;

/**
 * 广告事件接口
 */
public interface AdEvent2 {}
