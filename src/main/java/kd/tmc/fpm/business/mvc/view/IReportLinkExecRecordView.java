package kd.tmc.fpm.business.mvc.view;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.LimitRecordDTO;
import kd.tmc.fpm.business.domain.model.report.LinkExecRecordParamDTO;

/**
 * The execution record link-up page, as its controller sees it.
 */
public interface IReportLinkExecRecordView {

    void initializeLimitEntry(List<LimitRecordDTO> limitRecordDTOList, LinkExecRecordParamDTO queryParam);

    void showErrMessage(List<String> list);

    void showSuccessMessage(String message);
}
