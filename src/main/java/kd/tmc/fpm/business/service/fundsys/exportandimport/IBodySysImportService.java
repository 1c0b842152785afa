/*
 * Declares the system import service and the three outcomes an import can report.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport;

/**
 * 体系导入服务
 */
public interface IBodySysImportService {

    /**
     * 导入结果：全部成功、部分成功、全部失败
     */
    enum Status {
        SUCCESS, SOME_SUCCESS, FAILED;

        /**
         * @param name 状态名称
         * @return 状态，名称为空或不是已知状态时为 FAILED
         */
        public static Status getStatus(String name) {
            // Matches the constant name exactly and is case sensitive. A null or unknown name
            // matches nothing and falls through to FAILED.
            for (Status status : values()) {
                if (status.name().equals(name)) {
                    return status;
                }
            }
            return FAILED;
        }
    }
}
