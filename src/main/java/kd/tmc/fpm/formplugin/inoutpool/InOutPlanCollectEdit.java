/*
 * Drives the edit form of an income and payment plan collect bill. Listeners for reference-field
 * lookups and entry-row hyperlinks are registered up front. Before data binding, the form fills
 * defaults for dates, applying org, applicant and fund org, and shows each row's linked report
 * number and period. Operations then trigger up and down link searches, approval records, and a
 * refresh after save. After binding, filled fields are locked by data source, and a copied bill is
 * reset to a new manual draft.
 */
package kd.tmc.fpm.formplugin.inoutpool;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.fpm.common.enums.InoutCollectApplyStatusEnum;
import kd.tmc.fpm.common.enums.InoutCollectApprovalStatusEnum;
import kd.tmc.fpm.common.enums.InoutCollectDataSourceEnum;
import kd.tmc.fpm.common.enums.LinkSearchSubTypeEnum;
import kd.tmc.fpm.common.property.InOutPlanCollectProp;
import kd.tmc.fpm.formplugin.helper.F7ListenerHelper;
import kd.tmc.fpm.formplugin.helper.InoutCollectSearchHelper;
import kd.tmc.fpm.formplugin.helper.LinkSearchSubFormHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description: 收付计划汇总编辑界面插件
 */
