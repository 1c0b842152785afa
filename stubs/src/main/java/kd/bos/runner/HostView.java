// Stand-in for the host platform's form view (kd.bos): holds the show parameter, model, page cache, plug-ins and controls, and records everything it is asked to do.
package kd.bos.runner;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;

public class HostView implements IListView {

    private final FormShowParameter parameter;
    private final PageCache pageCache;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    /** Control key to the simple class name of the control, from the runner's input. */
    private final Map<String, String> controlTypes;
    private IDataModel model;
    private HostView parentView;
    private Object returnData;
    private boolean closed;
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public HostView(FormShowParameter parameter, Map<String, String> controlTypes) {
        this.parameter = parameter;
        this.controlTypes = controlTypes;
        if (parameter.getPageId() == null) {
            parameter.setPageId("page-" + parameter.getFormId());
        }
        this.pageCache = new PageCache(parameter.getPageId());
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    /** The controls made so far. */
    public List<Control> getControls() {
        return new ArrayList<>(controls.values());
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public void addPlugin(IFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public boolean isClosed() {
        return closed;
    }

    /** The list rows the user has ticked (from the runner's input). */
    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** Container key to the keys of the controls laid out in it. */
    private final Map<String, List<String>> layout = new LinkedHashMap<>();

    public Map<String, List<String>> getLayout() {
        return layout;
    }

    public List<Control> getItems(String containerKey) {
        List<Control> items = new ArrayList<>();
        for (String key : layout.getOrDefault(containerKey, new ArrayList<>())) {
            items.add(getControl(key));
        }
        return items;
    }
    private int focusRow;

    /** The list row the user is on (index into the selected rows). */
    public void setFocusRow(int focusRow) {
        this.focusRow = focusRow;
    }

    @Override
    public kd.bos.entity.datamodel.ListSelectedRow getCurrentSelectedRowInfo() {
        return focusRow < selectedRows.size() ? selectedRows.get(focusRow) : null;
    }

    @Override
    public String getBillFormId() {
        String billFormId = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : null;
        return billFormId == null ? parameter.getFormId() : billFormId;
    }

    @Override
    public void clearSelection() {
        selectedRows.clear();
        out("clearSelection");
    }

    @Override
    public void refresh() {
        out("refresh");
    }

    protected void out(String text) {
        Out.line("view: " + text);
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return parameter.getFormId();
    }

    @Override
    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    /** Made on first use, of the class the input names for the key (plain Control otherwise). */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = newControl(controlTypes.getOrDefault(key, "Control"));
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.container.",
            "kd.bos.form.chart.", "kd.bos.form.cardentry.", "kd.bos.list.", "kd.bos.report.", "kd.bos.filter.", ""};

    private static Control newControl(String type) {
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // look in the next package
            }
        }
        throw new IllegalArgumentException("unknown control type " + type);
    }

    @Override
    public IFormView getParentView() {
        if (parentView == null) {
            FormShowParameter p = new FormShowParameter();
            p.setFormId(parameter.getParentFormId() == null ? "parent" : parameter.getParentFormId());
            p.setPageId(parameter.getParentPageId() == null ? "page-parent" : parameter.getParentPageId());
            parentView = new HostView(p, controlTypes) {
                @Override
                protected void out(String text) {
                    Out.line("parent view: " + text);
                }
            };
            parentView.setModel(new HostModel(parentView, p.getFormId(), new LinkedHashMap<>(), new LinkedHashMap<>()));
        }
        return parentView;
    }

