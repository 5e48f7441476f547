/*
 * Return codes of the interface: each constant pairs a code string, "0" for success, with its
 * description.
 */
package kd.eafc.fr.constant;

/**
 * 接口返回码
 */
public enum ErrorType {
    SUCCESS("0", "成功"),
    DEAL_SERVER_1002("1002", "根据单据id未获取到数据");

    private final String code;
    private final String name;

    ErrorType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
