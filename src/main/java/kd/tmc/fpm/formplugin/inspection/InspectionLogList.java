/*
 * Backs the inspection log list, whose rows are limited to authorized body systems. A click on the
 * configuration column opens that configuration read-only. A body system id passed in by the
 * configuration list is stored as currModelId before the parent builds its filter items.
 */
package kd.tmc.fpm.formplugin.inspection;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.formplugin.basesetting.FpmBaseFilterPlugin;

/**
 * @description 巡检日志列表
 */
public class InspectionLogList extends FpmBaseFilterPlugin {

    /**
     * Uses the same body system property as the configuration list.
     */
    protected String getBodySystemProp() {
        return "bodysys";
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        if (fieldName.startsWith("inspection_config")) {
            // Cancelling the default link handling lets this method open the configuration itself.
            args.setCancel(true);
            BillList billList = this.getControl("billlistap");
            ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
            Long logId = (Long) currentSelectedRowInfo.getPrimaryKeyValue();
            // The log is read again by its primary key to get the configuration id. If the log is
            // no longer found, nothing opens.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("fpm_inspection_log", "inspection_config", new QFilter[]{
                    new QFilter("id", "=", logId)
            });
            if (dynamicObject == null) {
                return;
            }

            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("fpm_inspection_config");
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setPkId(dynamicObject.getLong("inspection_config"));
            billShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(billShowParameter);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // Appended on every filter pass, so only logs of body systems in getAuthBodySystemIds
        // appear.
        qFilters.add(new QFilter("bodysys.id", "in", getAuthBodySystemIds()));
    }

    @Override
    protected void initFilterItem(FilterContainerInitArgs args) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Without show parameters, the method returns before the parent's initFilterItem runs.
        if (formShowParameter == null) {
            return;
        }
        String modelId = (String) formShowParameter.getCustomParam("INSPECTION_CONFIG_MODEL_CACHE_KEY");
        if (StringUtils.isNotBlank(modelId)) {
            // A bracketed value, as cached from a list filter, is reduced to its first id, so
            // "[101, 102]" becomes "101". A blank value leaves currModelId unchanged.
            if (modelId.contains("[")) {
                String[] modelIdArr = modelId.replace("[", "").replace("]", "").split(",");
                currModelId = modelIdArr[0].trim();
            } else {
                currModelId = modelId;
            }
        }
        super.initFilterItem(args);
    }
}
