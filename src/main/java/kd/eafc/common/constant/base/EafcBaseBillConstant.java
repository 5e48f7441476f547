/*
 * Codes for archive record states, held as strings and read through getValue(): data status (5, 9)
 * and entity status (1, 2). Each constant keeps its fixed code unchanged.
 */
package kd.eafc.common.constant.base;

/**
 * 档案基础单据常量
 */
public class EafcBaseBillConstant {

    /**
     * 数据状态: 5 已归档, 9 作废
     */
    public static enum DataStauts {
        VAR_5("5"),
        VAR_9("9");

        private final String value;

        DataStauts(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 文件状态: 1 电子, 2 纸质
     */
    public static enum EntityStatus {
        VAR_1("1"),
        VAR_2("2");

        private final String value;

        EntityStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
