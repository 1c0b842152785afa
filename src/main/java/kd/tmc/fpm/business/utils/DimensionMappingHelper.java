/*
 * Builds maps from dimension numbers to the form or bill field names used to place dimension
 * members into entry rows. Most maps are fixed. getEvaluateDetailMappingWithoutEntry reuses the
 * link-execution map with its field prefix swapped, and getQueryBalanceExtraMappingWithoutEntry
 * queries which detail plan fields a system has enabled. Every map is a LinkedHashMap, so callers
 * see entries in insertion order. Only the query method reads systemId, so the other maps are the
 * same for every system.
 */
package kd.tmc.fpm.business.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;

/**
 * 维度与界面分录字段的对应。
 */
public class DimensionMappingHelper {

    /**
     * 明细金额核定界面明细分录（detail_entryentity）的维度字段：维度编码 -> 字段，自定义维度的编码为 “Custom_序号”；明细维度编码 ->
     * 字段（合同编号、合同名称、计划日期为文本列 detail_detailext1..3）。
     *
     * @param systemId 体系id
     * @return 维度编码 -> 字段
     */
    public static Map<String, String> getEvaluateDetailMappingWithoutEntry(Long systemId) {
        Map<String, String> mapping = new LinkedHashMap<>(16);
        mapping.put(DimensionType.ORG.getNumber(), "detail_reportorg");
        mapping.put(DimensionType.SUBJECTS.getNumber(), "detail_subject");
        mapping.put(DimensionType.CURRENCY.getNumber(), "detail_currency");
        mapping.put(DimensionType.PERIOD.getNumber(), "detail_period");
        mapping.put(DimensionType.COMPANY.getNumber(), "detail_company");
        mapping.put(DimensionType.SETTLEMENT_TYPE.getNumber(), "detail_settletype");
        // There are three custom dimension slots: the custom dimension number followed by "_2",
        // for example, maps to detail_extmem2id.
        for (int seq = 1; seq <= 3; seq++) {
            mapping.put(DimensionType.CUSTOM.getNumber() + "_" + seq, "detail_extmem" + seq + "id");
        }
        // Detail dimensions reuse the link-execution fields with "limit_" replaced by "detail_",
        // so limit_detailext1 becomes detail_detailext1; they come after the main dimensions in
        // iteration order.
        getLinkExecDetailMappingWithoutEntry(systemId).forEach((number, field) -> mapping.put(number, field.replace("limit_", "detail_")));
        return mapping;
    }

    /**
     * 执行记录联查界面额度分录（limit_entry）的明细维度字段：明细维度编码 -> 字段；文本列（limit_detailext*）显示成员名称。
     *
     * @param systemId 体系id
     * @return 明细维度编码 -> 字段
     */
    public static Map<String, String> getLinkExecDetailMappingWithoutEntry(Long systemId) {
        Map<String, String> mapping = new LinkedHashMap<>(16);
        // The three text columns detailext1, detailext2 and detailext3 hold contract number,
        // contract name and plan date, in that order; getEvaluateDetailMappingWithoutEntry depends
        // on these names through its prefix swap.
        mapping.put(DetailDimType.CONNTERPARTY_TYPE.getNumber(), "limit_opusertype");
        mapping.put(DetailDimType.COUNTERPARTY_NAME.getNumber(), "limit_opusername");
        mapping.put(DetailDimType.BANK_CATE.getNumber(), "limit_bankcate");
        mapping.put(DetailDimType.BUSINESS_PARTNER.getNumber(), "limit_businesspartner");
        mapping.put(DetailDimType.BANK_ACCOUNT.getNumber(), "limit_bankaccount");
        mapping.put(DetailDimType.CONTRACT_NO.getNumber(), "limit_detailext1");
        mapping.put(DetailDimType.CONTRACT_NAME.getNumber(), "limit_detailext2");
        mapping.put(DetailDimType.PLAN_DATE.getNumber(), "limit_detailext3");
        return mapping;
    }

    /**
     * 业务单据上承载明细维度的字段：明细维度编码 -> 字段
     *
     * @param systemId   体系id
     * @param entityName 单据（fpm_executeplan 等）
     * @return 明细维度编码 -> 字段
     */
    public static Map<String, String> getDetailExtraFieldsMapping(Long systemId, String entityName) {
        Map<String, String> mapping = new LinkedHashMap<>(16);
        // These field names have no entry prefix, and neither systemId nor entityName changes the
        // result.
        mapping.put(DetailDimType.CONNTERPARTY_TYPE.getNumber(), "opusertype");
        mapping.put(DetailDimType.COUNTERPARTY_NAME.getNumber(), "opusername");
        mapping.put(DetailDimType.BANK_CATE.getNumber(), "bankcate");
        mapping.put(DetailDimType.BUSINESS_PARTNER.getNumber(), "businesspartner");
        mapping.put(DetailDimType.BANK_ACCOUNT.getNumber(), "bankaccount");
        mapping.put(DetailDimType.CONTRACT_NO.getNumber(), "contractno");
        mapping.put(DetailDimType.CONTRACT_NAME.getNumber(), "contractname");
        mapping.put(DetailDimType.PLAN_DATE.getNumber(), "plandate");
        return mapping;
    }

    /**
     * 额度查询界面明细分录（detail_entryentity）的文本列（detail_detailext*，显示明细计划字段的名称与取值）：体系已启用的明细计划字段
     * （fpm_detailplanfields）中的合同编号、合同名称、计划日期，明细维度编码 -> 字段。
     *
     * @param systemId 体系id
     * @return 明细维度编码 -> 字段
     */
    public static Map<String, String> getQueryBalanceExtraMappingWithoutEntry(Long systemId) {
        Map<String, String> mapping = new LinkedHashMap<>(4);
        // A type's position in this array fixes its column: contract number is detailext1,
        // contract name is detailext2 and plan date is detailext3, even when an earlier one is
        // disabled. So a system that enables only plan date still maps it to detail_detailext3.
        DetailDimType[] textTypes = {DetailDimType.CONTRACT_NO, DetailDimType.CONTRACT_NAME, DetailDimType.PLAN_DATE};
        for (int seq = 1; seq <= textTypes.length; seq++) {
            String number = textTypes[seq - 1].getNumber();
            // Each call runs three existence queries, one per text type, on this system's
            // fpm_detailplanfields rows that have enable "1" and a matching detaildimtype.
            if (QueryServiceHelper.exists("fpm_detailplanfields", new QFilter("bodysys", "=", systemId)
                    .and("enable", "=", "1").and("detaildimtype", "=", number).toArray())) {
                mapping.put(number, "detail_detailext" + seq);
            }
        }
        return mapping;
    }
}
