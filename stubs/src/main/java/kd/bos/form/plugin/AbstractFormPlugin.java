/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.mvc.form.FormView;

/** Base of form plug-ins: access to the view, and the form events (empty unless overridden). */
public abstract class AbstractFormPlugin implements ItemClickListener, ClickListener {

    private IFormView view;

    /** Called by the view that instantiates the plug-in. */
    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    /** Listens to the item clicks of the toolbars named. */
    public void addItemClickListeners(String... keys) {
        ((FormView) view).addItemClickListener(this);
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    public void initialize() {
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    @Override
    public void click(EventObject evt) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    public void closedCallBack(ClosedCallBackEvent e) {
    }

    public void confirmCallBack(MessageBoxClosedEvent e) {
    }

    public void beforePropertyChanged(PropertyChangedArgs e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void onGetControl(OnGetControlArgs e) {
    }

    public void customEvent(CustomEventArgs e) {
    }
}
