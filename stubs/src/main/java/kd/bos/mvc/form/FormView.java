/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.mvc.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OperationResult;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.data.Metadata;
import kd.bos.standin.report.FilterPanel;

/**
 * A form opened from its metadata (src/main/resources/metadata/FORM_ID.json): the controls by key, the model of its
 * fields (or of the record a bill parameter names), its plug-ins in order. What it does is recorded as lines: its own
 * log(), and the journal of all views that the runner prints after each command.
 */
public class FormView implements IFormView {

    private static final AtomicInteger PAGES = new AtomicInteger();
    private static final List<String> JOURNAL = new ArrayList<>();
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.container.",
        "kd.bos.form.cardentry.", "kd.bos.form.field.", "kd.bos.ext.form.control.", "kd.bos.report.",
        "kd.bos.report.filter.", "kd.bos.filter.", "kd.bos.list."};

    protected final FormShowParameter parameter;
    protected final JSONObject meta;
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final DataModel model;
    protected IFormView parentView;
    private final boolean loaded;
    private final String pageId;
    private final List<String> log = new ArrayList<>();
    /**
     * A plain map owned by this view object, so values live only as long as the object and no
     * other view sees them; the platform keeps the page cache on the server by page id across
     * requests.
     */
    private final IPageCache pageCache = new IPageCache() {
        private final Map<String, String> values = new HashMap<>();

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            values.put(key, value);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }
    };
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();
    private FormShowParameter shown;
    private ConfirmCallBackListener confirm;
    private Object returnData;
    private boolean closed;

    public FormView(FormShowParameter parameter) {
        this.parameter = parameter;
        this.meta = Metadata.json(parameter.getFormId());
        if (meta == null) {
            throw new IllegalArgumentException("no form metadata: " + parameter.getFormId());
        }
        this.pageId = parameter.getFormId() + "-" + PAGES.incrementAndGet();
        if (parameter.getCaption() == null) {
            parameter.setCaption(meta.getString("caption"));
        }
        DynamicObject record = null;
        if (parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getPkId() != null) {
            record = BusinessDataServiceHelper.loadSingle(((BillShowParameter) parameter).getPkId(), getEntityId());
        }
        this.loaded = record != null;
        DynamicObject data = record != null ? record : new DynamicObject(modelType());
        JSONObject defaults = record == null ? meta.getJSONObject("defaults") : null;
        if (defaults != null) {
            defaults.forEach(data::set);
        }
        this.model = new DataModel(data) {
            @Override
            protected void beforeChanged(PropertyChangedArgs args) {
                fire(p -> p.beforePropertyChanged(args));
            }

            @Override
            protected void changed(PropertyChangedArgs args) {
                fire(p -> p.propertyChanged(args));
            }
        };
        JSONObject specs = meta.getJSONObject("controls");
        if (specs != null) {
            addControls(specs, null);
        }
        JSONArray names = meta.getJSONArray("plugins");
        for (int i = 0; names != null && i < names.size(); i++) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(names.getString(i)).newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + names.getString(i), e);
            }
        }
    }

    /** The type of the model: the form's own fields, else the entity it edits, else none. */
    protected DynamicObjectType modelType() {
        if (meta.containsKey("fields")) {
            return EntityMetadataCache.getDataEntityType(parameter.getFormId());
        }
        return meta.containsKey("entity") ? EntityMetadataCache.getDataEntityType(meta.getString("entity"))
            : new DynamicObjectType(parameter.getFormId());
    }

    private void addControls(JSONObject specs, List<Control> into) {
        for (Map.Entry<String, Object> spec : specs.entrySet()) {
            JSONObject detail = spec.getValue() instanceof JSONObject ? (JSONObject) spec.getValue() : null;
            Control control = newControl(detail != null ? detail.getString("type") : String.valueOf(spec.getValue()));
            control.bind(spec.getKey(), this);
            controls.put(spec.getKey(), control);
            if (into != null) {
                into.add(control);
            }
            if (detail != null && detail.containsKey("items") && control instanceof Container) {
                addControls(detail.getJSONObject("items"), ((Container) control).getItems());
            }
        }
    }

    private static Control newControl(String type) {
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(type.contains(".") ? type : pkg + type).newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("unknown control type " + type);
    }

    /** Runs the opening events in the platform's order; false when a plug-in cancels the opening. */
    public boolean open() {
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(this, parameter);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            record("open cancelled" + (pre.getCancelMessage() == null ? "" : ": " + pre.getCancelMessage()));
            closed = true;
            return false;
        }
        EventObject e = new EventObject(this);
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(e));
        if (!loaded) {
            fire(p -> p.afterCreateNewData(new EventObject(model)));
        }
        beforeBindData();
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
        return true;
    }

    /** Between creating the data and binding it: filter panels bound to a filter form are set up (a report or list view sets up its own). */
    protected void beforeBindData() {
        for (Control control : controls.values()) {
            if (control instanceof FilterContainer && ((FilterContainer) control).getBillFormId() != null) {
                FilterPanel panel = new FilterPanel(Metadata.json(((FilterContainer) control).getBillFormId()));
                ((FilterContainer) control).init(new FilterContainerInitEvent(panel.common, panel.scheme, panel.fast));
                panel.describe().forEach(this::record);
            }
        }
    }

    /** Calls an event on every plug-in, in order. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    /** Records a line of what the view did. */
    public void record(String line) {
        log.add(line);
        synchronized (JOURNAL) {
            JOURNAL.add("[" + parameter.getFormId() + "] " + line);
        }
    }

    public List<String> log() {
        return log;
    }

    /** The lines all views recorded since the last call. */
    public static List<String> drainJournal() {
        synchronized (JOURNAL) {
            List<String> lines = new ArrayList<>(JOURNAL);
            JOURNAL.clear();
            return lines;
        }
    }

    public List<AbstractFormPlugin> plugins() {
        return plugins;
    }

    public Map<String, Control> controls() {
        return controls;
    }

    public JSONObject meta() {
        return meta;
    }

    /** The form last shown by this view (opened by the runner's follow), or null. */
    public FormShowParameter lastShown() {
        return shown;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    /** The user clicks a toolbar item. */
    public void itemClick(String itemKey) {
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.itemClick(new ItemClickEvent(this, itemKey));
        }
    }

    /** The user answers the open confirm. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirm;
        if (listener == null) {
            throw new IllegalStateException("no confirm is open");
        }
        confirm = null;
        ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
    }

    /** A custom control sends an event. */
    public void customEvent(String eventName, String eventArgs) {
        fire(p -> p.customEvent(new CustomEventArgs(this, eventName, eventArgs)));
    }

    /** The primary keys an operation acts on: the record the form shows, if stored. */
    protected List<Object> operationPkIds() {
        Object pk = model.getDataEntity(true).getPkValue();
        return pk == null || Long.valueOf(0L).equals(pk) ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(pk));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public String getEntityId() {
        return meta.containsKey("entity") ? meta.getString("entity") : parameter.getFormId();
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        // Only recorded: no control changes state here, whereas the platform hides or shows the
        // controls with these keys.
        record("setVisible " + visible + " " + Arrays.toString(keys));
    }

    @Override
    public void showForm(FormShowParameter p) {
        // Only remembers and records the parameter: no view is built, no plug-in of the shown form
        // runs, and nothing opens, unlike the platform, which opens the form.
        shown = p;
        Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
        record("showForm " + p.getFormId() + (pk == null ? "" : " pk=" + pk) + " " + p.getOpenStyle()
            + (p.getCaption() == null ? "" : " caption=" + p.getCaption()) + " params=" + JSON.toJSONString(p.getCustomParams()));
    }

    @Override
    public void showTipNotification(String message) {
        record("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        record("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("success: " + message);
    }

    @Override
    public void showMessage(String message) {
        record("message: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        // Only stores the listener and records the message; the callback runs when answerConfirm
        // is called, where the platform waits for the user's click in the message box.
        confirm = listener;
        record("confirm: " + message + " [" + options + "]");
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        record("returnDataToParent " + JSON.toJSONString(data));
    }

    /** Closes the form; the parent plug-in named by the close callback gets the returned data. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        record("close");
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null && callBack.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    /** Runs an operation: beforeDoOperation, then afterDoOperation with a successful result. */
    @Override
    public void invokeOperation(String operateKey) {
        record("operation " + operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(this);
        // The cancel flag of the before event is not checked, so afterDoOperation always follows
        // with a successful result; the platform stops an operation that a plug-in cancels.
        fire(p -> p.beforeDoOperation(before));
        // No operation is executed and nothing is saved or validated here; the result only carries
        // the shown record's pk, or is empty when that pk is null or 0.
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(this, operateKey, new OperationResult(operationPkIds()));
        fire(p -> p.afterDoOperation(after));
    }

    @Override
    public void openUrl(String url) {
        // Only recorded; no page is opened, unlike the platform, which opens the URL in the
        // browser.
        record("openUrl " + url);
    }

    @Override
    public void refresh() {
        // Only recorded; the fields are not reloaded, as they are on the platform.
        record("refresh");
    }

    @Override
    public void sendFormAction(IFormView view) {
        record("sendFormAction " + (view == null ? null : view.getPageId()));
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        record("updateControlMetadata " + key + " " + JSON.toJSONString(metadata));
    }

    @Override
    public void updateView(String key) {
        record("updateView " + key);
    }
}
