/*
 * Rounds numeric strings to a fixed number of decimal places.
 */
package kd.eafc.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BigDecimalUtil {

    /**
     * 数字字符串保留 scale 位小数; 非数字原样返回
     */
    public static String transToPoint(String value, int scale) {
        if (StringUtil.isBlank(value)) {
            return value;
        }
        try {
            // Rounds half-up and prints plain notation: " 2.345 " at scale 2 gives 2.35, and 1E+3
            // at scale 0 gives 1000.
            return new BigDecimal(value.trim()).setScale(scale, RoundingMode.HALF_UP).toPlainString();
        } catch (NumberFormatException e) {
            return value;
        }
    }
}
