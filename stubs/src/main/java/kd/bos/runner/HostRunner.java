// Stand-in for the host platform's page runtime (kd.bos): reads a JSON input, opens the form with its plug-ins, fires the open sequence and each action, and prints what the view shows and which store rows changed.
package kd.bos.runner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListCache;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class HostRunner {

    protected final JSONObject input;
    protected final JSONObject form;
    protected HostView view;
    protected HostModel model;
    protected final Map<String, String> refs = new LinkedHashMap<>();
    protected final List<FilterColumn> filterColumns = new ArrayList<>();

    public HostRunner(JSONObject input) {
        this.input = input;
        this.form = input.getJSONObject("form") == null ? new JSONObject() : input.getJSONObject("form");
    }

    public static void main(String[] args) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        run(text);
    }

    /** Runs one input and gives back the printed lines. */
    public static List<String> run(String json) throws Exception {
        Out.clear();
        new HostRunner(JSON.parseObject(json, com.alibaba.fastjson.parser.Feature.OrderedField)).run();
        return new ArrayList<>(Out.lines());
    }

    public void run() throws Exception {
        Store store = Store.reset();
        JSONObject user = input.getJSONObject("user");
        RequestContext.set(user == null ? 0L : user.getLongValue("id"), user == null ? 0L : user.getLongValue("org"));
        Permissions.set(input.getJSONObject("perm"));
        if (input.getJSONObject("metadata") != null) {
            Metadata.load(input.getJSONObject("metadata"));
        }
        if (input.getJSONObject("store") != null) {
            store.load(input.getJSONObject("store"));
        }
        JSONObject locks = input.getJSONObject("locks");
        for (String k : locks == null ? new java.util.HashSet<String>() : locks.keySet()) {
            store.locks().put(k, locks.getString(k));
        }
        JSONObject lockUsers = input.getJSONObject("lockUsers");
        for (String k : lockUsers == null ? new java.util.HashSet<String>() : lockUsers.keySet()) {
            store.lockUsers().put(k, lockUsers.getLong(k));
        }
        JSONArray sql = input.getJSONArray("sql");
        if (sql != null) {
            try (Statement st = store.sql().createStatement()) {
                for (int i = 0; i < sql.size(); i++) {
                    st.execute(sql.getString(i));
                }
            }
        }
        try {
            open();
        } catch (kd.bos.exception.KDBizException e) {
            // the host shows the message and the page does not open
            Out.line("view: error " + e.getMessage());
            return;
        }
        JSONArray actions = input.getJSONArray("actions");
        for (int i = 0; actions != null && i < actions.size(); i++) {
            JSONObject action = actions.getJSONObject(i);
            Out.line("> " + action.toJSONString());
            try {
                if (!released && !INSPECTIONS.contains(action.getString("do"))) {
                    request();
                }
                act(action.getString("do"), action);
            } catch (kd.bos.exception.KDBizException e) {
                // the host ends the request and shows the message to the user
                Out.line("view: error " + e.getMessage());
            }
        }
        Out.line("store:");
        for (String change : store.changes()) {
            Out.line("  " + change);
        }
    }

    /** Set once the page was released: no request builds it again, later actions reach what is left of it. */
    protected boolean released;

    /** Actions that only show the runner's state (no user request reaches the page). */
    private static final java.util.Set<String> INSPECTIONS = new java.util.HashSet<>(java.util.Arrays.asList("value", "cache", "sql"));

    /**
     * What the host does at the start of each user request after the page opened: it builds the page's controls and plug-ins
     * anew, so the listeners plug-ins put on controls are gone and initialize and registerListener run again, on the model as
     * it is now. The controls keep their other state (visible, enable, values, filters).
     */
    protected void request() {
        for (Control control : view.getControls()) {
            control.clearListeners();
        }
        view.fire("initialize", IFormPlugin::initialize);
        view.fire("registerListener", p -> p.registerListener(view.event()));
    }

    protected void open() throws Exception {
        String formId = form.getString("formId");
        FormShowParameter parameter = form.getBooleanValue("list") ? new ListShowParameter() : new BillShowParameter();
        parameter.setFormId(formId);
        if (parameter instanceof ListShowParameter) {
            ((ListShowParameter) parameter).setBillFormId(form.getString("billFormId") == null ? formId : form.getString("billFormId"));
            ((ListShowParameter) parameter).getListFilterParameter().getQFilters().addAll(filters(form.getJSONArray("listFilters")));
        }
        parameter.setStatus(OperationStatus.valueOf(form.getString("status") == null ? "ADDNEW" : form.getString("status")));
        parameter.setParentPageId(form.getString("parentPageId"));
        parameter.setParentFormId(form.getString("parentFormId"));
        JSONObject parent = form.getJSONObject("parent");
        if (parent != null) {
            parameter.setParentFormId(parent.getString("formId"));
        }
        if (form.containsKey("pkId") && parameter instanceof BillShowParameter) {
            ((BillShowParameter) parameter).setPkId(form.get("pkId"));
        }
        JSONObject params = form.getJSONObject("params");
        if (params != null) {
            for (String k : params.keySet()) {
                parameter.setCustomParam(k, value(params.get(k)));
            }
        }
        Map<String, String> controls = strings(form.getJSONObject("controls"));
        if (form.getBooleanValue("list")) {
            controls.putIfAbsent("billlistap", "BillList");
            controls.putIfAbsent("treeview", "TreeView");
            controls.putIfAbsent("filtercontainerap", "FilterContainer");
        }
        // report list key -> its data plug-in
        Map<String, String> reports = strings(form.getJSONObject("reports"));
        if (!reports.isEmpty()) {
            controls.putIfAbsent("reportfilterap", "filter.ReportFilter");
        }
        for (String report : reports.keySet()) {
            controls.putIfAbsent(report, "ReportList");
        }
        refs.putAll(strings(form.getJSONObject("fields")));
        view = form.getBooleanValue("list") ? new kd.bos.mvc.list.ListView(parameter, controls) : new HostView(parameter, controls);
        model = new HostModel(view, formId, refs, strings(form.getJSONObject("entries")));
        view.setModel(model);
        JSONObject defaults = form.getJSONObject("defaults");
        for (String k : defaults == null ? new java.util.HashSet<String>() : defaults.keySet()) {
            model.getDefaults().put(k, value(defaults.get(k)));
        }
        if (parent != null) {
            parent(parent);
        }
        for (Map.Entry<String, String> c : controls.entrySet()) {
            model.getDataEntityType().addField(c.getKey(), c.getValue());
            if (model.getDataEntityType().getProperty(c.getKey()) instanceof kd.bos.entity.property.BasedataProp) {
                ((kd.bos.entity.property.BasedataProp) model.getDataEntityType().getProperty(c.getKey())).setBaseEntityId(refs.get(c.getKey()));
            }
        }
        for (Map.Entry<String, String> report : reports.entrySet()) {
            ((kd.bos.report.ReportList) view.getControl(report.getKey())).setDataPlugin(report.getValue());
        }
        // values on the parent form's object (e.g. a flag the child reads from its parent)
        JSONObject parentData = form.getJSONObject("parentData");
        for (String k : parentData == null ? new java.util.HashSet<String>() : parentData.keySet()) {
            view.getParentView().getModel().getDataEntity().set(k, value(parentData.get(k)));
        }
        JSONObject parentCache = form.getJSONObject("parentCache");
        if (parentCache != null) {
            view.getParentView().getPageCache().put(strings(parentCache));
        }
        JSONObject layout = form.getJSONObject("layout");
        for (String k : layout == null ? new java.util.HashSet<String>() : layout.keySet()) {
            view.getLayout().put(k, layout.getJSONArray(k).toJavaList(String.class));
        }
        JSONArray selected = form.getJSONArray("selected");
        for (int i = 0; selected != null && i < selected.size(); i++) {
            // a selected row is its id, or {"id": ..., "billno": ...} when the row's bill number matters
            Object entry = selected.get(i);
            ListSelectedRow row = new ListSelectedRow(value(entry instanceof JSONObject ? ((JSONObject) entry).get("id") : entry));
            if (entry instanceof JSONObject) {
                row.setBillNo(((JSONObject) entry).getString("billno"));
            }
            view.getSelectedRows().add(row);
        }
        if (form.containsKey("filterMode")) {
            new ListCache(view.getPageCache()).setFilterMode(form.getIntValue("filterMode"));
        }
        view.getPageCache().put(strings(form.getJSONObject("cache")));
        JSONArray plugins = form.getJSONArray("plugins");
        for (int i = 0; plugins != null && i < plugins.size(); i++) {
            view.addPlugin((IFormPlugin) Class.forName(plugins.getString(i)).getDeclaredConstructor().newInstance());
        }
        Out.line("open " + parameter);
        view.fire("preOpenForm", p -> p.preOpenForm(view.event()));
        view.fire("initialize", IFormPlugin::initialize);
        view.fire("registerListener", p -> p.registerListener(view.event()));
        kd.bos.list.events.CreateTreeListViewEvent treeListView = new kd.bos.list.events.CreateTreeListViewEvent(view);
        view.fire("createTreeListView", p -> {
            if (p instanceof kd.bos.list.plugin.AbstractTreeListPlugin) {
                ((kd.bos.list.plugin.AbstractTreeListPlugin) p).createTreeListView(treeListView);
            }
        });
        if (form.containsKey("pkId")) {
            model.load(form.get("pkId"));
            view.fire("afterLoadData", p -> p.afterLoadData(view.event()));
        } else if (form.containsKey("copyFrom")) {
            // a copy of the stored bill "copyFrom": the new bill holds its values without ids, then afterCopyData (source: the model)
            model.load(form.get("copyFrom"));
            model.setData(withoutIds(model.getDataEntity()));
            view.fire("afterCopyData", p -> p.afterCopyData(new java.util.EventObject(model)));
        } else {
            BizDataEventArgs args = new BizDataEventArgs();
            view.fire("createNewData", p -> p.createNewData(args));
            if (args.getDataEntity() instanceof DynamicObject) {
                model.setData((DynamicObject) args.getDataEntity());
            }
            JSONObject data = form.getJSONObject("data");
            if (data != null) {
                for (String k : data.keySet()) {
                    model.getDataEntity().set(k, model.convert(k, value(data.get(k))));
                }
            }
            view.fire("afterCreateNewData", p -> p.afterCreateNewData(view.event()));
            // the host ends the new object's initialisation (closing one a plug-in began and left open)
            model.endInit();
        }
        view.fire("beforeBindData", p -> p.beforeBindData(view.event()));
        view.fire("afterBindData", p -> p.afterBindData(view.event()));
        if (form.getBooleanValue("list")) {
            filterInit();
            listColumns();
        }
    }

    private static DynamicObject withoutIds(DynamicObject obj) {
        DynamicObject copy = Store.copy(obj);
        copy.values().remove("id");
        for (Object v : copy.values().values()) {
            if (v instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                for (DynamicObject row : (kd.bos.dataentity.entity.DynamicObjectCollection) v) {
                    row.values().remove("id");
                }
            }
        }
        return copy;
    }

    protected void act(String kind, JSONObject action) throws Exception {
        String key = action.getString("key");
        switch (kind) {
            case "click":
                view.getControl(key).click();
                break;
            case "item":
                item(key);
                break;
            case "set":
                model.focus(action.getString("field"), action.containsKey("row") ? action.getIntValue("row") : -1);
                model.setValue(action.getString("field"), value(action.get("value")),
                        action.containsKey("row") ? action.getIntValue("row") : -1);
                break;
            case "operate":
                view.invokeOperation(key);
                break;
            case "f7":
                // a click on a row's cell makes that row the entry's current row
                model.focus(action.getString("field"), action.containsKey("row") ? action.getIntValue("row") : -1);
                f7(action.getString("field"), action.containsKey("row") ? action.getIntValue("row") : -1);
                if (action.containsKey("pick")) {
                    pick(action.getString("field"), action.containsKey("row") ? action.getIntValue("row") : -1, action.getJSONArray("pick"));
                }
                break;
            case "confirm":
                MessageBoxClosedEvent answer = new MessageBoxClosedEvent(view, action.getString("id"),
                        MessageBoxResult.valueOf(action.getString("result")), action.getString("value"));
                view.fire("confirmCallBack", p -> p.confirmCallBack(answer));
                break;
            case "closed":
                // "rows": list rows (ids) a lookup hands back; "type": the class the child hands back (its data is read into it; "Pair": data holds its two values); "entity": the child's data object; else the plain JSON value
                Object returned = action.containsKey("rows") ? listRows(action.getJSONArray("rows")) : "Pair".equals(action.getString("type"))
                        ? org.apache.commons.lang3.tuple.Pair.of(value(action.getJSONArray("data").get(0)), value(action.getJSONArray("data").get(1)))
                        : action.containsKey("type") ? JSON.parseObject(action.getString("data"), Class.forName(action.getString("type")))
                        : action.containsKey("entity") ? Store.get().object(action.getString("entity"), action.getJSONObject("data"))
                        : value(action.get("data"));
                ClosedCallBackEvent closed = new ClosedCallBackEvent(view, action.getString("id"), returned);
                view.fire("closedCallBack", p -> p.closedCallBack(closed));
                break;
            case "rowclick":
                rowClick(key, action);
                break;
            case "link":
                if (form.getBooleanValue("list")) {
                    listLink(action.getString("field"), action.getIntValue("row"));
                } else {
                    ((kd.bos.form.control.EntryGrid) view.getControl(key)).hyperLinkClick(action.getString("field"), action.getIntValue("row"));
                }
                break;
            case "formatfilter":
                formatFilter(action.getString("text"));
                break;
            case "value":
                String field = action.getString("field");
                Out.line("value " + (field == null ? "" : field + " ") + Store.print(field == null ? model.getDataEntity() : model.getDataEntity().get(field)));
                break;
            case "import":
                importRows(action.getJSONArray("rows"), action.getJSONObject("options"));
                break;
            case "filter":
                if (action.containsKey("entry")) {
                    // the user switched the list to show this entry's rows
                    kd.bos.list.ControlContext.of(view).setEntryEntity(action.getString("entry"));
                }
                setFilter(filters(action.getJSONArray("filters")));
                break;
            case "search":
                search(action.getJSONObject("values"));
                break;
            case "filterf7":
                filterF7(action.getString("field"));
                break;
            case "spread":
                spread(key, action);
                break;
            case "columntypes":
                columnTypes(action.getString("field"), action.getJSONArray("items"));
                break;
            case "treequery":
                treeQuery(action);
                break;
            case "sql":
                sqlQuery(action.getString("query"));
                break;
            case "register":
                // a bare request: the host registers the listeners again before it (request()), nothing more
                break;
            case "closepage":
                closePage();
                break;
            case "release":
                view.fire("pageRelease", p -> p.pageRelease(view.event()));
                released = true;
                break;
            case "open":
                openRow(action.getIntValue("row"));
                break;
            case "upload":
                upload(key, action.getJSONArray("files"));
                break;
            case "remove":
                List<Object> removed = new ArrayList<>();
                for (Object url : action.getJSONArray("urls")) {
                    Map<String, Object> file = new LinkedHashMap<>();
                    file.put("url", url);
                    removed.add(file);
                }
                ((kd.bos.form.control.AttachmentPanel) view.getControl(key)).fireUpload(removed.toArray(), true);
                break;
            case "addrow":
                // the user adds a row to an entry
                Out.line("addrow " + key + " " + model.createNewEntryRow(key));
                break;
            case "importentry":
                importEntry(key, action.getJSONArray("rows"));
                break;
            case "cache":
                Out.line("cache " + view.getPageCache().getAll());
                break;
            case "expand":
                ((kd.bos.form.control.TreeView) view.getControl(key)).queryTreeNodeChildren(action.getString("parent"), action.getString("id"));
                break;
            case "searchenter":
                ((kd.bos.form.control.Search) view.getControl(key)).enter(action.getString("text"));
                break;
            case "node":
                ((kd.bos.form.control.TreeView) view.getControl(key)).treeNodeClick(action.getString("parent"), action.getString("id"));
                break;
            case "query":
                ((kd.bos.report.filter.ReportFilter) view.getControl(key == null ? "reportfilterap" : key)).search();
                break;
            default:
                throw new IllegalArgumentException("unknown action " + kind);
        }
    }

    /** The user closes the page: beforeClosed to every plug-in; unless cancelled, the host asks about changed data when the check is on, else the page closes. */
    protected void closePage() {
        kd.bos.form.events.BeforeClosedEvent evt = new kd.bos.form.events.BeforeClosedEvent(view);
        view.fire("beforeClosed", p -> p.beforeClosed(evt));
        if (evt.isCancel()) {
            Out.line("close cancelled");
        } else if (evt.isCheckDataChange() && model.getDataChanged()) {
            Out.line("close asks to save the changed data");
        } else {
            view.close();
        }
    }

    /** A query on the in-memory database: its rows are printed, one list of column values per row. */
    protected void sqlQuery(String query) throws java.sql.SQLException {
        List<List<Object>> rows = new ArrayList<>();
        try (Statement st = Store.get().sql().createStatement(); java.sql.ResultSet rs = st.executeQuery(query)) {
            while (rs.next()) {
                List<Object> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getObject(i));
                }
                rows.add(row);
            }
        }
        Out.line("sql " + rows);
    }

    /** A report shows its filter text: each report plug-in may rewrite it, then the shown text is printed. */
    protected void formatFilter(String text) {
        kd.bos.report.events.FormatShowFilterEvent evt = new kd.bos.report.events.FormatShowFilterEvent(view, text);
        for (IFormPlugin p : view.getPlugins()) {
            if (p instanceof kd.bos.report.plugin.AbstractReportFormPlugin) {
                ((kd.bos.report.plugin.AbstractReportFormPlugin) p).formatDisplayFilterField(evt);
            }
        }
        Out.line("filter text: " + evt.getFormatedFilterString());
    }

    /** A list row (index into the selected rows) is opened: beforeShowBill to every list plug-in (cancel honoured), then the bill form it opens. */
    protected void openRow(int row) {
        view.setFocusRow(row);
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(view.getBillFormId());
        bill.setPkId(view.getCurrentSelectedRowInfo().getPrimaryKeyValue());
        bill.setStatus(OperationStatus.EDIT);
        kd.bos.list.events.BeforeShowBillFormEvent evt = new kd.bos.list.events.BeforeShowBillFormEvent(view.getControl("billlistap"), bill);
        fireList(p -> p.beforeShowBill(evt));
        Out.line(evt.isCancel() ? "open bill cancelled" : "open bill " + bill);
    }

    private static kd.bos.entity.datamodel.ListSelectedRowCollection listRows(JSONArray ids) {
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
        for (int i = 0; i < ids.size(); i++) {
            rows.add(new ListSelectedRow(value(ids.get(i))));
        }
        return rows;
    }

    /** Files uploaded on an attachment panel ("files": name and content, or base64 for binary content): each is saved as a temporary file, then the panel's listeners hear the urls. */
    protected void upload(String key, JSONArray files) {
        List<Object> urls = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            JSONObject f = files.getJSONObject(i);
            byte[] content = f.containsKey("base64") ? java.util.Base64.getDecoder().decode(f.getString("base64"))
                    : f.getString("content").getBytes(StandardCharsets.UTF_8);
            Map<String, Object> file = new LinkedHashMap<>();
            file.put("url", kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(f.getString("name"), new java.io.ByteArrayInputStream(content), 3600));
            file.put("name", f.getString("name"));
            urls.add(file);
        }
        ((kd.bos.form.control.AttachmentPanel) view.getControl(key)).fireUpload(urls.toArray(), false);
    }

    /**
     * Rows imported into an entry ("rows": field to value; base data given by number): the import operation's beforeDoOperation
     * (cancel honoured), beforeImportEntry (plug-ins may drop rows), queryImportBasedata (plug-ins may drop found ids), then the
     * rows left are added to the entry.
     */
    protected void importEntry(String key, JSONArray rows) {
        kd.bos.form.events.BeforeDoOperationEventArgs before = new kd.bos.form.events.BeforeDoOperationEventArgs(
                new kd.bos.form.operate.formop.ImportEntry("importentry"));
        view.fire("beforeDoOperation", p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            Out.line("operation importentry cancelled");
            return;
        }
        List<kd.bos.form.plugin.importentry.resolving.ImportEntryData> data = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = new JSONObject(new LinkedHashMap<>(rows.getJSONObject(i)));
            row.put("rowNum", i + 1);
            data.add(new kd.bos.form.plugin.importentry.resolving.ImportEntryData(row));
        }
        Map<String, List<kd.bos.form.plugin.importentry.resolving.ImportEntryData>> source = new LinkedHashMap<>();
        source.put(key, data);
        Map<String, List<Object>> loggers = new LinkedHashMap<>();
        loggers.put(key, new ArrayList<>(java.util.Collections.singletonList(new kd.bos.entity.plugin.ImportLogger())));
        kd.bos.entity.datamodel.events.BeforeImportEntryEventArgs evt = new kd.bos.entity.datamodel.events.BeforeImportEntryEventArgs(source, loggers);
        view.fire("beforeImportEntry", p -> p.beforeImportEntry(evt));
        Map<kd.bos.entity.datamodel.BasedataItem, List<Object>> found = new LinkedHashMap<>();
        for (kd.bos.form.plugin.importentry.resolving.ImportEntryData d : data) {
            for (String field : d.getData().keySet()) {
                if (refs.containsKey(field)) {
                    List<Object> ids = new ArrayList<>();
                    for (DynamicObject r : Store.get().select(refs.get(field), new QFilter("number", "=", d.getData().get(field)))) {
                        ids.add(r.getPkValue());
                    }
                    found.put(new kd.bos.entity.datamodel.BasedataItem(field, d.getData().get(field)), ids);
                }
            }
        }
        kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs query = new kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs(view, found);
        view.fire("queryImportBasedata", p -> p.queryImportBasedata(query));
        model.beginInit();
        for (kd.bos.form.plugin.importentry.resolving.ImportEntryData d : data) {
            int row = model.createNewEntryRow(key);
            for (String field : d.getData().keySet()) {
                Object value = d.getData().get(field);
                for (Map.Entry<kd.bos.entity.datamodel.BasedataItem, List<Object>> e : found.entrySet()) {
                    if (e.getKey().getFieldKey().equals(field) && java.util.Objects.equals(e.getKey().getSearchValue(), value)) {
                        value = e.getValue().isEmpty() ? null : e.getValue().get(0);
                    }
                }
                if (!"rowNum".equals(field)) {
                    model.setValue(field, value(value), row);
                }
            }
        }
        model.endInit();
        Out.line("importentry " + key + " rows " + data.size());
    }

    /** A click on an entry grid row ("row"), or a selection of several rows ("rows"). */
    protected void rowClick(String key, JSONObject action) {
        kd.bos.form.control.EntryGrid grid = view.getControl(key);
        JSONArray rows = action.getJSONArray("rows");
        if (rows == null) {
            grid.userRowClick(action.getIntValue("row"));
            return;
        }
        int[] selected = new int[rows.size()];
        for (int i = 0; i < selected.length; i++) {
            selected[i] = rows.getIntValue(i);
        }
        grid.selectRows(selected, selected.length == 0 ? -1 : selected[0]);
    }

    /** A list's filter panel is built: filterContainerInit with the input's form.filterColumns, then the columns as the plug-ins left them. */
    protected void filterInit() {
        JSONArray names = form.getJSONArray("filterColumns");
        for (int i = 0; names != null && i < names.size(); i++) {
            filterColumns.add(new CommonFilterColumn(names.getString(i)));
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(new FilterContainerInitEvent(view.getControl("filtercontainerap"), filterColumns));
        fireList(p -> p.filterContainerInit(args));
        printFilterColumns();
    }

    /** The list's columns are made (form.listColumns, captioned by their field): beforeCreateListColumns, then the columns shown. */
    protected void listColumns() {
        JSONArray keys = form.getJSONArray("listColumns");
        if (keys == null) {
            return;
        }
        List<kd.bos.list.IListColumn> columns = new ArrayList<>();
        for (int i = 0; i < keys.size(); i++) {
            columns.add(new kd.bos.list.ListColumn(keys.getString(i)));
        }
        kd.bos.form.events.BeforeCreateListColumnsArgs args = new kd.bos.form.events.BeforeCreateListColumnsArgs(view.getControl("billlistap"), columns);
        fireList(p -> p.beforeCreateListColumns(args));
        Out.line("list columns " + args.getListColumns());
    }

    private void printFilterColumns() {
        for (FilterColumn column : filterColumns) {
            Out.line("filter column " + column);
        }
    }

    /** The list loads its rows: setFilter to every list plug-in (with the filters it was opened with and the panel's), then the filters and the store rows they select. */
    protected void setFilter(List<QFilter> panel) {
        List<QFilter> filters = new ArrayList<>();
        if (view.getFormShowParameter() instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) view.getFormShowParameter()).getListFilterParameter().getQFilters());
            if (((ListShowParameter) view.getFormShowParameter()).getListFilterParameter().getFilter() != null) {
                filters.add(((ListShowParameter) view.getFormShowParameter()).getListFilterParameter().getFilter());
            }
        }
        List<QFilter> treeFilter = null;
        for (IFormPlugin p : view.getPlugins()) {
            if (p instanceof kd.bos.list.plugin.AbstractTreeListPlugin) {
                // the left tree's last clicked node filters the list too
                filters.addAll(((kd.bos.list.plugin.AbstractTreeListPlugin) p).getTreeListFilters());
                treeFilter = ((kd.bos.list.plugin.AbstractTreeListPlugin) p).getTreeModel().getTreeFilter();
            }
        }
        Control list = view.getControl("billlistap");
        if (list instanceof kd.bos.list.BillList) {
            // filters the plug-ins put on the list itself (e.g. a search box)
            filters.addAll(((kd.bos.list.BillList) list).getQueryFilterParameter().getQFilters());
        }
        filters.addAll(panel);
        if (list instanceof kd.bos.list.BillList) {
            // the list keeps its own filters and the panel's apart
            kd.bos.list.BillList billList = (kd.bos.list.BillList) list;
            billList.getFilterParameter().getQFilters().clear();
            billList.getFilterParameter().getQFilters().addAll(filters.subList(0, filters.size() - panel.size()));
            billList.getClientQueryFilterParameter().getQFilters().clear();
            billList.getClientQueryFilterParameter().getQFilters().addAll(panel);
        }
        SetFilterEvent evt = new SetFilterEvent(list, filters);
        fireList(p -> p.setFilter(evt));
        kd.bos.form.events.BeforeCreateListDataProviderArgs providerArgs = new kd.bos.form.events.BeforeCreateListDataProviderArgs(view.getControl("billlistap"));
        fireList(p -> p.beforeCreateListDataProvider(providerArgs));
        kd.bos.mvc.list.ListDataProvider provider = providerArgs.getListDataProvider() == null
                ? new kd.bos.mvc.list.ListDataProvider() : providerArgs.getListDataProvider();
        provider.setContext(view.getBillFormId(), evt.getQFilters(), evt.getOrderBy());
        List<DynamicObject> rows = provider.getData(0, -1);
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            ids.add(row.getPkValue());
        }
        Out.line("filter " + evt.getQFilters() + (evt.getOrderBy() == null ? "" : " order by " + evt.getOrderBy()));
        Out.line("filter rows " + ids);
        if (treeFilter != null) {
            Out.line("tree filter " + treeFilter);
        }
    }

    /** A search on the filter panel ("values": field to its values): filterContainerSearchClick, then the list reloads with what is left. */
    protected void search(JSONObject values) {
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        for (String field : values.keySet()) {
            Map<String, List<Object>> item = new LinkedHashMap<>();
            item.put("FieldName", new ArrayList<>(java.util.Collections.singletonList(field)));
            List<Object> texts = new ArrayList<>();
            for (Object v : values.getJSONArray(field)) {
                texts.add(String.valueOf(v));
            }
            item.put("Value", texts);
            custom.add(item);
        }
        Map<String, List<Map<String, List<Object>>>> filterValues = new LinkedHashMap<>();
        filterValues.put("customfilter", custom);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(view.getControl("filtercontainerap"), filterValues);
        fireList(p -> p.filterContainerSearchClick(args));
        Out.line("search " + custom);
        printFilterColumns();
        List<QFilter> panel = new ArrayList<>();
        for (Map<String, List<Object>> item : custom) {
            String field = item.get("FieldName").get(0).toString();
            List<Object> v = item.get("Value");
            if (v.size() == 2 && DynamicObject.toDate(v.get(0)) != null && DynamicObject.toDate(v.get(1)) != null) {
                panel.add(new QFilter(field, ">=", v.get(0)).and(field, "<=", v.get(1)));
            } else if (!v.isEmpty()) {
                panel.add(v.size() == 1 ? new QFilter(field, "=", v.get(0)) : new QFilter(field, "in", v));
            }
        }
        kd.bos.list.ControlContext.of(view).getClientQueryFilterParameter().getQFilters().clear();
        kd.bos.list.ControlContext.of(view).getClientQueryFilterParameter().getQFilters().addAll(panel);
        fireList(p -> p.filterContainerAfterSearchClick(args));
        setFilter(panel);
    }

    /** A lookup opened on a filter panel field: filterContainerBeforeF7Select, then the filters and the rows of the field's entity (form.fields) they select. */
    protected void filterF7(String field) {
        BeforeFilterF7SelectEvent evt = new BeforeFilterF7SelectEvent(view.getControl("filtercontainerap"), field);
        fireList(p -> p.filterContainerBeforeF7Select(evt));
        String head = field.contains(".") ? field.substring(0, field.indexOf('.')) : field;
        List<Object> ids = new ArrayList<>();
        for (DynamicObject r : Store.get().select(refs.getOrDefault(field, refs.getOrDefault(head, head)), evt.getQfilters().toArray(new QFilter[0]))) {
            ids.add(r.getPkValue());
        }
        Out.line("filterf7 " + field + " " + evt.getQfilters());
        Out.line("filterf7 " + field + " rows " + ids);
    }

    /** A hyperlink on a list row (index into form.selected): billListHyperLinkClick; unless cancelled the host opens the row's bill. */
    protected void listLink(String field, int row) {
        view.setFocusRow(row);
        kd.bos.form.events.HyperLinkClickArgs args = new kd.bos.form.events.HyperLinkClickArgs(
                new kd.bos.form.events.HyperLinkClickEvent(view.getControl("billlistap"), field, row));
        fireList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            Out.line("link " + field + " opens " + view.getBillFormId() + " " + view.getCurrentSelectedRowInfo());
        }
    }

    /** Rows read from an import file ("rows": bills as import JSON, "options": the user's import options) go to each import plug-in. */
    protected void importRows(JSONArray rows, JSONObject options) {
        for (IFormPlugin p : view.getPlugins()) {
            if (p instanceof kd.bos.form.plugin.impt.BatchImportPlugin) {
                kd.bos.form.plugin.impt.BatchImportPlugin plugin = (kd.bos.form.plugin.impt.BatchImportPlugin) p;
                if (options != null) {
                    plugin.getContext().getOption().putAll(options);
                }
                List<kd.bos.form.plugin.impt.ImportBillData> data = new ArrayList<>();
                for (int i = 0; i < rows.size(); i++) {
                    data.add(new kd.bos.form.plugin.impt.ImportBillData(rows.getJSONObject(i), i + 1));
                }
                Out.line("import saved " + Store.print(plugin.importRows(data).getData()));
            }
        }
    }

    private List<QFilter> filters(JSONArray json) {
        List<QFilter> out = new ArrayList<>();
        for (int i = 0; json != null && i < json.size(); i++) {
            JSONArray f = json.getJSONArray(i);
            out.add(new QFilter(f.getString(0), f.getString(1), value(f.get(2))));
        }
        return out;
    }

    protected void fireList(java.util.function.Consumer<AbstractListPlugin> call) {
        for (IFormPlugin p : new ArrayList<>(view.getPlugins())) {
            if (p instanceof AbstractListPlugin) {
                call.accept((AbstractListPlugin) p);
            }
        }
    }

    /** A list column's filter drop-down ("items": its values): listColumnCompareTypesSet to every list plug-in, then the items left are printed. */
    protected void columnTypes(String field, JSONArray values) {
        List<kd.bos.form.field.ComboItem> items = new ArrayList<>();
        for (Object v : values) {
            items.add(new kd.bos.form.field.ComboItem(null, String.valueOf(v)));
        }
        kd.bos.form.events.ListColumnCompareTypesSetEvent evt = new kd.bos.form.events.ListColumnCompareTypesSetEvent(
                view.getControl("billlistap"), field, items);
        fireList(p -> p.listColumnCompareTypesSet(evt));
        List<String> left = new ArrayList<>();
        for (kd.bos.form.field.ComboItem item : items) {
            left.add(item.getValue());
        }
        Out.line("column " + field + " items " + left);
    }

    /** A report's filter tree: the tree data plug-in "plugin" is queried with the "filter" values (base data ids per form.fields become rows); each node is printed. */
    protected void treeQuery(JSONObject action) throws Exception {
        kd.bos.entity.report.AbstractReportTreeDataPlugin plugin = (kd.bos.entity.report.AbstractReportTreeDataPlugin)
                Class.forName(action.getString("plugin")).getDeclaredConstructor().newInstance();
        kd.bos.entity.report.ReportQueryParam param = new kd.bos.entity.report.ReportQueryParam();
        JSONObject filter = action.getJSONObject("filter");
        for (String k : filter == null ? new java.util.HashSet<String>() : filter.keySet()) {
            Object v = value(filter.get(k));
            param.getFilter().addFilterItem(k, refs.containsKey(k) && v != null ? Store.copy(Store.get().find(refs.get(k), v)) : v);
        }
        List<kd.bos.entity.tree.TreeNode> nodes;
        try {
            nodes = plugin.query(param, action.getString("param"));
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        for (kd.bos.entity.tree.TreeNode node : nodes) {
            Out.line("tree: " + node);
        }
    }

    /** A spreadsheet event ("event": e.g. updateValue, f7Click, lookUpData, f7FillBack, select, menuClick, askExecute) with its "args", sent as a custom event of the control "key". */
    protected void spread(String key, JSONObject action) {
        Object args = action.get("args");
        kd.bos.form.events.CustomEventArgs evt = new kd.bos.form.events.CustomEventArgs(view.getControl(key), key,
                action.getString("event"), args == null ? null : JSON.toJSONString(args));
        view.fire("customEvent", p -> p.customEvent(evt));
    }

    /** A toolbar item: beforeItemClick to every plug-in (cancel honoured), then itemClick. */
    protected void item(String key) {
        Control toolbar = view.getControl(form.getString("toolbar") == null ? "toolbarap" : form.getString("toolbar"));
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, key, key);
        for (IFormPlugin p : view.getPlugins()) {
            if (p instanceof ItemClickListener) {
                ((ItemClickListener) p).beforeItemClick(before);
            }
        }
        if (before.isCancel()) {
            Out.line("item " + key + " cancelled");
            return;
        }
        ItemClickEvent click = new ItemClickEvent(toolbar, key, key);
        for (IFormPlugin p : view.getPlugins()) {
            if (p instanceof ItemClickListener) {
                ((ItemClickListener) p).itemClick(click);
            }
        }
    }

    /** Opens a lookup on a base data field: its listeners hear it, then the filters and the rows they select are printed. */
    protected void f7(String field, int row) {
        BasedataEdit edit = view.getControl(field);
        ListShowParameter lookup = new ListShowParameter();
        String entity = refs.getOrDefault(field, field);
        lookup.setFormId("bos_listf7");
        lookup.setBillFormId(entity);
        lookup.setLookUp(true);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(edit, new DynamicProperty(field), row, lookup);
        edit.fireBeforeF7Select(evt);
        if (evt.isCancel()) {
            Out.line("f7 " + field + " cancelled");
            return;
        }
        List<QFilter> filters = new ArrayList<>(lookup.getListFilterParameter().getQFilters());
        if (lookup.getListFilterParameter().getFilter() != null) {
            filters.add(lookup.getListFilterParameter().getFilter());
        }
        filters.addAll(evt.getCustomQFilters());
        filters.addAll(edit.getQFilters());
        Out.line("f7 " + field + ": " + lookup + " custom=" + evt.getCustomQFilters());
        List<Object> ids = new ArrayList<>();
        for (DynamicObject r : Store.get().select(lookup.getBillFormId(), filters.toArray(new QFilter[0]))) {
            ids.add(r.getPkValue());
        }
        Out.line("f7 " + field + " rows " + ids);
    }

    /** Rows picked in a lookup ("pick": their ids): the first becomes the field's value, then the field's after-lookup listeners hear them. */
    protected void pick(String field, int row, JSONArray ids) {
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
        for (int i = 0; i < ids.size(); i++) {
            rows.add(new ListSelectedRow(value(ids.get(i))));
        }
        // a multi base data field takes every picked row
        boolean many = view.getControl(field) instanceof kd.bos.form.field.MulBasedataEdit;
        model.setValue(field, rows.isEmpty() ? null : many ? ids.stream().map(HostRunner::value).toArray() : rows.get(0).getPrimaryKeyValue(), row);
        BasedataEdit edit = view.getControl(field);
        kd.bos.form.field.events.AfterF7SelectEvent evt = new kd.bos.form.field.events.AfterF7SelectEvent(edit);
        evt.setListSelectedRowCollection(rows);
        edit.fireAfterF7Select(evt);
    }

    /** The opener's page ("form.parent": its formId, params and plugins), e.g. a host page the form sits in. */
    protected void parent(JSONObject parent) throws Exception {
        HostView parentView = (HostView) view.getParentView();
        JSONObject params = parent.getJSONObject("params");
        for (String k : params == null ? new java.util.HashSet<String>() : params.keySet()) {
            parentView.getFormShowParameter().setCustomParam(k, value(params.get(k)));
        }
        JSONArray plugins = parent.getJSONArray("plugins");
        for (int i = 0; plugins != null && i < plugins.size(); i++) {
            parentView.addPlugin((IFormPlugin) Class.forName(plugins.getString(i)).getDeclaredConstructor().newInstance());
        }
        if (parent.containsKey("callback")) {
            // the opener showed this page with a close callback (action id) to its first plug-in
            view.getFormShowParameter().setCloseCallBack(new kd.bos.form.CloseCallBack(plugins == null || plugins.isEmpty() ? null : plugins.getString(0), parent.getString("callback")));
        }
    }

    /** JSON input values as the host holds them: whole numbers as Long, objects as maps. */
    public static Object value(Object v) {
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        if (v instanceof JSONArray) {
            JSONArray array = new JSONArray();
            for (Object item : (JSONArray) v) {
                array.add(value(item));
            }
            return array;
        }
        if (v instanceof JSONObject) {
            JSONObject object = new JSONObject(true);
            for (Map.Entry<String, Object> e : ((JSONObject) v).entrySet()) {
                object.put(e.getKey(), value(e.getValue()));
            }
            return object;
        }
        return v;
    }

    private static Map<String, String> strings(JSONObject json) {
        Map<String, String> map = new LinkedHashMap<>();
        if (json != null) {
            for (String k : json.keySet()) {
                map.put(k, json.getString(k));
            }
        }
        return map;
    }
}
