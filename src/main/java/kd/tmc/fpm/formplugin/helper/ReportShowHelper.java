/*
 * Opens the plan report page in a new main tab, either editable or read-only, and uses the
 * report's bill number as the tab caption when the report is found.
 */
package kd.tmc.fpm.formplugin.helper;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 打开计划编制表页面（fpm_reportplan）。
 */
public class ReportShowHelper {

    /**
     * There are only static methods, so instances cannot be created.
     */
    private ReportShowHelper() {
    }

    /**
     * 在新页签打开报表，标题为报表编号。
     *
     * @param reportId 报表id
     * @param editable 是否可编辑；否则以查看方式（pageType=view）打开
     */
    public static void showReportPlanView(IFormView view, Object reportId, boolean editable) {
        // The id goes through String.valueOf, so a Long, a number or numeric text all work.
        // Non-numeric text throws NumberFormatException before any form is built.
        Long id = Long.valueOf(String.valueOf(reportId));
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setAppId("fpm");
        showParameter.setFormId("fpm_reportplan");
        showParameter.setStatus(editable ? OperationStatus.EDIT : OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("report_id", id);
        if (!editable) {
            // Read-only opening sets both the VIEW status and the pageType parameter "view", which
            // the report page receives next to report_id.
            showParameter.setCustomParam("pageType", "view");
        }
        DynamicObject report = QueryServiceHelper.queryOne("fpm_report", "billno", new QFilter("id", "=", id).toArray());
        // When no fpm_report row has this id, no caption is set and the form opens with its
        // default title.
        if (report != null) {
            showParameter.setCaption(report.getString("billno"));
        }
        view.showForm(showParameter);
    }
}
