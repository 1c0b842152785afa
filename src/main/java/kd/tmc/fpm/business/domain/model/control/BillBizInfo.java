package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * The business bill an execution record was written for.
 */
@Getter
@Setter
public class BillBizInfo implements Serializable {

    private Long billId;
    private String billNo;
}