    @Override
    public IFormView getView(String pageId) {
        if (pageId != null && pageId.equals(getPageId())) {
            return this;
        }
        IFormView parent = getParentView();
        return pageId != null && pageId.equals(parent.getPageId()) ? parent : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == kd.bos.form.plugin.FormViewPluginProxy.class) {
            return (T) new kd.bos.form.plugin.FormViewPluginProxy(plugins);
        }
        if (type == kd.bos.form.IClientViewProxy.class) {
            kd.bos.form.IClientViewProxy proxy = (key, methodName, args) -> getControl(key).invoke(methodName, args);
            return (T) proxy;
        }
        return null;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            getControl(key).setVisible(Boolean.TRUE.equals(visible));
        }
        out("setVisible " + visible + " " + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            getControl(key).setEnable(Boolean.TRUE.equals(enable));
        }
        out("setEnable " + enable + " " + String.join(",", keys));
    }

    /**
     * Only prints the call and does not change any control, unlike the platform, where this locks
     * or unlocks those fields on that one entry row.
     */
    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        out("setEnable " + enable + " row " + row + " " + String.join(",", keys));
    }

    @Override
    public void showTipNotification(String message) {
        out("tip " + message);
    }

    /**
     * The delay is ignored in this stub; the platform hides the tip after that many milliseconds.
     */
    @Override
    public void showTipNotification(String message, Integer delay) {
        out("tip " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        out("error " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        out("success " + message);
    }

    /**
     * The delay is ignored here as well; the platform uses it to time how long the success notice
     * stays up.
     */
    @Override
    public void showSuccessNotification(String message, Integer delay) {
        out("success " + message);
    }

    @Override
    public void showMessage(String message) {
        out("message " + message);
    }

    @Override
    public void showErrMessage(String message, String title) {
        out("error message " + title + ": " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, type, listener);
    }

    /**
     * This stub only prints the callback id, options and text: no box is shown and the listener
     * never gets an answer, whereas the platform shows a confirm box and calls the plug-in's
     * confirmCallBack once the user answers.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        out("confirm " + (listener == null ? null : listener.getCallBackId()) + " " + options + " " + message
                + (detail == null || detail.isEmpty() ? "" : " | " + detail));
    }

    /**
     * The button captions are ignored in this stub; the platform shows them in place of the
     * default button texts.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, Map<Integer, String> buttons) {
        showConfirm(message, null, options, type, listener);
    }

    @Override
    public void showForm(FormShowParameter child) {
        shownForms.add(child);
        out("showForm " + child);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** beforeDoOperation (cancel honoured), the host's default work for the key, then afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey);
        operate.setOption(option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        before.setListSelectedData(selectedRows.getBillListSelectedRowCollection());
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.beforeDoOperation(before);
        }
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            out("operation " + operateKey + " cancelled");
            return result;
        }
        // a list operation works on the rows the plug-ins left selected
        operationRows = before.getListSelectedData();
        doOperation(operateKey, result);
        out("operation " + operateKey + " " + result);
        listTargets(result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.afterDoOperation(after);
        }
        if (!result.getAllErrorOrValidateInfo().isEmpty() && result.isShowMessage()) {
            // the host then shows the operation's outcome: how many rows succeeded and the errors
            out("operation " + operateKey + " message " + result.getSuccessPkIds().size() + " succeeded, " + result.getAllErrorOrValidateInfo().size() + " failed");
        }
        return result;
    }

    /** A list's operation hands on the bill number of each row it was done on. */
    private void listTargets(OperationResult result) {
        if (!(parameter instanceof ListShowParameter)) {
            return;
        }
        for (Object pk : result.getSuccessPkIds()) {
            DynamicObject bill = Store.get().find(getBillFormId(), pk);
            result.getBillNos().putIfAbsent(String.valueOf(pk), bill == null ? null : bill.getString("billno"));
        }
    }

    private List<kd.bos.entity.datamodel.ListSelectedRow> operationRows;

    protected void doOperation(String operateKey, OperationResult result) {
        if (parameter instanceof ListShowParameter) {
            // a list's operation works on the stored rows the user has selected
            List<DynamicObject> rows = new ArrayList<>();
            for (kd.bos.entity.datamodel.ListSelectedRow row : operationRows == null ? selectedRows : operationRows) {
                DynamicObject stored = Store.get().find(getBillFormId(), row.getPrimaryKeyValue());
                if (stored != null) {
                    rows.add(stored);
                }
            }
            Operations.run(operateKey, getBillFormId(), rows.toArray(new DynamicObject[0]), result);
            if (result.getSuccessPkIds().isEmpty()) {
                // an operation without default work succeeds on each row it ran on
                for (DynamicObject row : rows) {
                    result.getSuccessPkIds().add(row.getPkValue());
                }
            }
            return;
        }
        for (Map<String, Object> op : Store.get().typeOf(parameter.getFormId()).getOperations()) {
            if (operateKey.equals(op.get("key")) && op.get("entry") != null) {
                // an entry row operation deletes the entry's current row
                String entry = (String) op.get("entry");
                int row = model.getEntryCurrentRowIndex(entry);
                model.deleteEntryRow(entry, row);
                if (controls.get(entry) instanceof kd.bos.form.control.EntryGrid) {
                    ((kd.bos.form.control.EntryGrid) controls.get(entry)).rowDeleted(row);
                }
                return;
            }
        }
        if ("close".equals(operateKey)) {
            // the close operation closes the page
            close();
            return;
        }
        DynamicObject data = model == null ? null : model.getDataEntity(true);
        if (data == null) {
            return;
        }
        String entity = parameter.getFormId();
        Operations.run(operateKey, entity, new DynamicObject[]{data}, result);
        model.setDataChanged(false);
        if ("save".equals(operateKey) && result.isSuccess() && parameter.getStatus() == kd.bos.bill.OperationStatus.ADDNEW) {
            // a new bill once saved is an opened one: the page turns to EDIT status
            parameter.setStatus(kd.bos.bill.OperationStatus.EDIT);
        }
    }

    @Override
    public void updateView() {
        out("updateView");
    }

    @Override
    public void updateView(String key) {
        out("updateView " + key);
    }

    @Override
    public void updateView(String key, int row) {
        out("updateView " + key + " row " + row);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        out("updateControlMetadata " + key + " " + metadata);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        out("returnDataToParent " + Store.print(data));
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void close() {
        closed = true;
        out("close");
        // a page shown with a close callback: the host hands the close and the returned data to the opener's plug-in
        kd.bos.form.CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null && parentView != null) {
            Out.line("parent closedCallBack " + callBack.getActionId());
            kd.bos.form.events.ClosedCallBackEvent event = new kd.bos.form.events.ClosedCallBackEvent(parentView, callBack.getActionId(), returnData);
            parentView.fire("closedCallBack", p -> {
                if (p.getClass().getName().equals(callBack.getControllerClassName())) {
                    p.closedCallBack(event);
                }
            });
        }
    }

    /**
     * Only prints the URL; the platform makes the browser download the file.
     */
    @Override
    public void download(String url) {
        out("download " + url);
    }

    @Override
    public void showLoading(LocaleString text) {
        out("showLoading " + text);
    }

    @Override
    public void hideLoading() {
        out("hideLoading");
    }

    /**
     * Only prints the other view's page id; the platform sends that view's pending client actions
     * along with this response.
     */
    @Override
    public void sendFormAction(IFormView view) {
        out("sendFormAction " + view.getPageId());
    }

    /**
     * The body is empty in this stub; the platform keeps the show parameter in the page cache, so
     * changes made to it after the page opens last into later requests.
     */
    @Override
    public void cacheFormShowParameter() {
    }

    public void fire(String event, java.util.function.Consumer<IFormPlugin> call) {
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            call.accept(plugin);
        }
    }

    public EventObject event() {
        return new EventObject(this);
    }
}
