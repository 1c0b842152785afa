package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.ReportInputType;
import lombok.Getter;
import lombok.Setter;

/**
 * The setting of one plan subject on a template: input way, formula, sub-template, hidden flag, child subjects.
 */
@Getter
@Setter
public class TemplateAccountSetting implements Serializable {

    private Long id;
    private Long accountMemId;
    private long childTemplateId;
    private String formula;
    private ReportInputType inputType;
    private boolean hideInReport;
    private List<TemplateAccountSetting> children = new ArrayList<>();

    /** Every descendant setting, parents before their children. */
    public List<TemplateAccountSetting> getAllChildSetting() {
        List<TemplateAccountSetting> all = new ArrayList<>();
        for (TemplateAccountSetting child : children) {
            all.add(child);
            all.addAll(child.getAllChildSetting());
        }
        return all;
    }
}
