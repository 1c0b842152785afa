/*
 * Callbacks the amount evaluation page gives its controller: filling the main record and its
 * sub-entries, telling whether it was opened from a search, and showing messages.
 */
package kd.tmc.fpm.business.mvc.view;

import java.util.List;

import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecordMore;
import kd.tmc.fpm.business.mvc.service.dto.WaitApprovedAmountAmtInfoResultDTO;

/**
 * 金额核定界面：控制器加载或保存后回调。
 */
public interface IEvaluateView {

    void initialize(ApprovedAmountRecordMore record);

    void initializeSubEntry(List<WaitApprovedAmountAmtInfoResultDTO> resultList);

    boolean isFromSearch();

    void showErrMessage(List<String> errMessageList);

    void showSuccessMessage(String successMessage);
}
