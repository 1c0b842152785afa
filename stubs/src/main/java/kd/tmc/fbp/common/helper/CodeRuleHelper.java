// Stand-in for the sibling module's code rule helper (kd.tmc.fbp): the next number of the entity's code rule (store entity bos_coderule: bizobject, prefix, seqlength, currentseq).
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRuleHelper {

    /** The rule's prefix and next serial number (the serial is kept), or null when the entity has no rule. */
    public static String generateNumber(String entityName, DynamicObject dataObj, String orgId, String ruleId) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bos_coderule", "bizobject,prefix,seqlength,currentseq",
                new QFilter[]{new QFilter("bizobject", "=", entityName)});
        if (rule == null) {
            return null;
        }
        long seq = rule.getLong("currentseq") + 1;
        rule.set("currentseq", seq);
        SaveServiceHelper.save(new DynamicObject[]{rule});
        String serial = String.valueOf(seq);
        StringBuilder number = new StringBuilder(rule.getString("prefix") == null ? "" : rule.getString("prefix"));
        for (int i = serial.length(); i < rule.getInt("seqlength"); i++) {
            number.append('0');
        }
        return number.append(serial).toString();
    }
}
