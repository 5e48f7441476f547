/*
 * Behavior codes for behavior log rows, each pairing the stored code with a display name;
 * getEnumByValue maps a stored code back to its constant.
 */
package kd.eafc.common.constant.fm;

/**
 * 行为日志(fpy_behavior_log)常量
 */
public class FpyBehaviorLogConstant {

    /**
     * 行为(eafc_behavior)
     */
    public static enum Behavior {
        ARCHIVE("1", "归档"),
        VIEW("2", "调阅"),
        DOWNLOAD("3", "下载"),
        PRINT("4", "打印"),
        OTHER("0", "其他");

        private final String value;
        private final String name;

        Behavior(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * 未知的行为返回 OTHER
         */
        public static Behavior getEnumByValue(String value) {
            // Linear scan over all five constants; a null or unknown code such as 7 matches none
            // and falls through to OTHER, so the result is never null.
            for (Behavior behavior : values()) {
                if (behavior.value.equals(value)) {
                    return behavior;
                }
            }
            return OTHER;
        }
    }
}
