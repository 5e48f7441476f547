/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.ext.form.control;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.Control;

public class CustomControl extends Control {

    public void setData(Object data) {
        record("data=" + JSON.toJSONString(data));
    }
}
