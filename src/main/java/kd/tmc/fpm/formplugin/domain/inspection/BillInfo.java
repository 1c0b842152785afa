/*
 * Groups failed bills by entity type, or records a match rule id, and maps each bill id to the
 * message for that failure.
 */
package kd.tmc.fpm.formplugin.domain.inspection;

import java.util.HashMap;
import java.util.Map;

public class BillInfo {

    private String entityType;

    private Long matchRuleId;

    private Map<Long, String> billFailedMap;

    public BillInfo() {
        // Starts with an empty entity type and an empty failure map.
        this("");
    }

    public BillInfo(String entityType) {
        this.entityType = entityType;
        this.billFailedMap = new HashMap<>(16);
    }

    public void addBillId(Long billId, String errorMsg) {
        // putIfAbsent keeps the first message recorded for a bill id. If id 7 is added with "a"
        // and then with "b", the map still holds "a".
        billFailedMap.putIfAbsent(billId, errorMsg);
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public Map<Long, String> getBillFailedMap() {
        return billFailedMap;
    }

    public void setBillFailedMap(Map<Long, String> billFailedMap) {
        this.billFailedMap = billFailedMap;
    }

    /**
     * Sets only matchRuleId, so entityType and billFailedMap stay null until their setters are
     * called.
     */
    public BillInfo(Long matchRuleId) {
        this.matchRuleId = matchRuleId;
    }

    public Long getMatchRuleId() {
        return matchRuleId;
    }

    public void setMatchRuleId(Long matchRuleId) {
        this.matchRuleId = matchRuleId;
    }
}
