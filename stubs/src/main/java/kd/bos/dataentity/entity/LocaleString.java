/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class LocaleString implements Serializable {

    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue_zh_CN() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
