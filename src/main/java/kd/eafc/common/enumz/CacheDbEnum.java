/*
 * Cache region names; EAFC is the only region defined.
 */
package kd.eafc.common.enumz;

/**
 * 缓存区域
 */
public enum CacheDbEnum {
    EAFC
}
