/*
 * Holds three display options with Lombok accessors; both lists start empty, so adding to them
 * needs no null check.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;
import lombok.Getter;
import lombok.Setter;

/**
 * 计划调整表的显示条件：列上显示的调整参照、所选明细期间、是否只显示调整项。
 */
@Getter
@Setter
public class PlanChangeHeader implements Serializable {

    private List<PlanChangeReferIndex> referIndexS = new ArrayList<>();
    private List<Long> detailPeriods = new ArrayList<>();
    /**
     * Boxed, so it stays null until set.
     */
    private Boolean showAdjustSubjects;
}