public class InOutPlanCollectEdit extends AbstractTmcBillEdit {
    /**
     * Boolean property of the bos_org record that marks an organisation as a fund org; it decides
     * the default fund org.
     */
    private static final String BOS_ORG_FUND = "fisbankroll";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each lookup field and the entry grid hyperlink get their listeners here, once per form
        // instance.
        this.initF7();
        initEntryRelateReportHyperLink();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        // Only these three keys are handled here; any other operation key passes through with no
        // action.
        switch (operateKey) {
            case "upsearch":
                InoutCollectSearchHelper.upSearch(this.getModel().getDataEntity(), this.getView());
                break;
            case "downsearch":
                DynamicObject dataEntity = this.getModel().getDataEntity();
                // Puts the model's current entry rows onto the data entity, so the down search
                // helper works on the rows shown in the grid.
                dataEntity.set("entryentity", this.getModel().getEntryEntity("entryentity"));
                InoutCollectSearchHelper.downSearch(this.getModel().getDataEntity(), this.getView());
                break;
            case "approvalrecord":
                InoutCollectSearchHelper.approvalRecord(this.getView(), this.getModel().getDataEntity());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A failed operation stops here; a null result is treated as success.
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "save":
                // After a successful save the form reloads, so the binding handlers below run
                // again on the saved data.
                this.getView().invokeOperation("refresh");
            default:
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //当前期间（日期） 默认当前日期或者大于当前日期
        this.setExpectDateDefault();
        //申请方取值申请方所属组织else当前组织；
        DynamicObject applyOrg = (DynamicObject) this.getModel().getValue("applyorg");
        // Starts from the logged-in org and is replaced by the bill's own applying org when one is
        // set.
        Object applyOrgId = RequestContext.get().getOrgId(); //当前登录组织;
        if (Objects.nonNull(applyOrg)) { //申请方所属组织;
            applyOrgId = applyOrg.getPkValue();
        }
        //资金方组织取值申请方所属组织if资金方else“0”;
        String selectFields = String.join(",", "id", BOS_ORG_FUND);
        // Only id and the fund flag are loaded; the flag picks the fund org default below.
        DynamicObject dynamicObject = TmcDataServiceHelper.loadSingle(applyOrgId, "bos_org", selectFields);
        boolean isFundOrg = dynamicObject.getBoolean(BOS_ORG_FUND);
        // The resolved org is written back, so a new bill shows the logged-in org as its applying
        // org.
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "applyorg", applyOrgId);
        DynamicObject applyUser = (DynamicObject) this.getModel().getValue("applyuser");
        //申请人(当前登陆人)
        if (Objects.isNull(applyUser)) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "applyuser", RequestContext.get().getCurrUserId());
        }
        DynamicObject fundOrg = (DynamicObject) this.getModel().getValue("fundorg");
        //资金方组织
        if (Objects.isNull(fundOrg)) {
            // Example: if the applying org has the fund flag set, fund org defaults to that org;
            // otherwise it is set to 0L. An existing fund org is never overwritten.
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "fundorg", (isFundOrg ? applyOrgId : 0L));
        }
        //计划编制表关联回写值
        DynamicObjectCollection entryEntity = (DynamicObjectCollection) this.getModel().getValue("entryentity");

        // One id per entry row, in row order; with no rows the report query below is skipped.
        List<Long> relateReportIds = entryEntity.stream().map(dy -> dy.getLong("entry_relateplanreportid")).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(relateReportIds)) {
            DynamicObject[] relateReportDyArr = BusinessDataServiceHelper.load("fpm_report",
                    String.join(",", "id", "billno", "reportperiod"),
                    new QFilter("id", "in", relateReportIds).toArray());
            // Loaded reports are keyed by id so each row can find its report directly.
            Map<Long, DynamicObject> reportIdAndBillNoMap = Arrays.stream(relateReportDyArr).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject relateReportDy = reportIdAndBillNoMap.get(entryEntity.get(i).getLong("entry_relateplanreportid"));
                // A row whose report id has no loaded record gets a null number and a null period.
                String reportBillNo = Objects.nonNull(relateReportDy) ? relateReportDy.getString("billno") : null;
                DynamicObject reportPeriodDy = Objects.nonNull(relateReportDy) ? relateReportDy.getDynamicObject("reportperiod") : null;
                this.getModel().initValue("entry_relatereportno", reportBillNo, i);
                this.getModel().initValue("entry_relatereportperiod", reportPeriodDy, i);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        switch (property.getName()) {
            case "expectcashamount":
                // A new expected cash amount may also become the current plan amount; see the rule
                // in that method.
                this.setCurrentPlanAmountDefault(e);
                break;
            case "inoutdirection":
                this.getModel().setValue("fundpurpose",null); //收支方向变更时清空资金用途
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Object pkValue = dataEntity.getPkValue();
        // A bill that has never been saved has no primary key, so nothing is locked for it.
        if (EmptyUtil.isEmpty(pkValue)) {
            return;
        }

        // Locks fields by data source first, then hides the map button when the form is opened as
        // a link search child.
        this.disableFieldByDataSource();
        this.disableFieldAfterLinkSearch(this.getView().getFormShowParameter());
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        BillModel model = (BillModel) e.getSource();
        // The copy is cleared before the defaults below are set, so those defaults are what the
        // new bill keeps.
        this.cleanDataIfCopy(model);

        model.setValue("createdate", DateUtils.getCurrentDate());
        model.setValue("approvalstatus", InoutCollectApprovalStatusEnum.NOT_APPROVAL.getCode());
        model.setValue("applystatus", InoutCollectApplyStatusEnum.NOT_APPLY.getCode());
        model.setValue("datasource", InoutCollectDataSourceEnum.HAND_NEW.getCode());
        // A bos_user object holding only the current user's id is enough to set the applicant
        // reference.
        DynamicObject bosUser = TmcDataServiceHelper.newDynamicObject("bos_user");
        bosUser.set("id", RequestContext.get().getCurrUserId());
        model.setValue("applyuser", bosUser);
    }

    private void cleanDataIfCopy(BillModel model) {
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) return;
        IPageCache pageCache = parentView.getPageCache();
        // The parent page must have put the FROM_COPY marker in its cache; removing it means only
        // one copy is cleared per marker.
        if (!StringUtils.equals(pageCache.get("FROM_COPY"), "FROM_COPY")) return;
        pageCache.remove("FROM_COPY");

        DynamicObject dataEntity = model.getDataEntity();
        for (String field : InOutPlanCollectProp.CLEAN_FIELD_FROM_COPY) {
            dataEntity.set(field, null);
        }
        // The copied bill starts with no entry rows.
        dataEntity.getDynamicObjectCollection("entryentity").clear();
    }

    /**
     * 根据数据源来禁止编辑字段
     */
    private void disableFieldByDataSource() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String dataSource = dataEntity.getString("datasource");
        // The field set is looked up by the bill's data source value; a source with no entry, or
        // an empty set, locks nothing.
        Set<String> fields = InOutPlanCollectProp.DATASOURCE_BUSINESS_FIELD_NOT_EMPTY_DISABLE_MAP.get(dataSource);
        if (CollectionUtils.isEmpty(fields))return;
        // Only fields that already hold a value are locked; empty ones stay editable even for that
        // data source.
        List<String> collect = fields.stream().filter(str -> EmptyUtil.isNoEmpty(dataEntity.get(str))).collect(Collectors.toList());
        this.getView().setEnable(false, collect.toArray(new String[0]));
    }

    private void setExpectDateDefault() {
        DateEdit expectDateEdit = (DateEdit) this.getView().getControl("expectdate");
        DateEdit currentPlanDateEdit = (DateEdit) this.getView().getControl("currentplandate");
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        Date currentDate = DateUtils.getCurrentDate();

        // 设置最小日期
        if (operationStatus == OperationStatus.ADDNEW) {
            TmcViewInputHelper.setValWithoutDataChanged(getModel(), "expectdate", currentDate);
            expectDateEdit.setMinDate(currentDate);

            TmcViewInputHelper.setValWithoutDataChanged(getModel(), "currentplandate", currentDate);
            currentPlanDateEdit.setMinDate(currentDate);

        } else {
            Date expectDate = this.getModel().getDataEntity().getDate("expectdate");
            // For a saved bill the lower limit is the earlier of the stored date and today.
            // Example: a date stored three days ago stays valid, while a date stored for tomorrow
            // gives today as the limit.
            Date minDate = (expectDate != null && expectDate.before(currentDate))? expectDate: currentDate;
            expectDateEdit.setMinDate(minDate);

            Date currentPlanDate = this.getModel().getDataEntity().getDate("currentplandate");
            minDate = (currentPlanDate != null && currentPlanDate.before(currentDate))? currentPlanDate: currentDate;
            currentPlanDateEdit.setMinDate(minDate);
        }
    }

    private void setCurrentPlanAmountDefault(PropertyChangedArgs e) {
        BigDecimal bigDecimal = this.getModel().getDataEntity().getBigDecimal("currentplanamount");
        // A current plan amount that is non-null and not zero is kept, so only an empty or zero
        // amount is filled in.
        if (bigDecimal != null && bigDecimal.compareTo(BigDecimal.ZERO) != 0) return;

        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet == null || changeSet.length == 0) return;
        // Only the first change entry is used; its new value becomes the current plan amount.
        ChangeData changeData = changeSet[0];
        Object newValue = changeData.getNewValue();
        this.getModel().setValue("currentplanamount", newValue);
    }

    private void initF7() {
        // Every field listed in F7_FIELDS gets the same before-select listener, built from this
        // form's model and view.
        for (String field : InOutPlanCollectProp.F7_FIELDS) {
            BasedataEdit basedataEdit = this.getControl(field);
            basedataEdit.addBeforeF7SelectListener(F7ListenerHelper.inoutPollBeforeF7SelectListener(
                    this.getModel(), this.getView()));
        }
    }

    /**
     * 作为联查子页面打开时隐藏baritemap按钮
     */
    public void disableFieldAfterLinkSearch(FormShowParameter formShowParameter){
        Boolean isFormLinkSearchChild = (Boolean) formShowParameter.getCustomParam("param_from_link_search_child");
        // A missing custom parameter counts as false, so the button stays visible.
        if (isFormLinkSearchChild == null || !isFormLinkSearchChild) return;
        this.getView().setVisible(false, "baritemap");
    }

    private void initEntryRelateReportHyperLink() {
        EntryGrid entryEntity = (EntryGrid) this.getControl("entryentity");
        entryEntity.addHyperClickListener(hyperLinkClickEvent -> {
            // The report id is read from the clicked row; any hyperlink cell in the grid opens
            // that row's linked report plan form in link search mode.
            Long relateReportId = (Long) getModel().getValue("entry_relateplanreportid", hyperLinkClickEvent.getRowIndex());
            //联查计划编制表
            this.getView().showForm(LinkSearchSubFormHelper.createLinkSearchFormShow(
                    LinkSearchSubFormHelper.LinkSearchFormParam.builder()
                    .formId("fpm_reportplan").searchFormNumber("fpm_report")
                    .listForm("fpm_report").listFormId("bos_treelist")
                    .searchIds(Collections.singletonList(relateReportId))
                    .linkSearchSubTypeEnum(LinkSearchSubTypeEnum.LINK_SEARCH_REPORT_PLAN)
                    .linkSearch(true).caption(ResManager.loadKDString("计划编制表联查", "InOutPlanCollectEdit_0", "tmc-fpm-formplugin"))
                    .build()));
        });
    }
}
