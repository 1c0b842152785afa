package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * One execution record (fpm_executeplan) and the business bill behind it.
 */
@Getter
@Setter
public class PlanExecuteRecord implements Serializable {

    private Long id;
    private BillBizInfo billBizInfo;
}
