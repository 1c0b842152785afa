// Stand-in for the sibling module's expression dialog helper (kd.tmc.fbp): takes back what a condition dialog returns.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ExpressionFromHelper {

    /**
     * The condition dialog hands back its condition as JSON: it is kept in the tag field, and its description shown in the
     * field. Closing without a condition changes nothing.
     */
    public static void dealCallbackOfCloseForm(ClosedCallBackEvent evt, String fieldSign, String tagSign, AbstractFormPlugin plugin) {
        Object returnData = evt.getReturnData();
        if (returnData == null || returnData.toString().trim().isEmpty()) {
            return;
        }
        String conditionJson = returnData.toString();
        CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
        plugin.getModel().setValue(tagSign, conditionJson);
        plugin.getModel().setValue(fieldSign, condition.getExprDesc());
    }
}
