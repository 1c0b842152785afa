/*
 * Bill edit plugin for an approval-dispose form whose entry grid holds rows copied from
 * fpm_inoutcollect records. The add-detail-plan operation checks the business type and applying
 * org first. It then opens a modal lookup list filtered to matching records that are unapproved
 * and not abandoned. When that list closes, addDetailPlan copies the picked records into new entry
 * rows and skips those already present. setDescription recomputes the total, selected, inflow and
 * outflow count labels and is rerun after binding, row clicks, entry deletion and row adding.
 * Submit runs save first, and a successful delete closes the view.
 */
package kd.tmc.fpm.formplugin.inoutpool;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.fpm.common.enums.InoutCollectApprovalStatusEnum;
import kd.tmc.fpm.common.enums.InoutCollectInoutDirectionEnum;
import kd.tmc.fpm.common.property.ApprovalDisposeProp;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ApprovalDisposeEdit extends AbstractTmcBillEdit {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        // Clicking a row changes the grid selection, so the labels are refreshed to keep the
        // selected count current.
        entryGrid.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                setDescription();
            }

            public void entryRowDoubleClick(RowClickEvent evt) {
                setDescription();
            }
        });
        // A hyperlink cell opens the source inout-collect bill read-only in a modal window, using
        // that row's entry_applyinfoid as the primary key.
        entryGrid.addHyperClickListener(hyperLinkClickEvent -> {
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            Long applyInfoId = (Long) this.getModel().getValue("entry_applyinfoid", rowIndex);
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setPkId(applyInfoId);
            billShowParameter.setFormId("fpm_inoutcollect");
            billShowParameter.setStatus(OperationStatus.VIEW);
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(billShowParameter);
        });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "adddetailplan":
                // The operation is not cancelled here; this only validates the header and opens
                // the lookup list whose close callback adds the rows.
                checkAndAShowForm();
                break;
            case "submit":
                // 提交前先保存，保存失败则取消提交
                OperationResult operationResult = this.getView().invokeOperation("save");
                // Submit goes ahead only when the save it just ran succeeded.
                if (!operationResult.isSuccess()) {
                    args.setCancel(true);
                }
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setDescription();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            // This action id matches the CloseCallBack created in checkAndAShowForm.
            case "adddetailplan":
                addDetailPlan(closedCallBackEvent);
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A null result is treated as success; only an explicit failure skips the follow-up.
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "deleteentry":
                setDescription();
                break;
            case "delete":
                // After the bill is deleted, the edit view has nothing left to show, so it is
                // closed.
                getView().close();
                break;
        }
    }

    /**
     * Rebuilds the four count labels from the current model entries and the grid selection; it
     * writes labels only, never model values.
     */
    private void setDescription() {
        Label total = this.getControl("total");
        Label selected = this.getControl("selected");
        Label flowIn = this.getControl("flowin");
        Label flowOut = this.getControl("flowout");
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity");
        total.setText(String.valueOf(dynamicObjectCollection.size()));
        EntryGrid entryGrid = this.getControl("entryentity");
        // The selected count comes from the grid control's selected rows, not from the model.
        int[] selectRows = entryGrid.getSelectRows();
        selected.setText(String.valueOf(selectRows.length));
        int flowInCount = 0;
        int flowOutCount = 0;
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            String inoutDirection = dynamicObject.getString("entry_inoutdirection");
            // Rows whose direction is neither IN nor OUT count only towards the total. For
            // example, with 5 rows of which 2 are IN, 2 are OUT and 1 is empty, the labels show
            // total 5, flowin 2 and flowout 2.
            if (StringUtils.equals(inoutDirection, InoutCollectInoutDirectionEnum.IN.getCode())) {
                flowInCount++;
            }
            if (StringUtils.equals(inoutDirection, InoutCollectInoutDirectionEnum.OUT.getCode())) {
                flowOutCount++;
            }
        }
        flowIn.setText(String.valueOf(flowInCount));
        flowOut.setText(String.valueOf(flowOutCount));

    }

    private void addDetailPlan(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        // A cancelled lookup returns null or a value of another type, and then nothing is added.
        if (!ListSelectedRowCollection.class.isInstance(returnData)) {
            return;
        }
        ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) returnData;
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // Ids of source records already in the grid, used to reject duplicates from the selection.
        Set<Long> existIdSet = entryEntity.stream().map(entry -> entry.getLong("entry_applyinfoid"))
                .collect(Collectors.toSet());
        Set<String> existsBillNo = new HashSet<>(8);

        List<Object> pkValueList = listSelectedRowCollection.stream()
                .filter(listSelectedRow -> {
                    // A picked row whose primary key already matches an entry's applyinfoid is
                    // dropped, and its bill number is kept for the tip.
                    if (existIdSet.contains(listSelectedRow.getPrimaryKeyValue())) {
                        existsBillNo.add(listSelectedRow.getBillNo());
                        return false;
                    }
                    return true;
                })
                .map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());

        if (CollectionUtils.isNotEmpty(existsBillNo)) {
            // Duplicate bill numbers are reported joined by commas, but the remaining new rows are
            // still added.
            this.getView().showTipNotification(ResManager.loadKDString("单据“%s”已存在分录。", "ApprovalDisposeEdit_1",
                    "tmc-fpm-formplugin", existsBillNo.stream().collect(Collectors.joining(","))));
        }

        // If every pick was a duplicate, processing stops after the tip.
        if (CollectionUtils.isEmpty(pkValueList)) {
            return;
        }
        QFilter qFilter = new QFilter("id", "in", pkValueList);
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_inoutcollect", ApprovalDisposeProp.INOUT_COLLECT_SELECT_FIELDS,
                new QFilter[]{qFilter});
        // The select-field list doubles as the column mapping: the field id goes to
        // entry_applyinfoid and any other field f goes to entry_f. For example, a field named
        // amount would fill entry_amount.
        String[] split = ApprovalDisposeProp.INOUT_COLLECT_SELECT_FIELDS.split(",");
        for (DynamicObject dynamicObject : load) {
            int newEntryRow = this.getModel().createNewEntryRow("entryentity");
            for (String field : split) {
                if (StringUtils.equals(field, "id")) {
                    this.getModel().setValue("entry_applyinfoid", dynamicObject.get(field), newEntryRow);
                } else {
                    String fieldNumber = String.join("_", "entry", field);
                    this.getModel().setValue(fieldNumber, dynamicObject.get(field), newEntryRow);
                }
            }
        }
        // Labels are refreshed once after all new rows exist, so the total and direction counts
        // include them.
        setDescription();
    }

    private void  checkAndAShowForm() {
        String businessType = (String) this.getModel().getValue("businesstype");
        DynamicObject applyOrg = (DynamicObject) this.getModel().getValue("applyorg");
        // Business type is checked before the applying org, so the user sees one missing-field tip
        // at a time.
        if (StringUtils.isEmpty(businessType)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写业务类型。", "ApprovalDisposeEdit_2", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        if (applyOrg == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写申报组织。", "ApprovalDisposeEdit_3", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        // Offers only source records with the same business type and applying org that are
        // unapproved and whose abandonstatus is not 1.
        QFilter qFilter = new QFilter("businesstype", "=", businessType)
                .and("applyorg","=",applyOrg.getPkValue())
                .and(
                        "approvalstatus", "=",
                        InoutCollectApprovalStatusEnum.NOT_APPROVAL.getCode()
                ).and("abandonstatus","!=","1");
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("fpm_inoutcollect");
        showParameter.setFormId("bos_listf7");
        showParameter.getListFilterParameter().setFilter(qFilter);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setHeight("580px");
        css.setWidth("960px");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.setF7Style(0);
        showParameter.setShowWaterMark(true);
        showParameter.setShowTitle(false);
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(true);
        showParameter.setShowFrequent(false);
        showParameter.setHasRight(true);
        // Lookup mode makes the list return the chosen rows, which closedCallBack receives as a
        // ListSelectedRowCollection.
        showParameter.setLookUp(true);
        showParameter.setCaption(ResManager.loadKDString("请选择明细计划","ApprovalDisposeEdit_4","tmc-fpm-formplugin", new Object[0]));
        showParameter.setCloseCallBack(new CloseCallBack(this, "adddetailplan"));
        getView().showForm(showParameter);
    }
}
