/*
 * Field identifiers for the in/out collect bill, grouped by use. They cover basic-data fields
 * filtered by applying org, head fields cleared on copy, fields locked once filled for a data
 * source, and smart-collection targets. Those targets are constant-value fields, source-link
 * fields, and fields that need no value expression when judged unique. All lists and the map are
 * read-only.
 */
package kd.tmc.fpm.common.property;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.tmc.fpm.common.enums.InoutCollectDataSourceEnum;

/**
 * 收支采集单（fpm_inoutcollect）的字段标识。
 */
public class InOutPlanCollectProp {

    /** 需要按申报组织过滤的基础资料字段 */
    public static final List<String> F7_FIELDS = Collections.unmodifiableList(Arrays.asList(
            "currency", "settletype", "opusername", "fundpurpose", "feeproject", "project"));

    /** 复制单据时清空的表头字段 */
    public static final List<String> CLEAN_FIELD_FROM_COPY = Collections.unmodifiableList(Arrays.asList(
            "sourcebill", "sourcebillid", "approvalbillid"));

    /** 按数据来源，有值时不允许修改的业务字段 */
    public static final Map<String, Set<String>> DATASOURCE_BUSINESS_FIELD_NOT_EMPTY_DISABLE_MAP;

    /** 智能采集时取固定值的目标字段 */
    public static final List<String> CONST_VAL_PROPS = Collections.unmodifiableList(Arrays.asList(
            "datasource", "approvalstatus", "applystatus"));

    /** 智能采集时由来源单据关联写入的目标字段 */
    public static final List<String> LINK_VAL_PROP = Collections.unmodifiableList(Arrays.asList(
            "sourcebill", "sourcebillid"));

    /** 作为唯一值时无需取值表达式的默认目标字段 */
    public static final List<String> DEFAULT_FIELD_MAPPING_JUDGE_UNIQUE_TARGET_PROPS = Collections.unmodifiableList(
            Arrays.asList("sourcebill", "sourcebillid"));

    static {
        // Only the intelligent-collect data source has an entry. Any other data source code gets
        // null from get, not an empty set.
        Map<String, Set<String>> map = new HashMap<>(2);
        map.put(InoutCollectDataSourceEnum.INTELLIGENT_COLLECT.getCode(), Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "applyorg", "fundorg", "inoutdirection", "currency", "expectcashamount", "expectdate",
                "fundpurpose", "settletype", "opusername"))));
        DATASOURCE_BUSINESS_FIELD_NOT_EMPTY_DISABLE_MAP = Collections.unmodifiableMap(map);
    }
}
