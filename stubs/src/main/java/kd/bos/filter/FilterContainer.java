/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

/** A filter panel: set up through its init listeners, searched through its search listeners. */
public class FilterContainer extends Control {
    private final List<Control> items = new ArrayList<>();
    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();
    private final List<AfterSearchClickListener> searchListeners = new ArrayList<>();
    private String billFormId;

    /** The panel holds its common filter view and its scheme filter view. */
    @Override
    public void bind(String key, FormView view) {
        super.bind(key, view);
        Control common = new Control();
        common.bind(key + "_common", view);
        SchemeFilterView scheme = new SchemeFilterView();
        scheme.bind(key + "_scheme", view);
        items.add(common);
        items.add(scheme);
    }

    public List<Control> getItems() {
        return items;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setNeedShareScheme(boolean needShareScheme) {
    }

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    public void addAfterSearchClickListener(AfterSearchClickListener listener) {
        searchListeners.add(listener);
    }

    /** The panel is set up: its init listeners may change the columns. */
    public void init(FilterContainerInitEvent evt) {
        for (FilterContainerInitListener listener : new ArrayList<>(initListeners)) {
            listener.filterContainerInit(evt);
        }
    }

    /** The user searches with these filters (by field) and fast filters. */
    public void search(Map<String, QFilter> filters, List<QFilter> fastQFilters) {
        SearchClickEvent evt = new SearchClickEvent(this, filters, fastQFilters);
        for (AfterSearchClickListener listener : new ArrayList<>(searchListeners)) {
            listener.click(evt);
        }
    }
}
