/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/** An open form: its parameter, model, controls, page cache, and what it shows. */
public interface IFormView {

    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    IDataModel getModel();

    IFormView getParentView();

    String getEntityId();

    String getPageId();

    void setVisible(Boolean visible, String... keys);

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void returnDataToParent(Object data);

    void close();

    void invokeOperation(String operateKey);

    void openUrl(String url);

    void refresh();

    void sendFormAction(IFormView view);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void updateView(String key);
}
