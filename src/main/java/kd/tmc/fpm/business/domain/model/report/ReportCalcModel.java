package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * What the sheet currently shows of a report: the members chosen for the page dimensions.
 */
@Getter
@Setter
public class ReportCalcModel implements Serializable {

    private List<ReportCalcVal> pageDimValList = new ArrayList<>();
}
