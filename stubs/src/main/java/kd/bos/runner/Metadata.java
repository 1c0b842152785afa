// Stand-in for the host platform's metadata (kd.bos): the runner input's "metadata" section, entity name to its typed fields, entries and operations.
package kd.bos.runner;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.lang.Lang;

/**
 * {"ap_paybill": {"name": "Pay bill", "mainOrg": "org", "appId": "ap",
 *   "fields": {"org": {"type": "MainOrgProp", "orgFunc": "01"}, "billno": {"type": "TextProp", "name": "No.", "mustInput": true},
 *              "currency": {"type": "BasedataProp", "baseEntity": "bd_currency"}, "dir": {"type": "ComboProp", "items": ["1", "2"]}},
 *   "entries": {"entry": {"type": "EntryType", "name": "Details", "fields": {...}}},
 *   "operations": [{"key": "submit", "name": "Submit"}, {"key": "deleteentry", "name": "Delete row", "entry": "entry"},
 *                  {"key": "makebill", "name": "Make bill", "push": "ap_other", "link": "sourcebill"},
 *                  {"key": "genbill", "fails": {"p": "enable", "cp": "=", "v": "0"}, "message": "Disabled"}]}}
 */
public class Metadata {

    public static void load(JSONObject metadata) {
        for (String entity : metadata.keySet()) {
            JSONObject def = metadata.getJSONObject(entity);
            if (def.containsKey("table")) {
                // a form over another entity's table: its rows are that entity's rows
                Store.get().share(entity, def.getString("table"));
            }
            BillEntityType type = new BillEntityType(entity);
            type.setDisplayName(new LocaleString(def.getString("name") == null ? entity : def.getString("name")));
            type.setMainOrg(def.getString("mainOrg"));
            type.setAppId(def.getString("appId"));
            fields(type, def.getJSONObject("fields"));
            JSONObject entries = def.getJSONObject("entries");
            for (String key : entries == null ? new java.util.HashSet<String>() : entries.keySet()) {
                JSONObject e = entries.getJSONObject(key);
                String kind = e.getString("type") == null ? "EntryType" : e.getString("type");
                EntryType entry = "LinkEntryType".equals(kind) ? new LinkEntryType(key) : "SubEntryType".equals(kind) ? new SubEntryType(key) : new EntryType(key);
                entry.setDisplayName(new LocaleString(e.getString("name") == null ? key : e.getString("name")));
                fields(entry, e.getJSONObject("fields"));
                type.addEntity(entry);
            }
            JSONArray operations = def.getJSONArray("operations");
            for (int i = 0; operations != null && i < operations.size(); i++) {
                Map<String, Object> op = new LinkedHashMap<>();
                Map<String, String> name = new LinkedHashMap<>();
                name.put(Lang.get().toString(), operations.getJSONObject(i).getString("name"));
                op.put("key", operations.getJSONObject(i).getString("key"));
                if (operations.getJSONObject(i).containsKey("entry")) {
                    // an entry row operation ("deleteentry" type): it works on that entry's current row
                    op.put("entry", operations.getJSONObject(i).getString("entry"));
                }
                if (operations.getJSONObject(i).containsKey("push")) {
                    // a conversion ("push" type): it makes a bill of that entity whose "link" field holds the source id
                    op.put("push", operations.getJSONObject(i).getString("push"));
                    op.put("link", operations.getJSONObject(i).getString("link"));
                }
                if (operations.getJSONObject(i).containsKey("param")) {
                    // a push whose new bill's id goes back as this custom show parameter of the result's interaction context
                    op.put("param", operations.getJSONObject(i).getString("param"));
                }
                if (operations.getJSONObject(i).containsKey("linked")) {
                    // it finds the bill of that entity whose "link" field holds the source id, and hands on its id
                    op.put("linked", operations.getJSONObject(i).getString("linked"));
                    op.put("link", operations.getJSONObject(i).getString("link"));
                }
                if (operations.getJSONObject(i).containsKey("fails")) {
                    // rows the operation's own work reports an error for: a serialized filter ({"p", "cp", "v"}) and the message
                    op.put("fails", operations.getJSONObject(i).getJSONObject("fails").toJSONString());
                    op.put("message", operations.getJSONObject(i).getString("message"));
                }
                op.put("name", name);
                type.getOperations().add(op);
            }
            Store.get().define(entity, type);
        }
    }

    private static void fields(EntityType type, JSONObject fields) {
        for (String name : fields == null ? new java.util.HashSet<String>() : fields.keySet()) {
            JSONObject f = fields.getJSONObject(name);
            String kind = f.getString("type") == null ? "TextProp" : f.getString("type");
            FieldProp prop;
            switch (kind) {
                case "TextProp":
                    prop = new TextProp(name);
                    break;
                case "MulBasedataProp":
                    prop = new MulBasedataProp(name);
                    break;
                case "ComboProp":
                    ComboProp combo = new ComboProp(name);
                    for (Object item : f.getJSONArray("items") == null ? new JSONArray() : f.getJSONArray("items")) {
                        combo.getComboItems().add(new ValueMapItem(String.valueOf(item), new LocaleString(String.valueOf(item))));
                    }
                    prop = combo;
                    break;
                case "MainOrgProp":
                    MainOrgProp mainOrg = new MainOrgProp(name);
                    mainOrg.setOrgFunc(f.getString("orgFunc"));
                    prop = mainOrg;
                    break;
                case "IntegerProp":
                    prop = new kd.bos.entity.property.IntegerProp(name);
                    break;
                case "BooleanProp":
                    prop = new kd.bos.entity.property.BooleanProp(name);
                    break;
                case "TimeProp":
                    prop = new kd.bos.entity.property.TimeProp(name);
                    break;
                case "DecimalProp":
                    prop = new kd.bos.entity.property.DecimalProp(name);
                    break;
                case "AmountProp":
                    prop = new kd.bos.entity.property.AmountProp(name);
                    break;
                case "OrgProp":
                    prop = new OrgProp(name);
                    break;
                case "BasedataProp":
                    prop = new BasedataProp(name);
                    break;
                default:
                    prop = new FieldProp(name);
                    break;
            }
            if (prop instanceof BasedataProp) {
                ((BasedataProp) prop).setBaseEntityId(f.getString("baseEntity") == null && prop instanceof OrgProp ? "bos_org" : f.getString("baseEntity"));
            }
            prop.setMustInput(f.getBooleanValue("mustInput"));
            if (f.getString("name") != null) {
                prop.setDisplayName(new LocaleString(f.getString("name")));
            }
            prop.setParent(type);
            DynamicProperty old = (DynamicProperty) type.getProperty(name);
            if (old != null) {
                type.getProperties().remove(old);
            }
            type.getProperties().add(prop);
        }
    }
}
