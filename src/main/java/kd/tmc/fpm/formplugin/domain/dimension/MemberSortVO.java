/*
 * Plain mutable holder that pairs a member id with the sort code it had before a reordering and
 * the one it gets after.
 */
package kd.tmc.fpm.formplugin.domain.dimension;

public class MemberSortVO {

    Long memberId;

    /**
     * The sort code held before the change, kept next to the new one so that both values travel
     * together.
     */
    String oldSortCode;

    String newSortCode;


    public MemberSortVO(Long memberId, String oldSortCode, String newSortCode){
        this.memberId = memberId;
        this.oldSortCode = oldSortCode;
        this.newSortCode = newSortCode;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public String getOldSortCode() {
        return oldSortCode;
    }

    public void setOldSortCode(String oldSortCode) {
        this.oldSortCode = oldSortCode;
    }

    public String getNewSortCode() {
        return newSortCode;
    }

    public void setNewSortCode(String newSortCode) {
        this.newSortCode = newSortCode;
    }
}
