/*
 * Wraps a balance query outcome and is built through two factories. success fills the rows, and
 * fail records a message with querySuccess left false.
 */
package kd.tmc.fpm.business.domain.model.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.ToString;

/**
 * 额度查询的结果：成功时为结果行，失败时为原因。
 */
@Getter
@ToString
public class BalanceResult implements Serializable {

    private boolean querySuccess;
    private String errorMessage;
    private List<BalanceResultInfo> balanceResultInfoList = new ArrayList<>();

    /**
     * Copies the given rows into the result's own list and leaves errorMessage null; a null list
     * makes addAll throw.
     */
    public static BalanceResult success(List<? extends BalanceResultInfo> infoList) {
        BalanceResult result = new BalanceResult();
        result.querySuccess = true;
        result.balanceResultInfoList.addAll(infoList);
        return result;
    }

    /**
     * Leaves querySuccess false and the row list empty, so callers should check querySuccess
     * before reading rows.
     */
    public static BalanceResult fail(String errorMessage) {
        BalanceResult result = new BalanceResult();
        result.errorMessage = errorMessage;
        return result;
    }
}
