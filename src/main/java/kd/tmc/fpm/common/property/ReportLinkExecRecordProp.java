package kd.tmc.fpm.common.property;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 执行记录联查（fpm_linkexecrecord）的字段标识。
 */
public class ReportLinkExecRecordProp {

    /** 自定义维度过滤字段，按顺序对应体系的自定义维度；额度分录中的列为 “limit_” 加字段标识 */
    public static final List<String> CUSTOM_DIM_FIELDS = Collections.unmodifiableList(Arrays.asList(
            "custom1", "custom2", "custom3"));
}
