/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.standin.form;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.data.Metadata;

/** Opens forms: builds the view its metadata type asks for (report and list hosts register theirs) and opens it. */
public class FormHost {

    private static final Map<String, Function<FormShowParameter, FormView>> FACTORIES = new HashMap<>();

    public static void registerViewFactory(String formType, Function<FormShowParameter, FormView> factory) {
        FACTORIES.put(formType, factory);
    }

    public static IFormView open(FormShowParameter p, IFormView parent) {
        JSONObject meta = Metadata.json(p.getFormId());
        if (meta == null) {
            throw new IllegalArgumentException("no form metadata: " + p.getFormId());
        }
        Function<FormShowParameter, FormView> factory = FACTORIES.get(meta.getString("type"));
        FormView view = factory != null ? factory.apply(p) : new FormView(p);
        view.setParentView(parent);
        view.open();
        return view;
    }
}
