// Stand-in host: the program's start. It opens forms by id, drives their plug-ins as the platform would and prints what they show.
package host;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.eye.api.armor.FlowRuleStore;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Label;
import kd.bos.message.api.IMsgEventListener;
import kd.bos.orm.query.QFilter;
import kd.bos.mvc.report.ReportView;

public class FormHost {

    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.container.",
        "kd.bos.list.", "kd.bos.report.", "kd.bos.ext.form.control.", "kd.bos.form.chart.", "kd.bos.form.cardentry."};

    private static FormHost current;

    private final PrintStream out;

    private final List<FormView> stack = new ArrayList<>();

    private final Map<String, FormView> views = new LinkedHashMap<>();

    private final AtomicInteger pages = new AtomicInteger();

    private boolean copying;

    /** A host printing to out (null prints nothing); it becomes the current one. */
    public FormHost(PrintStream out) {
        this.out = out;
        current = this;
        if (Settings.get(ResourceCloud.URL_SETTING) == null) {
            Settings.set(ResourceCloud.URL_SETTING, Gateway.url() + "/");
        }
    }

    public static FormHost current() {
        if (current == null) {
            current = new FormHost(System.out);
        }
        return current;
    }

    public static void main(String[] args) throws Exception {
        InputStream in = args.length > 0 ? new FileInputStream(args[0]) : System.in;
        new FormHost(System.out).run(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    private void print(String line) {
        if (out != null) {
            out.println(line);
        }
    }

    /** The control of the stand-in class named (a simple or full class name); a plain Control for none. */
    public static Control newControl(String kind) {
        if (kind == null) {
            return new Control();
        }
        List<String> names = new ArrayList<>();
        if (kind.contains(".")) {
            names.add(kind);
        } else {
            for (String p : CONTROL_PACKAGES) {
                names.add(p + kind);
            }
        }
        for (String name : names) {
            try {
                return (Control) Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                continue;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot make control " + name, e);
            }
        }
        throw new IllegalArgumentException("unknown control class " + kind);
    }

    public FormView top() {
        if (stack.isEmpty()) {
            throw new IllegalStateException("no form is open");
        }
        return stack.get(stack.size() - 1);
    }

    public FormView viewOf(String pageId) {
        return views.get(pageId);
    }

    /** Opens a form as the top view with those custom params; pk opens a stored record. */
    public FormView open(String formId, Map<String, Object> params) {
        JSONObject meta = Meta.form(formId);
        FormShowParameter p;
        if (meta != null && "list".equals(meta.getString("kind"))) {
            ListShowParameter lp = new ListShowParameter();
            lp.setBillFormId(meta.getString("billFormId"));
            p = lp;
        } else {
            BillShowParameter bp = new BaseShowParameter();
            bp.setPkId(params.get("pk"));
            p = bp;
        }
        p.setFormId(formId);
        p.setCustomParams(new LinkedHashMap<>(params));
        return show(p, null);
    }

    /** Opens the form a parameter names, as the platform does for showForm; its plug-ins get their open events. */
    public FormView show(FormShowParameter p, FormView opener) {
        String formId = p.getFormId();
        if (p instanceof ListShowParameter && (formId == null || "bos_list".equalsIgnoreCase(formId))) {
            formId = ((ListShowParameter) p).getBillFormId() + "_list";
        }
        if (p.getFormId() == null) {
            p.setFormId(formId);
        }
        JSONObject meta = Meta.form(formId);
        if (p.getPageId() == null) {
            p.setPageId("page" + pages.incrementAndGet());
        }
        p.setParentPageId(opener == null ? null : opener.getPageId());
        if (p.getParentFormId() == null) {
            // a form the shell opens has the shell's home page ("host") for its parent
            p.setParentFormId(opener == null ? "host" : opener.getFormShowParameter().getFormId());
        }
        String kind = meta == null ? "form" : meta.getString("kind");
        FormView view;
        if ((meta == null || "list".equals(kind)) && p instanceof ListShowParameter) {
            view = new ListView(this, (ListShowParameter) p, meta, opener);
        } else if ("report".equals(kind)) {
            view = new ReportView(this, p, meta, opener);
        } else {
            view = new FormView(this, p, meta, opener);
        }
        List<Object> plugins = new ArrayList<>(meta == null || meta.getJSONArray("plugins") == null ? new JSONArray() : meta.getJSONArray("plugins"));
        plugins.addAll(p.getCustPlugins());
        for (Object name : plugins) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name.toString()).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.getPlugins().add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot load plug-in " + name, e);
            }
        }
        Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
        DynamicObject loaded = pk == null ? null : Store.byId(view.getEntityId(), pk);
        if (pk != null && loaded == null) {
            throw new IllegalArgumentException("no " + view.getEntityId() + " record " + pk);
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(view, p);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.preOpenForm(pre);
        }
        if (pre.isCancel()) {
            return null;
        }
        views.put(p.getPageId(), view);
        stack.add(view);
        EventObject e = new EventObject(view);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.initialize();
        }
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.registerListener(e);
        }
        boolean copied = loaded != null && copying;
        if (copied) {
            copying = false;
            ((FormDataModel) view.getModel()).setData(copyOf(loaded));
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.afterCopyData(e);
            }
        } else if (loaded != null) {
            ((FormDataModel) view.getModel()).setData(loaded);
            if (p.getStatus() == OperationStatus.ADDNEW) {
                p.setStatus(OperationStatus.EDIT);
            }
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.afterLoadData(e);
            }
        } else {
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.afterCreateNewData(e);
            }
        }
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.beforeBindData(e);
        }
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.afterBindData(e);
        }
        if (!copied) {
            // What the plug-ins set while the form opens is no change of the user's.
            view.getModel().setDataChanged(false);
        }
        view.opened();
        return view;
    }

    /** Opens a bill form with a copy of a stored record (as new: no ids), firing afterCopyData. */
    public FormView copy(String formId, Object id) {
        BillShowParameter p = new BaseShowParameter();
        p.setFormId(formId);
        p.setPkId(id);
        copying = true;
        try {
            return show(p, null);
        } finally {
            copying = false;
        }
    }

    private static DynamicObject copyOf(DynamicObject o) {
        DynamicObject copy = o.copy();
        copy.set("id", 0L);
        for (Object v : copy.getValues().values()) {
            if (v instanceof java.util.Collection) {
                for (Object row : (java.util.Collection<?>) v) {
                    ((DynamicObject) row).getValues().remove("id");
                }
            }
        }
        return copy;
    }

    /** Closes a view: beforeClosed, then the opener's closedCallBack gets the returned data. */
    public void close(FormView view) {
        if (view.isClosed()) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(view);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.beforeClosed(before);
        }
        if (before.isCancel()) {
            return;
        }
        if (before.isCheckDataChange() && view.getModel().getDataChanged()) {
            // The platform asks whether to drop the unsaved changes; the shell drops them.
            view.getMessages().add("prompt: unsaved changes dropped");
            print("prompt: unsaved changes of " + view.getFormShowParameter().getFormId() + " dropped");
        }
        view.setClosed(true);
        stack.remove(view);
        // the forms shown inside it go with it
        stack.removeIf(v -> v.getParentView() == view && v.getFormShowParameter().getOpenStyle().getShowType() == kd.bos.form.ShowType.InContainer);
        Object data = view.getReturnData();
        print("closed " + view.getFormShowParameter().getFormId() + (data == null ? "" : ", returned " + JSON.toJSONString(data)));
        CloseCallBack callBack = view.getFormShowParameter().getCloseCallBack();
        FormView opener = (FormView) view.getParentView();
        if (callBack != null && opener != null) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(view, callBack.getActionId(), data);
            for (AbstractFormPlugin plugin : pluginsFor(opener, callBack.getPlugin())) {
                plugin.closedCallBack(event);
            }
        }
    }

    /** The plug-ins a callback names: the plug-in itself, or those of a class name; all for none. */
    private static List<AbstractFormPlugin> pluginsFor(FormView view, Object target) {
        List<AbstractFormPlugin> out = new ArrayList<>();
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            if (target == null || target == plugin || plugin.getClass().getName().equals(target)) {
                out.add(plugin);
            }
        }
        if (out.isEmpty() && target instanceof AbstractFormPlugin) {
            out.add((AbstractFormPlugin) target);
        }
        return out;
    }

    /** Answers the top view's confirm. */
    public void answer(MessageBoxResult result) {
        FormView view = top();
        FormView.Confirm confirm = view.takeConfirm();
        if (confirm == null) {
            throw new IllegalStateException("no confirm is shown");
        }
        String id = confirm.listener == null ? null : confirm.listener.getCallBackId();
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(view, id, result);
        for (AbstractFormPlugin plugin : pluginsFor(view, confirm.listener == null ? null : confirm.listener.getPlugin())) {
            plugin.confirmCallBack(event);
        }
    }

    public void click(String key) {
        top().getControl(key).fireClick();
    }

    /** Clicks a toolbar item: the item listeners of the top view's controls hear it (each once). */
    public void item(String itemKey) {
        List<ItemClickListener> listeners = new ArrayList<>();
        // a list's plug-ins hear its toolbar, a bill's plug-ins its main toolbar
        for (AbstractFormPlugin plugin : top().getPlugins()) {
            if (top() instanceof ListView ? plugin instanceof AbstractListPlugin : plugin instanceof kd.bos.bill.AbstractBillPlugIn) {
                listeners.add(plugin);
            }
        }
        Control source = null;
        for (Control c : new ArrayList<>(top().getControls().values())) {
            for (ItemClickListener l : c.getItemClickListeners()) {
                source = source == null ? c : source;
                if (!listeners.contains(l)) {
                    listeners.add(l);
                }
            }
        }
        if (listeners.isEmpty()) {
            throw new IllegalStateException("no toolbar listens for item " + itemKey);
        }
        source = source == null ? top().getControl("toolbarap") : source;
        BeforeItemClickEvent before = new BeforeItemClickEvent(source, itemKey, itemKey);
        for (ItemClickListener l : listeners) {
            l.beforeItemClick(before);
        }
        if (!before.isCancel()) {
            for (ItemClickListener l : listeners) {
                l.itemClick(new ItemClickEvent(source, itemKey, itemKey));
            }
            JSONObject items = top().getMeta().getJSONObject("items");
            if (items != null && items.containsKey(itemKey)) {
                top().invokeOperation(items.getString(itemKey));
            }
        }
    }

    /** The message service hands a delivery result to the registered message listeners. */
    public void msgResult(boolean success, Long msgId, Map<String, Object> data) {
        for (IMsgEventListener l : ServiceLoader.load(IMsgEventListener.class)) {
            if (success) {
                l.subscribeSuccessMsgResult(msgId, data);
            } else {
                l.subscribeFailMsgResult(msgId, data);
            }
        }
    }

    /** Opens a list's record in its bill form, firing beforeShowBill first. */
    public FormView edit(Object id) {
        ListView list = (ListView) top();
        BillShowParameter p = new BaseShowParameter();
        p.setFormId(list.getBillFormId());
        p.setPkId(id);
        p.setStatus(OperationStatus.EDIT);
        // the list hears the bill's close under action "refresh"
        p.setCloseCallBack(new CloseCallBack(null, "refresh"));
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(list, p);
        for (AbstractFormPlugin plugin : list.getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforeShowBill(e);
            }
        }
        return e.isCancel() ? null : show(p, list);
    }

    /** The user clicks a node of the top view's tree: it takes the focus, then the click is heard. */
    public void node(String id) {
        for (Control c : new ArrayList<>(top().getControls().values())) {
            TreeNode n = c instanceof TreeView ? ((TreeView) c).find(id) : null;
            if (n != null) {
                ((TreeView) c).focusNode(n);
                ((TreeView) c).treeNodeClick(((TreeView) c).parentIdOf(n), n.getId());
                return;
            }
        }
        throw new IllegalArgumentException("no tree node " + id);
    }

    /** The user clicks an item of the top view's list box. */
    public void listbox(String id) {
        for (Control c : new ArrayList<>(top().getControls().values())) {
            if (c instanceof Listbox) {
                ((Listbox) c).click(id);
                settle();
                return;
            }
        }
        throw new IllegalStateException("no list box");
    }

    /** The user picks a record in an F7 field (no id clears it). */
    public void f7(String field, Object id) {
        f7(field, id, -1);
    }

    /**
     * The user picks a record in an F7 field, an entry field with a row. The picker lists the
     * field's entity through the filters its before-F7 listeners set, and refuses a record it does
     * not list. Returns the ids it lists (null when the metadata names no entity).
     */
    public List<Object> f7(String field, Object id, int row) {
        Control c = top().getControl(field);
        if (!(c instanceof BasedataEdit)) {
            throw new IllegalArgumentException(field + " is no F7 field");
        }
        String entity = null;
        for (Map.Entry<String, Map<String, Object>> f : Meta.fieldsOf(top().getEntityId()).entrySet()) {
            Object rowFields = f.getValue().get("fields");
            Map<?, ?> spec = f.getKey().equals(field.toLowerCase()) ? f.getValue()
                    : rowFields instanceof Map ? (Map<?, ?>) ((Map<?, ?>) rowFields).get(field.toLowerCase()) : null;
            entity = spec != null && spec.get("entity") != null ? spec.get("entity").toString() : entity;
        }
        List<Object> offered = null;
        if (entity != null) {
            List<QFilter> filters = ((BasedataEdit) c).fireBeforeF7Select(entity).getListFilterParameter().getQFilters();
            offered = new ArrayList<>();
            for (DynamicObject o : Store.find(entity, filters.toArray(new QFilter[0]))) {
                offered.add(Store.toId(o.getPkValue()));
            }
            print("picker " + entity + " lists " + offered);
            if (id != null && !filters.isEmpty() && !offered.contains(Store.toId(id))) {
                throw new IllegalArgumentException("the picker does not list " + id);
            }
        }
        if (row < 0) {
            ((BasedataEdit) c).pick(id);
        } else {
            top().getModel().setValue(field, id, row);
        }
        return offered;
    }

    private ReportView report() {
        if (!(top() instanceof ReportView)) {
            throw new IllegalStateException(top() + " is not a report");
        }
        return (ReportView) top();
    }

    /** Clicks the link of a field in a row (from 0) of the top report or list. */
    public void link(String field, int row) {
        if (top() instanceof ReportView) {
            ((ReportView) top()).getReportList().clickLink(field, row);
        } else {
            ((ListView) top()).clickLink(field, row);
        }
    }

    private static Class<?> classOf(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no class " + name, e);
        }
    }

    /** Prints the top view. */
    public String show() {
        String text = String.join("\n", top().describe());
        print(text);
        return text;
    }

    /** Runs script lines until the end; a failing line prints its error and the run goes on. */
    public void run(Reader reader) throws Exception {
        BufferedReader in = new BufferedReader(reader);
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            print("> " + line);
            try {
                command(line);
            } catch (RuntimeException e) {
                print("error: " + e);
            }
        }
    }

    /** Selects entry rows of a grid: row numbers, or ranges "from-to". */
    public void selectRows(String grid, String... rows) {
        List<Integer> picked = new ArrayList<>();
        for (String r : rows) {
            String[] range = r.split("-");
            for (int i = Integer.parseInt(range[0]); i <= Integer.parseInt(range[range.length - 1]); i++) {
                picked.add(i);
            }
        }
        ((EntryGrid) top().getControl(grid)).select(picked.stream().mapToInt(Integer::intValue).toArray());
    }

    /** Opens a form modally from the top view, as a button of it would; on close its plug-ins hear the form id as action id. */
    public FormView child(String formId, Map<String, Object> params) {
        BillShowParameter p = new BaseShowParameter();
        p.setPkId(params.get("pk"));
        p.setFormId(formId);
        p.setCustomParams(new LinkedHashMap<>(params));
        p.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        p.setCloseCallBack(new CloseCallBack(null, formId));
        top().showForm(p);
        return top();
    }

    /** Brings an open form (the last of that id) to the top, as a click into it would. */
    public FormView focus(String formId) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (formId.equals(stack.get(i).getFormShowParameter().getFormId())) {
                FormView view = stack.remove(i);
                stack.add(view);
                return view;
            }
        }
        throw new IllegalArgumentException("no open form " + formId);
    }

    /** What the last call returned. */
    private Object lastResult;

    /** "$result" stands for the last call's result ("$result.a.b" for a value in its JSON), "${key}" for a setting that is set. */
    private String substitute(String line) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\$result((?:\\.\\w+)*)|\\$\\{([^}]+)}").matcher(line);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            if (m.group(2) != null && Settings.get(m.group(2)) == null) {
                m.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(m.group()));
                continue;
            }
            Object v = m.group(2) != null ? Settings.get(m.group(2)) : lastResult;
            for (String key : m.group(1) == null || m.group(1).isEmpty() ? new String[0] : m.group(1).substring(1).split("\\.")) {
                v = (v instanceof Map ? (Map<?, ?>) v : JSON.parseObject(String.valueOf(v))).get(key);
            }
            m.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(String.valueOf(v)));
        }
        return m.appendTail(out).toString();
    }

    /** Writes the top view's n-th download (from 1) to a file: a one-time URL is used up, a temp file URL read. */
    public byte[] download(int n, String file) {
        String url = top().getDownloads().get(n - 1);
        kd.bos.attachment.DisposableUrlParam once = kd.bos.servicehelper.AttachmentServiceHelper.take(url);
        kd.bos.cache.TempFileCache.TempFile f = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache()
                .get(once != null ? once.getPath() : url);
        if (f == null) {
            throw new IllegalStateException("download " + n + " is gone: " + url);
        }
        try {
            java.nio.file.Files.write(java.nio.file.Paths.get(file), f.bytes);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        print("saved " + f.name + " to " + file + ", " + f.bytes.length + " bytes");
        return f.bytes;
    }

    /**
     * Calls a static method of the module (a full class name, or one in kd.bos.openapi.form.util[.pdf|.swagger]),
     * a method of a new instance, or of an enum constant (Class.CONSTANT.method), with the JSON arguments. A view
     * parameter gets the top view, a data model its model, a list selection the top list's selected rows; entry rows
     * are given as "entity/id/entry" (a row: "entity/id/entry/row", a record: "entity/id"). Of the methods that take
     * the arguments, one whose parameter types hold them as given goes first.
     */
    public Object call(String target, JSONArray args) {
        int dot = target.lastIndexOf('.');
        String cls = target.substring(0, dot);
        String name = target.substring(dot + 1);
        Class<?> type = classNamed(cls);
        Object constant = null;
        if (type == null && cls.contains(".")) {
            // Class.CONSTANT: the method of an enum constant
            type = classNamed(cls.substring(0, cls.lastIndexOf('.')));
            try {
                constant = type == null ? null : type.getField(cls.substring(cls.lastIndexOf('.') + 1)).get(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("no constant " + cls, e);
            }
        }
        if (type == null) {
            throw new IllegalArgumentException("unknown class " + cls);
        }
        java.lang.reflect.Method[] methods = type.getMethods();
        Arrays.sort(methods, java.util.Comparator.comparing(java.lang.reflect.Method::toGenericString));
        java.lang.reflect.Method found = null;
        Object[] foundValues = null;
        RuntimeException refused = null;
        for (java.lang.reflect.Method m : methods) {
            java.lang.reflect.Type[] ps = m.getGenericParameterTypes();
            long given = java.util.Arrays.stream(m.getParameterTypes()).filter(c -> !injected(c)).count();
            if (!m.getName().equals(name) || given != args.size() || m.getDeclaringClass() == Object.class) {
                continue;
            }
            Object[] values = new Object[ps.length];
            boolean exact = true;
            try {
                for (int i = 0, a = 0; i < ps.length; i++) {
                    Class<?> c = m.getParameterTypes()[i];
                    if (injected(c)) {
                        values[i] = c == kd.bos.entity.datamodel.ListSelectedRowCollection.class ? ((ListView) top()).getSelectedRows()
                                : kd.bos.entity.datamodel.IDataModel.class.isAssignableFrom(c) ? top().getModel() : top();
                        continue;
                    }
                    Object arg = args.get(a++);
                    if (arg instanceof String && (c == kd.bos.dataentity.entity.DynamicObjectCollection.class || c == DynamicObject.class)) {
                        arg = stored((String) arg);
                    }
                    exact &= arg == null || com.google.common.primitives.Primitives.wrap(c).isInstance(arg);
                    values[i] = com.alibaba.fastjson.util.TypeUtils.cast(arg, ps[i], com.alibaba.fastjson.parser.ParserConfig.getGlobalInstance());
                }
            } catch (RuntimeException e) {
                refused = e;
                continue;
            }
            if (found == null || exact) {
                found = m;
                foundValues = values;
            }
            if (exact) {
                break;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("no method " + name + " of " + cls + " taking " + args.size() + " arguments"
                    + (refused == null ? "" : " (" + refused.getMessage() + ")"));
        }
        try {
            boolean isStatic = java.lang.reflect.Modifier.isStatic(found.getModifiers());
            return found.invoke(isStatic ? null : constant != null ? constant : type.getDeclaredConstructor().newInstance(), foundValues);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The class of that full name, or of that name in kd.bos.openapi.form.util[.pdf|.swagger]; null for none. */
    private static Class<?> classNamed(String name) {
        for (String p : new String[]{"", "kd.bos.openapi.form.util.", "kd.bos.openapi.form.util.pdf.", "kd.bos.openapi.form.util.swagger."}) {
            try {
                return Class.forName(p + name);
            } catch (ClassNotFoundException e) {
                continue;
            }
        }
        return null;
    }

    /** A stored record ("entity/id"), its entry rows ("entity/id/entry") or one of them ("entity/id/entry/row"). */
    private static Object stored(String ref) {
        String[] w = ref.split("/");
        DynamicObject o = w.length > 1 ? Store.byId(w[0], w[1]) : null;
        if (o == null) {
            throw new IllegalArgumentException("no stored record " + ref);
        }
        if (w.length < 3) {
            return o;
        }
        return w.length > 3 ? o.getDynamicObjectCollection(w[2]).get(Integer.parseInt(w[3])) : o.getDynamicObjectCollection(w[2]);
    }

    /** A result as text: its own text, else its JSON (a bean, an array). */
    private static String shown(Object v) {
        try {
            return v != null && v.getClass().getMethod("toString").getDeclaringClass() == Object.class ? JSON.toJSONString(v) : String.valueOf(v);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean injected(Class<?> c) {
        return c == kd.bos.entity.datamodel.ListSelectedRowCollection.class || kd.bos.form.IFormView.class.isAssignableFrom(c)
                || kd.bos.entity.datamodel.IDataModel.class.isAssignableFrom(c);
    }

    /** The refreshes the event handlers asked of the open reports run now that the handlers have returned. */
    private void settle() {
        for (FormView view : new ArrayList<>(stack)) {
            if (view instanceof ReportView) {
                ((ReportView) view).settle();
            }
        }
    }

    /** Runs one shell command; the refreshes its handlers asked for run after them. */
    public void command(String line) {
        try {
            execute(substitute(line));
        } finally {
            settle();
        }
    }

    private void execute(String line) {
        String[] w = line.split("\\s+");
        String rest1 = w.length > 1 ? line.substring(line.indexOf(w[1])) : "";
        String rest2 = w.length > 2 ? rest1.substring(rest1.indexOf(w[2], w[1].length())) : "";
        switch (w[0]) {
            case "user":
                RequestContext.get().setUserId(w[1]);
                if (w.length > 2) {
                    // The gateway's login finds the user by the phone of their bos_user record.
                    DynamicObject user = Store.byId("bos_user", w[1]);
                    if (user == null) {
                        user = Store.fromJson("bos_user", new JSONObject());
                        user.set("id", Long.valueOf(w[1]));
                    }
                    user.set("phone", w[2]);
                    Store.save(user);
                }
                break;
            case "setting":
                Settings.set(w[1], rest2);
                break;
            case "sql":
                if (!rest1.toLowerCase().startsWith("select")) {
                    DB.execute(null, rest1, null);
                    break;
                }
                DB.query(null, rest1, null, rs -> {
                    while (rs.next()) {
                        List<Object> row = new ArrayList<>();
                        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                            row.add(rs.getObject(i));
                        }
                        print("  " + row);
                    }
                    return null;
                });
                break;
            case "data":
                DynamicObject o = Store.save(Store.fromJson(w[1], JSON.parseObject(rest2)));
                print("id " + o.getPkValue());
                break;
            case "open":
            case "child":
                Map<String, Object> params = new LinkedHashMap<>();
                for (String kv : Arrays.copyOfRange(w, 2, w.length)) {
                    int eq = kv.indexOf('=');
                    String v = kv.substring(eq + 1);
                    params.put(kv.substring(0, eq), v.length() > 1 && v.startsWith("'") && v.endsWith("'") ? v.substring(1, v.length() - 1)
                            : v.startsWith("{") || v.startsWith("[") ? JSON.parse(v) : v.matches("-?\\d+L") ? (Object) Long.valueOf(v.substring(0, v.length() - 1)) : v);
                }
                if ("open".equals(w[0])) {
                    open(w[1], params);
                } else {
                    child(w[1], params);
                }
                break;
            case "focus":
                focus(w[1]);
                break;
            case "set":
                boolean hasRow = w.length > 3 && w[w.length - 1].matches("\\d+");
                String value = hasRow ? rest2.substring(0, rest2.lastIndexOf(' ')).trim() : rest2;
                top().getModel().setValue(w[1], value, hasRow ? Integer.parseInt(w[w.length - 1]) : -1);
                break;
            case "click":
                click(w[1]);
                break;
            case "text":
                Control c = top().getControl(w[1]);
                if (c instanceof CodeEdit) {
                    ((CodeEdit) c).setText(rest2);
                } else {
                    ((Label) c).setText(rest2);
                }
                break;
            case "addrow":
                print("row " + top().getModel().createNewEntryRow(w[1]));
                break;
            case "msgresult":
                msgResult("success".equals(w[1]), Long.valueOf(w[2]), w.length > 3 ? JSON.parseObject(line.substring(line.indexOf('{'))) : null);
                break;
            case "rules":
                print("flow rules: " + FlowRuleStore.rules().size());
                for (Object rule : FlowRuleStore.rules()) {
                    print("  " + rule);
                }
                break;
            case "item":
                item(w[1]);
                break;
            case "op":
                top().invokeOperation(w[1]);
                break;
            case "select":
                if (top().getMeta().getJSONObject("controls") != null && top().getMeta().getJSONObject("controls").containsKey(w[1])) {
                    selectRows(w[1], Arrays.copyOfRange(w, 2, w.length));
                    break;
                }
                ((ListView) top()).select(new ArrayList<>(Arrays.asList((Object[]) Arrays.copyOfRange(w, 1, w.length))));
                break;
            case "page":
                EntryGrid grid = top().getControl(w[1]);
                grid.getEntryState().setCurrentPageIndex(Integer.parseInt(w[2]));
                grid.setPageRows(Integer.parseInt(w[3]));
                break;
            case "edit":
                edit(w[1]);
                break;
            case "node":
                node(w.length > 1 ? w[1] : "");
                break;
            case "listbox":
                listbox(w[1]);
                break;
            case "f7":
                f7(w[1], w.length > 2 ? w[2] : null, w.length > 3 ? Integer.parseInt(w[3]) : -1);
                break;
            case "answer":
                answer(MessageBoxResult.valueOf(w[1]));
                break;
            case "close":
                FormView view = top();
                if (w.length > 2 && w[1].matches("[\\w.$]+\\.[A-Z][\\w$]*")) {
                    view.returnDataToParent(JSON.parseObject(rest2, classOf(w[1])));
                } else if (w.length > 1) {
                    view.returnDataToParent(JSON.parse(rest1));
                } else if (view instanceof ListView && ((ListView) view).getListShowParameter().isLookUp()
                        && !((ListView) view).getSelectedIds().isEmpty()) {
                    // a lookup list closed with rows selected returns them, as its OK button does
                    view.returnDataToParent(((ListView) view).getSelectedRows());
                }
                close(view);
                break;
            case "download":
                download(Integer.parseInt(w[1]), w[2]);
                break;
            case "copy":
                copy(w[1], w[2]);
                break;
            case "call":
                lastResult = call(w[1], w.length > 2 ? JSON.parseArray(rest2) : new JSONArray());
                print("result " + shown(lastResult));
                break;
            case "show":
                show();
                break;
            case "report":
                report().query();
                break;
            case "filter":
                if (top() instanceof ReportView) {
                    ((ReportView) top()).setFilterValue(w[1], rest2);
                } else {
                    ((ListView) top()).filter(w[1], new ArrayList<>(Arrays.asList((Object[]) Arrays.copyOfRange(w, 2, w.length))));
                }
                break;
            case "search":
                ((ListView) top()).search(rest1);
                break;
            case "column":
                int two = "NOT".equals(w[2]) ? 1 : 0;
                report().addHeadFilter(w[1], two == 1 ? "NOT " + w[3] : w[2], String.join(" ", Arrays.copyOfRange(w, 3 + two, w.length)));
                break;
            case "sort":
                report().setSortInfo(rest1);
                break;
            case "link":
                link(w[1], Integer.parseInt(w[2]));
                break;
            default:
                throw new IllegalArgumentException("unknown command " + w[0]);
        }
    }
}
