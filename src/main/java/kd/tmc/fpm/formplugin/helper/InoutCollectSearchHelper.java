/*
 * Opens link-search views for a fpm_inoutcollect bill: its upstream source bill, its downstream
 * plan reports, its approval record, and the bills generated from a template. Each of upSearch and
 * downSearch has three overloads that chain together. The list-view overload requires exactly one
 * selected row and passes that row's primary key on. The key overload loads the bill and passes it
 * to the entity overload. The entity overload checks the bill's fields and shows a tip and returns
 * if they are missing; otherwise it builds a view-mode FormShowParameter that opens in a new main
 * tab.
 */
package kd.tmc.fpm.formplugin.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.InoutCollectApprovalStatusEnum;
import kd.tmc.fpm.common.enums.InoutCollectDataSourceEnum;
import kd.tmc.fpm.common.enums.LinkSearchSubTypeEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 收支归集上下游链查
 */
public class InoutCollectSearchHelper {

    public static void upSearch(DynamicObject dataEntity, IFormView view) {
        String dataSource = dataEntity.getString("datasource");
        // Only the intelligent-collect data source has an upstream bill. Any other value, null
        // included, ends here with a tip, because StringUtils.equals is null-safe.
        if (!StringUtils.equals(dataSource, InoutCollectDataSourceEnum.INTELLIGENT_COLLECT.getCode())) {
            view.showTipNotification(ResManager.loadKDString("数据来源非智能采集，无上游单据。",
                    "InoutCollectSearchHelper_0", "tmc-fpm-formplugin"));
            return;
        }

        Long sourceBillId = dataEntity.getLong("sourcebillid");
        DynamicObject sourceBillObject = dataEntity.getDynamicObject("sourcebill");
        // The referenced object's primary key is cast to String and used below as both the form
        // entity name and the search entity name.
        String sourceBill = sourceBillObject == null ? null : (String) sourceBillObject.getPkValue();
        // Both the upstream id and the upstream entity name are needed to find the record, so
        // missing either one stops here.
        if (EmptyUtil.isEmpty(sourceBillId) || EmptyUtil.isEmpty(sourceBill)) {
            view.showTipNotification(ResManager.loadKDString("没有关联的上游数据，请检查数据是否正确。",
                    "InoutCollectSearchHelper_1", "tmc-fpm-formplugin"));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // upSearch, downSearch and approvalRecord all open fpm_linksubreport. The custom
        // parameters set after this line choose which entity that form opens, which entity it
        // searches, which ids it shows and which link-search subtype it uses.
        showParameter.setFormId("fpm_linksubreport");
        showParameter.setCustomParam("param_from_link_search_child", true);
        showParameter.setCustomParam("FORM_ENTITY_NAME", sourceBill);
        showParameter.setCustomParam("SEARCH_ENTITY_NAME", sourceBill);
        // ENTITY_IDS is always passed as a list, even for the single upstream id.
        showParameter.setCustomParam("ENTITY_IDS", Collections.singletonList(sourceBillId));
        showParameter.setCustomParam("LINK_SEARCH_SUB_PARAM", LinkSearchSubTypeEnum.LINK_SEARCH_INOUT_UP_SEARCH.getType().getName());

        // The bill number fills the %s placeholder, so billno "A1" gives the caption "(A1)上查".
        String caption = ResManager.loadKDString("(%s)上查", "InoutCollectSearchHelper_2",
                "tmc-fpm-formplugin", dataEntity.getString("billno"));
        showParameter.setCaption(caption);
        view.showForm(showParameter);
    }

    public static void upSearch(Object pkValue, IFormView view) {
        // Loads the bill by primary key; the entity overload then reads datasource, sourcebillid,
        // sourcebill and billno from it.
        DynamicObject dynamicObject = TmcDataServiceHelper.loadSingle(pkValue, "fpm_inoutcollect");
        upSearch(dynamicObject, view);
    }

    public static void upSearch(IListView view) {
        ListSelectedRowCollection selectedRows = view.getSelectedRows();
        // An empty selection and a multi-row selection are both rejected, so only exactly one row
        // goes on.
        if (CollectionUtils.isEmpty(selectedRows) || selectedRows.size() > 1) {
            view.showTipNotification(ResManager.loadKDString("请选择一条数据。",
                    "InoutCollectSearchHelper_3", "tmc-fpm-formplugin"));
            return;
        }

        ListSelectedRow listSelectedRow = selectedRows.get(0);
        // The list view also acts as the IFormView that shows the tip or opens the form further
        // down the chain.
        upSearch(listSelectedRow.getPrimaryKeyValue(), view);

    }

    public static void downSearch(DynamicObject dataEntity, IFormView view) {
        // The downstream targets come from the entry rows, so a bill with no entries has no plan
        // report to show.
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            view.showTipNotification(ResManager.loadKDString("无关联的计划编制数据。",
                    "InoutCollectSearchHelper_4", "tmc-fpm-formplugin"));
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Each entry's related plan report id is collected and duplicates are removed, so entries
        // pointing at reports 5, 5 and 7 give [5, 7].
        List<Long> pkList = dynamicObjectCollection.stream().map(dynamicObject -> dynamicObject.getLong("entry_relateplanreportid")).distinct().collect(Collectors.toList());
        showParameter.setFormId("fpm_linksubreport");
        showParameter.setCustomParam("param_from_link_search_child", true);
        // The form entity is fpm_reportplan, while searching and listing use fpm_report, shown
        // through the bos_treelist list form.
        showParameter.setCustomParam("FORM_ENTITY_NAME", "fpm_reportplan");
        showParameter.setCustomParam("SEARCH_ENTITY_NAME", "fpm_report");
        showParameter.setCustomParam("LIST_ENTITY_NAME", "fpm_report");
        showParameter.setCustomParam("ENTITY_IDS", pkList);
        showParameter.setCustomParam("LIST_FORM_ID", "bos_treelist");
        showParameter.setCustomParam("LINK_SEARCH_SUB_PARAM", LinkSearchSubTypeEnum.LINK_SEARCH_REPORT_PLAN.getType().getName());

        String caption = ResManager.loadKDString("(%s)下查计划编制", "InoutCollectSearchHelper_5",
                "tmc-fpm-formplugin", dataEntity.getString("billno"));
        showParameter.setCaption(caption);
        view.showForm(showParameter);

    }

    public static void downSearch(Object pkValue, IFormView view) {
        DynamicObject dynamicObject = TmcDataServiceHelper.loadSingle(pkValue, "fpm_inoutcollect");
        downSearch(dynamicObject, view);
    }

    public static void downSearch(IListView view) {
        ListSelectedRowCollection selectedRows = view.getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows) || selectedRows.size() > 1) {
            view.showTipNotification(ResManager.loadKDString("请选择一条数据。",
                    "InoutCollectSearchHelper_6", "tmc-fpm-formplugin"));
            return;
        }

