/*
 * Backs the list of plan execution records. setFilter always limits rows to the body systems
 * returned by getAuthBodySystemIds(), and hides rows with deleteflag other than "0" unless the
 * list was opened with the custom parameter param_from_link_search_child set to true.
 * beforeBindData reads the same flag to hide list controls. Delete operations are refused. A click
 * on the bizbillcode link finds the business bill behind the clicked record and opens it in a new
 * tab.
 */
package kd.tmc.fpm.formplugin.planexecute;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.formplugin.common.FpmFilterBaseList;
import kd.tmc.fpm.formplugin.helper.LinkSearchSubFormHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @desc 执行记录列表
 *
 */
public class PlanExecuteList extends FpmFilterBaseList {
    @Override
    protected String getAuthEntityName() {
        // Entity key of the execution records, the same key used to load a record when a link is
        // clicked.
        return "fpm_executeplan";
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Filters added to this list below narrow the query that super.setFilter has already
        // prepared.
        List<QFilter> qFilters = e.getQFilters();
        // 关联反查时移除过滤条件
        ListShowParameter formShowParameter = (ListShowParameter) getView().getFormShowParameter();
        // The parameter may be missing, so the null check comes before unboxing; only an explicit
        // true takes the link-search branch.
        Boolean isFormLinkSearchChild = (Boolean) formShowParameter.getCustomParam("param_from_link_search_child");
        if (Objects.nonNull(isFormLinkSearchChild) && isFormLinkSearchChild) {
            // In this branch no deleteflag filter is added, so deleted records can appear in the
            // linked result.
            LinkSearchSubFormHelper.removeListFilterContainerFilters(formShowParameter, e);
        } else {
            // 未删除
            qFilters.add(new QFilter("deleteflag", "=", "0"));
        }
        // 体系 鉴权
        qFilters.add(new QFilter("bodysys", "in", getAuthBodySystemIds()));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only "delete" is handled; every other operation key goes ahead after
        // super.beforeDoOperation.
        switch (operateKey) {
            case "delete":
                getView().showTipNotification(ResManager.loadKDString("不允许删除执行记录，请从业务单据进行逆向操作。", "PlanExecuteList_1", "tmc-fpm-formplugin", new Object[]{}));
                // Cancelling stops the delete, so rows are never removed from this list.
                args.setCancel(true);
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Boolean isFormLinkSearchChild = (Boolean) getView().getFormShowParameter().getCustomParam("param_from_link_search_child");
        // 关联反查时，隐藏过滤容器和工具栏
        if (Objects.nonNull(isFormLinkSearchChild) && isFormLinkSearchChild) {
            getView().setVisible(Boolean.FALSE, "filtercontainerap", "baritemap");
        }
    }

    @Override
    protected String getBodySystemProp() {
        // Field keys handed to the base list; they must match fields of fpm_executeplan.
        return "bodysys";
    }

    @Override
    protected String getReportOrgProp() {
        return "reportorg";
    }

    @Override
    protected String getCurrencyProp() {
        return "currency";
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        // The clicked row is read from the grid's current selection, and its primary key is cast
        // to Long.
        BillList billList = (BillList) getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        Long executePlanId = (Long) currentSelectedRowInfo.getPrimaryKeyValue();
        if (StringUtils.equals("bizbillcode", fieldName)) {
            // The full record is loaded only to read the business bill type and bill code.
            DynamicObject dynamicObject = TmcDataServiceHelper.loadSingle(executePlanId, "fpm_executeplan");
            String billBizeType = (String) dynamicObject.getDynamicObject("billbizetype").getPkValue();
            String bizBillCode = dynamicObject.getString("bizbillcode");
            // The event is cancelled before the lookup, so it stays cancelled whether or not the
            // bill is found.
            args.setCancel(true);
            MainEntityType srcMainET = EntityMetadataCache.getDataEntityType(billBizeType);
            // The business bill is found by billno equal to the stored bizbillcode, inside the
            // entity named by the billbizetype key; a null result means no such bill exists.
            DynamicObject queryOne = QueryServiceHelper.queryOne(billBizeType, "id", new QFilter[]{new QFilter("billno", "=", bizBillCode)});
            if (Objects.isNull(queryOne)) {
                getView().showTipNotification(ResManager.loadKDString("业务单据已删除。", "PlanExecuteList_0", "tmc-fpm-formplugin", new Object[]{}));
                return;
            }
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId(billBizeType);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setCaption(srcMainET.getDisplayName().toString());
            // The form opens on the id returned by the query, not on the execution record's id.
            billShowParameter.setPkId(queryOne.get("id"));
            getView().showForm(billShowParameter);
        }
    }
}
