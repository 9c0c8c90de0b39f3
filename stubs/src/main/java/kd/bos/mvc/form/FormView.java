// Stand-in for the platform: a form's view; it records what it shows so the host can print it.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import host.FormHost;
import host.Settings;
import host.Store;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.container.FormRoot;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class FormView implements IFormView {

    /** A confirm the view shows, waiting for its answer. */
    public static class Confirm {
        public final String message;
        public final MessageBoxOptions options;
        public final ConfirmCallBackListener listener;

        Confirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
            this.message = message;
            this.options = options;
            this.listener = listener;
        }
    }

    protected final FormHost host;
    protected final FormShowParameter parameter;
    protected final JSONObject meta;
    protected final FormView parent;
    protected IDataModel model;
    private final IPageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final java.util.Set<String> customControls = new java.util.HashSet<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();

    private final List<String> messages = new ArrayList<>();
    private final List<FormShowParameter> opened = new ArrayList<>();
    private final List<String> downloads = new ArrayList<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();
    private Confirm confirm;
    private Object returnData;
    private boolean closed;

    public FormView(FormHost host, FormShowParameter parameter, JSONObject meta, FormView parent) {
        this.host = host;
        this.parameter = parameter;
        this.meta = meta == null ? new JSONObject() : meta;
        this.parent = parent;
        this.model = new FormDataModel(this, entityOf(parameter, this.meta));
    }

    private static String entityOf(FormShowParameter p, JSONObject meta) {
        String entity = meta.getString("entity");
        return entity != null ? entity : p.getFormId();
    }

    public JSONObject getMeta() {
        return meta;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public FormHost getHost() {
        return host;
    }

    public String getPageId() {
        return parameter.getPageId();
    }

    public String getEntityId() {
        return ((FormDataModel) model).getEntity();
    }

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    /** The control of that key, of the stand-in class the form metadata names (a plain Control otherwise). */
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            JSONObject declared = meta.getJSONObject("controls");
            String kind = declared == null ? null : declared.getString(key);
            c = FormHost.newControl(kind);
            c.setKey(key);
            c.setView(this);
            if (customControls.contains(key)) {
                OnGetControlArgs args = new OnGetControlArgs(this, key, c);
                for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
                    p.onGetControl(args);
                }
                c = args.getControl();
            }
            controls.put(key, c);
        }
        return (T) c;
    }

    public void addCustomControls(String... keys) {
        customControls.addAll(Arrays.asList(keys));
    }

    /** The root holding the controls made so far. */
    public Control getRootControl() {
        FormRoot root = new FormRoot();
        root.getItems().addAll(controls.values());
        return root;
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    public IFormView getParentView() {
        return parent;
    }

    public IFormView getMainView() {
        return null;
    }

    public IFormView getViewNoPlugin(String pageId) {
        return host.viewOf(pageId);
    }

    public IFormView getView(String pageId) {
        return host.viewOf(pageId);
    }

    public void showForm(FormShowParameter p) {
        opened.add(p);
        host.show(p, this);
    }

    public void close() {
        host.close(this);
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    public Object getReturnData() {
        return returnData;
    }

    public void showMessage(String message) {
        messages.add("message: " + message);
    }

    public void showMessage(String message, String detail, MessageTypes type) {
        messages.add("message: " + message + (detail == null || detail.isEmpty() ? "" : " | " + detail));
    }

    public void showTipNotification(String message) {
        messages.add("tip: " + message);
    }

    public void showTipNotification(String message, int delay) {
        // The delay is ignored here and the tip is only recorded; the platform keeps the tip on
        // screen for that delay.
        showTipNotification(message);
    }

    public void showErrorNotification(String message) {
        messages.add("error: " + message);
    }

    public void showSuccessNotification(String message) {
        messages.add("success: " + message);
    }

    public void showSuccessNotification(String message, int delay) {
        // The delay is ignored here and the notification is only recorded; the platform keeps it
        // on screen for that delay.
        showSuccessNotification(message);
    }

    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, options, null);
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirm = new Confirm(message, options, listener);
        messages.add("confirm: " + message + (listener == null ? "" : " [" + listener.getCallBackId() + "]"));
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    /** The confirm waiting for an answer; taking it clears it. */
    public Confirm takeConfirm() {
        Confirm c = confirm;
        confirm = null;
        return c;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<FormShowParameter> getOpened() {
        return opened;
    }

    public List<String> getDownloads() {
        return downloads;
    }

    public void setVisible(Boolean value, String... keys) {
        for (String k : keys) {
            visible.put(k, value);
        }
    }

    public void setEnable(Boolean value, String... keys) {
        for (String k : keys) {
            enabled.put(k, value);
        }
    }

    /** An entry column's state on one row, or on all rows (-1). */
    public void setEnable(Boolean value, int row, String... keys) {
        for (String k : keys) {
            enabled.put(row < 0 ? k : k + "#" + row, value);
        }
    }

    /** Control metadata the plug-in sends (colours, ...), kept by control key. */
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.put(key, metadata);
    }

    public Map<String, Map<String, Object>> getControlMetadata() {
        return controlMetadata;
    }

    public Map<String, Boolean> getVisible() {
        return visible;
    }

    public Map<String, Boolean> getEnabled() {
        return enabled;
    }

    /** After the open events, for views that set up more (filter containers); nothing here. */
    public void opened() {
    }

    /**
     * Does nothing in this stub; on the platform, updateView sends the model's current values to
     * the client so the controls show them.
     */
    public void updateView() {
    }

    /**
     * Does nothing in this stub; on the platform, this refreshes on the client only the control of
     * that key from the model.
     */
    public void updateView(String key) {
    }

    public void sendFormAction(IFormView view) {
    }

    public void openUrl(String url) {
        downloads.add(url);
    }

    public void download(String url) {
        downloads.add(url);
    }

    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** Fires beforeDoOperation, does the operation unless cancelled, then fires afterDoOperation. */
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        JSONObject ops = meta.getJSONObject("operations");
        String type = ops != null && ops.containsKey(operateKey) ? ops.getString(operateKey) : operateKey;
        FormOperate operate = "delete".equals(type) ? new kd.bos.entity.operate.Delete(operateKey, this)
                : new FormOperate(operateKey, type, this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeDoOperation(before);
        }
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        doOperation(type, result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.afterDoOperation(after);
        }
        if (result.isShowMessage() && result.getMessage() != null) {
            messages.add((result.isSuccess() ? "success: " : "error: ") + result.getMessage());
        }
        return result;
    }

    /** The work of the operation types the host knows; others do nothing. */
    protected void doOperation(String type, OperationResult result) {
        DynamicObject data = model.getDataEntity();
        if (type.startsWith("newentry ")) {
            model.createNewEntryRow(type.substring(9));
            return;
        }
        if (type.startsWith("appendentry ")) {
            // a child row of the grid's selected row
            int[] parent = ((kd.bos.form.control.EntryGrid) getControl(type.substring(12))).getSelectRows();
            model.appendEntryRow(type.substring(12), parent.length == 0 ? -1 : parent[0]);
            return;
        }
        if (type.startsWith("deleteentry ")) {
            String entry = type.substring(12);
            model.deleteEntryRows(entry, ((kd.bos.form.control.EntryGrid) getControl(entry)).getSelectRows());
            return;
        }
        if (type.startsWith("set ")) {
            // an operation setting a field of the record and saving it (enable, disable, ...)
            String[] w = type.split(" ", 3);
            model.setValue(w[1], w[2]);
            doOperation("save", result);
            result.setMessage("操作成功");
            return;
        }
        switch (type) {
            case "save":
                if ("parameter".equals(meta.getString("kind"))) {
                    // a parameter form stores its fields' values as the parameters
                    for (String field : data.getDataEntityType().fields().keySet()) {
                        Object v = data.get(field);
                        Settings.set(field, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                    }
                    model.setDataChanged(false);
                    result.setMessage("保存成功");
                    break;
                }
                Store.save(data);
                result.getSuccessPkIds().add(data.getPkValue());
                parameter.setStatus(OperationStatus.EDIT);
                model.setDataChanged(false);
                result.setMessage("保存成功");
                break;
            case "delete":
                Store.delete(getEntityId(), new QFilter("id", "=", data.getPkValue()));
                result.getSuccessPkIds().add(data.getPkValue());
                result.setMessage("删除成功");
                break;
            case "close":
                close();
                break;
            default:
                break;
        }
    }

    /** What the view shows, as lines. */
    public List<String> describe() {
        List<String> out = new ArrayList<>();
        out.add("== " + parameter.getFormId() + (parameter.getCaption() == null ? "" : " \"" + parameter.getCaption() + "\"")
                + " status=" + parameter.getStatus() + (parameter.isShowTitle() ? "" : " (no title)"));
        for (Map.Entry<String, Object> e : model.getDataEntity().getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof List) {
                boolean paged = model.getDataEntity().getDataEntityState().has(e.getKey());
                out.add("  " + e.getKey() + ": " + ((List<?>) v).size() + " rows"
                        + (paged ? ", row count " + model.getDataEntity().getDataEntityState().getEntryState(e.getKey())[0] : ""));
                int i = 0;
                for (Object row : (List<?>) v) {
                    out.add("    [" + i++ + "] " + ((DynamicObject) row).getValues());
                }
            } else {
                out.add("  " + e.getKey() + " = " + (v instanceof DynamicObject ? "#" + ((DynamicObject) v).getPkValue() : v));
            }
        }
        for (Map.Entry<String, Control> c : controls.entrySet()) {
            String d = c.getValue().describe();
            if (d != null) {
                out.add("  [" + c.getKey() + "] " + d);
            }
        }
        if (!visible.isEmpty()) {
            out.add("  visible " + visible);
        }
        if (!enabled.isEmpty()) {
            out.add("  enabled " + enabled);
        }
        if (!controlMetadata.isEmpty()) {
            out.add("  metadata " + controlMetadata);
        }
        for (String m : messages) {
            out.add("  " + m);
        }
        for (FormShowParameter p : opened) {
            out.add("  opened " + p.getFormId() + " " + p.getOpenStyle().getShowType() + " " + p.getCustomParams()
                    + (p.getCaption() == null ? "" : " \"" + p.getCaption() + "\"")
                    + (p instanceof BillShowParameter && ((BillShowParameter) p).getPkId() != null ? " pk=" + ((BillShowParameter) p).getPkId() : "")
                    + (p instanceof ListShowParameter ? " list of " + ((ListShowParameter) p).getBillFormId()
                        + " " + ((ListShowParameter) p).getListFilterParameter().getQFilters() : "")
                    + (p.getOpenStyle().getInlineStyleCss() == null ? "" : " " + p.getOpenStyle().getInlineStyleCss()));
        }
        for (int i = 0; i < downloads.size(); i++) {
            out.add("  download " + (i + 1) + ": " + downloads.get(i));
        }
        if (!pageCache.getAll().isEmpty()) {
            out.add("  page cache " + pageCache.getAll().keySet());
        }
        return out;
    }

    @Override
    public String toString() {
        return parameter.getFormId() + Arrays.toString(new Object[]{parameter.getPageId()});
    }
}
