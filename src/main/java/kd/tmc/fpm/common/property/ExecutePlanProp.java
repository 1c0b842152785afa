package kd.tmc.fpm.common.property;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 计划执行记录（fpm_executeplan）的字段标识。
 */
public class ExecutePlanProp {

    /** 关联执行记录分录展示的字段，分录字段为 “relate_” 加字段标识 */
    public static final List<String> SELECT_RELATE_PROPS = Collections.unmodifiableList(Arrays.asList(
            "id", "billno", "billbizetype", "bizbillid", "bizbillcode", "planexecuteop", "createtime"));

    /** 查询关联执行记录时加载的字段 */
    public static final String SELECT_RELATE_QUERY_PROPS = String.join(",", SELECT_RELATE_PROPS);
}
