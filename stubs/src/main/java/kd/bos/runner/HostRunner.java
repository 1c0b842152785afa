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
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class HostRunner {

    protected final JSONObject input;
    protected final JSONObject form;
    protected HostView view;
    protected HostModel model;
    protected final Map<String, String> refs = new LinkedHashMap<>();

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
        if (input.getJSONObject("store") != null) {
            store.load(input.getJSONObject("store"));
        }
        JSONArray sql = input.getJSONArray("sql");
        if (sql != null) {
            try (Statement st = store.sql().createStatement()) {
                for (int i = 0; i < sql.size(); i++) {
                    st.execute(sql.getString(i));
                }
            }
        }
        open();
        JSONArray actions = input.getJSONArray("actions");
        for (int i = 0; actions != null && i < actions.size(); i++) {
            JSONObject action = actions.getJSONObject(i);
            Out.line("> " + action.toJSONString());
            act(action.getString("do"), action);
        }
        Out.line("store:");
        for (String change : store.changes()) {
            Out.line("  " + change);
        }
    }

    protected void open() throws Exception {
        String formId = form.getString("formId");
        FormShowParameter parameter = form.getBooleanValue("list") ? new ListShowParameter() : new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setStatus(OperationStatus.valueOf(form.getString("status") == null ? "ADDNEW" : form.getString("status")));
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
        refs.putAll(strings(form.getJSONObject("fields")));
        view = new HostView(parameter, controls);
        model = new HostModel(view, formId, refs, strings(form.getJSONObject("entries")));
        view.setModel(model);
        JSONArray plugins = form.getJSONArray("plugins");
        for (int i = 0; plugins != null && i < plugins.size(); i++) {
            view.addPlugin((IFormPlugin) Class.forName(plugins.getString(i)).getDeclaredConstructor().newInstance());
        }
        Out.line("open " + parameter);
        view.fire("preOpenForm", p -> p.preOpenForm(view.event()));
        view.fire("initialize", IFormPlugin::initialize);
        view.fire("registerListener", p -> p.registerListener(view.event()));
        if (form.containsKey("pkId")) {
            model.load(form.get("pkId"));
            view.fire("afterLoadData", p -> p.afterLoadData(view.event()));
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
        }
        view.fire("beforeBindData", p -> p.beforeBindData(view.event()));
        view.fire("afterBindData", p -> p.afterBindData(view.event()));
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
                model.setValue(action.getString("field"), value(action.get("value")),
                        action.containsKey("row") ? action.getIntValue("row") : -1);
                break;
            case "operate":
                view.invokeOperation(key);
                break;
            case "f7":
                f7(action.getString("field"), action.containsKey("row") ? action.getIntValue("row") : -1);
                break;
            case "confirm":
                MessageBoxClosedEvent answer = new MessageBoxClosedEvent(view, action.getString("id"),
                        MessageBoxResult.valueOf(action.getString("result")), action.getString("value"));
                view.fire("confirmCallBack", p -> p.confirmCallBack(answer));
                break;
            case "closed":
                ClosedCallBackEvent closed = new ClosedCallBackEvent(view, action.getString("id"), value(action.get("data")));
                view.fire("closedCallBack", p -> p.closedCallBack(closed));
                break;
            default:
                throw new IllegalArgumentException("unknown action " + kind);
        }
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

    /** JSON input values as the host holds them: whole numbers as Long, objects as maps. */
    public static Object value(Object v) {
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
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
