/*
 * Pairs one bill entry id with its available balance results; the query service adds exactly one
 * item per entry it returns.
 */
package kd.tmc.fpm.business.dataproc.openapi.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 业务单据一个分录行的余额查询结果
 */
public class BalanceQueryResult implements Serializable {

    private Long entryId;

    /**
     * Starts as an empty list so the service can add to it without a null check; the setter
     * replaces it.
     */
    private List<BalanceQueryAvailableResult> balanceQueryAvailableResultList = new ArrayList<>();

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public List<BalanceQueryAvailableResult> getBalanceQueryAvailableResultList() {
        return balanceQueryAvailableResultList;
    }

    public void setBalanceQueryAvailableResultList(List<BalanceQueryAvailableResult> balanceQueryAvailableResultList) {
        this.balanceQueryAvailableResultList = balanceQueryAvailableResultList;
    }
}
