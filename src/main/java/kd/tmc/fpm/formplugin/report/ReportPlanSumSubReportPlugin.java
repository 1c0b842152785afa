/*
 * Rewrites a report's displayed filter summary, replacing placeholder field keys with readable
 * dimension captions. For each field the page cache holds a dimension number, which is resolved to
 * a DimsionEnums entry. Currency shows a fixed "summary currency" caption, and any other dimension
 * shows its own name.
 */
package kd.tmc.fpm.formplugin.report;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.fpm.common.enums.DimsionEnums;

public class ReportPlanSumSubReportPlugin extends AbstractReportFormPlugin {
    @Override
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
        String fmFilter = evt.getFormatedFilterString();
        // Only these five field keys are translated; other text in the filter string is left as
        // formatted.
        List<String> filedKeys = Arrays.asList("main_dim_member", "custompagemember1", "custompagemember2", "filter_row_01","filter_row_02");
        for (String fieldKey : filedKeys) {
            String dimType = this.getPageCache().get(fieldKey);
            // A key with no cached dimension stays in the text unchanged.
            if(Objects.isNull(dimType)){
                continue;
            }
            DimsionEnums dimsionEnums = DimsionEnums.getDimsionByNumber(dimType);
            // String.replace swaps every occurrence; e.g. if "filter_row_01" is cached with the
            // currency dimension's number, each "filter_row_01" becomes the loaded
            // summary-currency caption.
            fmFilter = fmFilter.replace(fieldKey, getCaption(dimsionEnums));
        }
        evt.setFormatedFilterString(fmFilter);
        super.formatDisplayFilterField(evt);
    }


    private String getCaption(DimsionEnums dimType){
        if(Objects.equals(DimsionEnums.CURRENCY, dimType)){
            return ResManager.loadKDString("汇总币种","ReportPlanSumSubReportSpreadPlugin_1","tmc-fpm-formplugin", new Object[0]);
        }
        return dimType.getName();
    }
}
