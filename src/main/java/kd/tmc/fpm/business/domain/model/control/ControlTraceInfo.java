package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The control trace of one execution record: the execution records linked with it (its original and related records,
 * and those that name it as theirs).
 */
@Getter
@Setter
public class ControlTraceInfo implements Serializable {

    private Long executeRecordId;
    private List<PlanExecuteRecord> executeRecordList = new ArrayList<>();
}