        ListSelectedRow listSelectedRow = selectedRows.get(0);
        downSearch(listSelectedRow.getPrimaryKeyValue(), view);
    }

    public static void approvalRecord(IFormView view, DynamicObject inoutBill) {
        String approvalStatus = inoutBill.getString("approvalstatus");
        // Only the not-approved code blocks the lookup; any other status, empty included,
        // continues to the approval record.
        if (StringUtils.equals(approvalStatus, InoutCollectApprovalStatusEnum.NOT_APPROVAL.getCode())) {
            view.showTipNotification(ResManager.loadKDString("单据未报批",
                    "InoutCollectSearchHelper_7", "tmc-fpm-formplugin"));
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        // The bill's approvalbillid is the one id that is searched in fpm_approvaldispose.
        List<Long> pkList = Collections.singletonList(inoutBill.getLong("approvalbillid"));
        showParameter.setFormId("fpm_linksubreport");
        showParameter.setCustomParam("param_from_link_search_child", true);
        showParameter.setCustomParam("FORM_ENTITY_NAME", "fpm_approvaldispose");
        showParameter.setCustomParam("SEARCH_ENTITY_NAME", "fpm_approvaldispose");
        showParameter.setCustomParam("ENTITY_IDS", pkList);
        showParameter.setCustomParam("LINK_SEARCH_SUB_PARAM", LinkSearchSubTypeEnum.LINK_SEARCH_APPROVAL.getType().getName());

        String caption = ResManager.loadKDString("(%s)下查报批单", "InoutCollectSearchHelper_8",
                "tmc-fpm-formplugin", inoutBill.getString("billno"));
        showParameter.setCaption(caption);
        view.showForm(showParameter);

    }

    public static void approvalRecord(IListView view) {
        ListSelectedRowCollection selectedRows = view.getSelectedRows();
        // This overload checks the size directly and reuses the message key
        // InoutCollectSearchHelper_3.
        if (selectedRows.size() != 1) {
            view.showTipNotification(ResManager.loadKDString("请选择一条数据。",
                    "InoutCollectSearchHelper_3", "tmc-fpm-formplugin"));
            return;
        }
        // Only the four fields that the entity overload reads are loaded, so any new field read
        // there must also be added here.
        String selectFields = String.join(",", "id", "billno", "approvalstatus", "approvalbillid");
        DynamicObject inoutBill = TmcDataServiceHelper.loadSingle(selectedRows.get(0).getPrimaryKeyValue(), "fpm_inoutcollect", selectFields);
        approvalRecord(view, inoutBill);
    }

    public static void viewGeneratedRecord(IFormView view, DynamicObject dynamicObject) {
        // Finds every fpm_inoutcollect bill whose crontemplateid equals this template's primary
        // key, loading only their ids.
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_inoutcollect", "id", new QFilter[]{
                new QFilter("crontemplateid", "=", dynamicObject.getPkValue())
        });
        // A null or empty result shows a tip, and no form opens.
        if (Objects.isNull(load) || load.length == 0) {
            view.showTipNotification(ResManager.loadKDString("无关联数据", "InoutCollectSearchHelper_9", "tmc-fpm-formplugin"));
            return;
        }

        String caption = ResManager.loadKDString("模板(%s)联查已生成记录", "InoutCollectSearchHelper_10", "tmc-fpm-formplugin", dynamicObject.getString("billno"));
        // Unlike the other lookups, this one builds its parameter through LinkSearchSubFormHelper.
        // The form, search form and list form are all fpm_inoutcollect, and the ids are those of
        // every matched bill. The supplier is called once, right away.
        Supplier<FormShowParameter> formSupplier = () -> LinkSearchSubFormHelper.createLinkSearchFormShow(
                LinkSearchSubFormHelper.LinkSearchFormParam.builder()
                        .formId("fpm_inoutcollect")
                        .searchFormNumber("fpm_inoutcollect")
                        .searchIds(Arrays.stream(load).map(DataEntityBase::getPkValue).collect(Collectors.toList()))
                        .listForm("fpm_inoutcollect")
                        .linkSearchSubTypeEnum(LinkSearchSubTypeEnum.LINK_SEARCH_INOUT_RECORD)
                        .caption(caption)
                        .build()
        );
        FormShowParameter formShowParameter = formSupplier.get();
        view.showForm(formShowParameter);
    }
}
