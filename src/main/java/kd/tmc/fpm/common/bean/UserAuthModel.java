package kd.tmc.fpm.common.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a user may see: the fund plan systems and the report org members (fpm_member) of them.
 */
public class UserAuthModel implements Serializable {

    private List<Long> systemIds = new ArrayList<>();

    private List<Long> orgIds = new ArrayList<>();

    private boolean hasAllOrgPerm;

    public List<Long> getSystemIds() {
        return systemIds;
    }

    public void setSystemIds(List<Long> systemIds) {
        this.systemIds = systemIds;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public boolean isHasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    public void setHasAllOrgPerm(boolean hasAllOrgPerm) {
        this.hasAllOrgPerm = hasAllOrgPerm;
    }
}
