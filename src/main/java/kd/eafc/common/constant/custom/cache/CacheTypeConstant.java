package kd.eafc.common.constant.custom.cache;

/**
 * 缓存键前缀
 */
public class CacheTypeConstant {

    /**
     * 批量调阅免登录访问参数
     */
    public static final String CACHE_DETAIL_VIEW_LOGIN_WATCH_KEY = "EAFC_DETAIL_VIEW_LOGIN_WATCH";
}
