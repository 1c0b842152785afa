package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import lombok.Getter;
import lombok.Setter;

/**
 * A plan report (fpm_report) with its template and its data rows.
 */
@Getter
@Setter
public class Report implements Serializable {

    private Long id;
    private String number;
    private ReportTemplate template;
    private List<ReportData> reportDataList = new ArrayList<>();
}
