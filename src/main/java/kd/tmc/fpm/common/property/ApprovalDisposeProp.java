package kd.tmc.fpm.common.property;

/**
 * 报批处理单（fpm_approvaldispose）的字段标识。
 */
public class ApprovalDisposeProp {

    /**
     * 从收支采集单（fpm_inoutcollect）带入分录的字段，逗号分隔、不含空格。
     * id 写入 entry_applyinfoid，其他字段 X 写入 entry_X。
     */
    public static final String INOUT_COLLECT_SELECT_FIELDS = "id,billno,inoutdirection";
}
