// Stand-in for the host platform's bill import plug-in base (kd.bos): rows are checked in beforeSave, then saved as bills of the form's entity (an override import updates the bill its key fields match).
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostModel;
import kd.bos.runner.Store;

public abstract class BatchImportPlugin extends AbstractFormPlugin {

    protected ImportContext ctx = new ImportContext();

    public ImportContext getContext() {
        return ctx;
    }

    /** What the host does with the rows read from an import file: beforeSave (rows may be dropped), then save. */
    public ApiResult importRows(List<ImportBillData> rowdatas) {
        ImportLogger logger = new ImportLogger();
        beforeSave(rowdatas, logger);
        return save(rowdatas, logger);
    }

    protected void beforeSave(List<ImportBillData> rowdatas, ImportLogger logger) {
    }

    /** Writes each row as a bill; gives back one map (with "id") per saved bill. */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        List<Map<String, Object>> saved = new ArrayList<>();
        String entity = getView().getFormShowParameter().getFormId();
        for (ImportBillData row : rowdatas) {
            DynamicObject bill = toObject(entity, row.getData());
            overrideExisting(entity, bill);
            Store.get().save(bill);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("id", bill.getPkValue());
            saved.add(data);
        }
        return ApiResult.success(saved);
    }

    /** With the "override" or "overridenew" import type, a row whose key fields (option KeyFields) match a stored bill updates that bill. */
    private void overrideExisting(String entity, DynamicObject bill) {
        String type = String.valueOf(ctx.getOption().get("importtype"));
        Object keyFields = ctx.getOption().get("KeyFields");
        if (!("override".equals(type) || "overridenew".equals(type)) || keyFields == null) {
            return;
        }
        List<QFilter> keys = new ArrayList<>();
        for (String field : keyFields.toString().split(",")) {
            if (!field.trim().isEmpty()) {
                keys.add(new QFilter(field.trim(), "=", bill.get(field.trim())));
            }
        }
        List<DynamicObject> found = Store.get().select(entity, keys.toArray(new QFilter[0]));
        if (!found.isEmpty()) {
            bill.set("id", found.get(0).getPkValue());
        }
    }

    /** An import value {"importprop": "id"|"number"|"name", ...} names a row of the field's entity (form.fields); arrays are entry rows. */
    private DynamicObject toObject(String entity, JSONObject data) {
        DynamicObject obj = new DynamicObject(Store.get().typeOf(entity));
        for (Map.Entry<String, Object> e : data.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONArray) {
                for (Object item : (JSONArray) v) {
                    DynamicObject entry = toObject(e.getKey(), (JSONObject) item);
                    entry.setParent(obj);
                    obj.getDynamicObjectCollection(e.getKey()).add(entry);
                }
                continue;
            }
            if (v instanceof Map && (((Map<?, ?>) v).containsKey("importprop") || ((Map<?, ?>) v).containsKey("id"))) {
                // a plug-in may name the row by its id alone
                v = reference(e.getKey(), new JSONObject((Map<String, Object>) v));
            } else if (v instanceof Integer) {
                v = ((Integer) v).longValue();
            }
            obj.set(e.getKey(), v);
        }
        return obj;
    }

    private Object reference(String field, JSONObject value) {
        String prop = value.containsKey("importprop") ? value.getString("importprop") : "id";
        String ref = ((HostModel) getModel()).getRef(field);
        Object id = value.get("id");
        if (!"id".equals(prop) && ref != null) {
            List<DynamicObject> rows = Store.get().select(ref, new QFilter(prop, "=", value.get(prop)));
            id = rows.isEmpty() ? null : rows.get(0).getPkValue();
        }
        DynamicObject row = ref == null || id == null ? null : Store.get().find(ref, id);
        return row != null ? row : Store.key(id);
    }
}
