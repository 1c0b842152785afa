package kd.tmc.fpm.business.spread.export;

import kd.bos.dataentity.Tuple;

/**
 * 报表导出
 */
public interface IReportFormsExport {

    /**
     * @return (true, 文件下载地址)，或 (false, 错误信息)
     */
    Tuple<Boolean, String> export();
}
