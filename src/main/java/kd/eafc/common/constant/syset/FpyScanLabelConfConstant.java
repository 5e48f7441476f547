/*
 * Enable flag for scan label configuration; its only constant holds the string code 1.
 */
package kd.eafc.common.constant.syset;

/**
 * 扫描标签配置(fpy_scan_label_conf)常量
 */
public class FpyScanLabelConfConstant {

    /**
     * 启用状态(enable): 1 启用
     */
    public static enum Enable {
        VAR_1("1");

        private final String value;

        Enable(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
