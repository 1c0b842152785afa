/*
 * Builds one control execution parameter per bill header or entry row for each enabled
 * execute-control match rule of the bill's entity. toParam fills each parameter's system, rule and
 * bill ids and its dimension match values. Only after every bill is done does the context's
 * post-processor list run over the whole list, so post-processors see and may change all
 * parameters at once.
 */
package kd.tmc.fpm.business.service.rpc.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.common.enums.MatchRuleFetchPurposeEnum;

/**
 * 按业务单据生成控制执行参数。单据按其已启用的执行控制取数规则（fpm_matchrule：bodysys、businessbill 为单据标识、enable、
 * fetchpurpose、linkentity 为取数的分录，为单据标识时取单据头）匹配体系：规则分录 entryentity 中 entry_dimensiontype 为
 * fpm_dimension 的行把体系维度 entry_dimensiondetail 对应到单据字段 entry_businessbillfield（分录字段写作 “分录.字段”）。
 * 关联分录的每一行（或单据头）生成一个参数，再依次经上下文的后置处理。
 */
public class GenerateControlExecLogParamHelper {

    /**
     * Rule entry rows whose entry_dimensiontype equals this value carry dimension mappings;
     * toParam skips all other rows.
     */
    private static final String DIMENSION_ENTITY = "fpm_dimension";

    /**
     * Null bills are skipped. Parameters come out grouped by bill, then by rule in ascending id
     * order, then by row order.
     */
    public static List<ControlExcuteServiceLogParamDTO> generatePlanExecuteRecordParamsOfWrite(DynamicObject[] bills, ControlContext context) {
        List<ControlExcuteServiceLogParamDTO> paramList = new ArrayList<>(16);
        for (DynamicObject bill : bills) {
            if (bill == null) {
                continue;
            }
            String entityName = bill.getDataEntityType().getName();
            QFilter filter = new QFilter("businessbill", "=", entityName).and("enable", "=", "1")
                    .and("fetchpurpose", "=", MatchRuleFetchPurposeEnum.EXECUTE_CONTROL.getCode());
            for (DynamicObject rule : BusinessDataServiceHelper.load("fpm_matchrule", "id,bodysys,linkentity,entryentity", filter.toArray(), "id")) {
                String linkEntity = rule.getString("linkentity");
                // A rule whose linkentity is empty or names the bill itself reads from the bill
                // header, which gives one parameter per bill.
                boolean head = linkEntity == null || Objects.equals(linkEntity, entityName);
                List<DynamicObject> rows = head ? Collections.singletonList(bill) : bill.getDynamicObjectCollection(linkEntity);
                for (DynamicObject row : rows) {
                    // linkEntity is passed only for entry rows, so toParam knows when to strip the
                    // "entry." prefix and read from the row.
                    paramList.add(toParam(bill, row, head ? null : linkEntity, rule));
                }
            }
        }
        // Post-processors run in list order on the shared list, so each one sees the changes of
        // the ones before it.
        for (IControlExecuteParamPostProcessor postProcessor : context.getPostProcessorList()) {
            postProcessor.postProcess(context, paramList);
        }
        return paramList;
    }

    /**
     * Copies the rule's system and id and the bill id, then fills the match map with one value per
     * dimension row of the rule.
     */
    private static ControlExcuteServiceLogParamDTO toParam(DynamicObject bill, DynamicObject row, String linkEntity, DynamicObject rule) {
        ControlExcuteServiceLogParamDTO param = new ControlExcuteServiceLogParamDTO();
        param.setSystemId(rule.getLong("bodysys"));
        param.setMatchRuleId(rule.getLong("id"));
        param.setBizBillId(bill.getLong("id"));
        for (DynamicObject ruleEntry : rule.getDynamicObjectCollection("entryentity")) {
            if (!DIMENSION_ENTITY.equals(ruleEntry.getString("entry_dimensiontype"))) {
                continue;
            }
            String field = ruleEntry.getString("entry_businessbillfield");
            // With linkEntity "entry", the field "entry.amount" is read as row.get("amount"),
            // while a field without that prefix, such as "org", is read from the bill header.
            Object value = linkEntity != null && field != null && field.startsWith(linkEntity + ".")
                    ? row.get(field.substring(linkEntity.length() + 1)) : bill.get(field);
            // Base data values are reduced to their primary key, so the match map holds ids rather
            // than whole objects.
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            // Null and empty values are left out, so that dimension is absent from the match map
            // rather than mapped to nothing.
            if (value != null && !"".equals(value)) {
                param.getMatchValueMap().put(ruleEntry.getLong("entry_dimensiondetail"), value);
            }
        }
        return param;
    }
}
