/*
 * Drives a report page that first lists limit records for a plan report and then drills from the
 * chosen limit rows into their execution records. When opened with caller parameters,
 * afterCreateNewData fills and locks the filter fields and starts a search. search then works in
 * one of two modes, chosen by the queryexecrecord filter flag. In the first mode it rebuilds
 * limit_entry through the controller and initializeLimitEntry. In the second it passes the report
 * data ids of the selected limit rows into the query. Row clicks set the flag and search again,
 * and afterQuery clears it. Dimension lists per system and custom-dimension ids are cached in
 * fields and the page cache, and they are shared by the F7 filters, the entry fill and the query
 * parameter.
 */
package kd.tmc.fpm.formplugin.report;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.filter.SearchListener;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ExecRecordShowTypeEnum;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.report.LimitRecordDTO;
import kd.tmc.fpm.business.domain.model.report.LinkExecRecordParamDTO;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.controller.IReportLinkExecRecordManageController;
import kd.tmc.fpm.business.mvc.controller.impl.ReportLinkExecRecordManageController;
import kd.tmc.fpm.business.mvc.view.IReportLinkExecRecordView;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.business.utils.DimensionMappingHelper;
import kd.tmc.fpm.common.enums.FlowEnum;
import kd.tmc.fpm.common.enums.LinkSearchSubTypeEnum;
import kd.tmc.fpm.common.property.ReportLinkExecRecordProp;
import kd.tmc.fpm.formplugin.helper.LinkSearchSubFormHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description: 已执行记录联查单据按钮打开的报表
 */
public class ReportLinkExecRecordPlugin extends AbstractReportFormPlugin
        implements HyperLinkClickListener, BeforeF7SelectListener, SearchListener,
        RowClickEventListener, IReportLinkExecRecordView {
    /**
     * Created on first use by getOrCreateReportController, with this plugin passed in as the view.
     * search hands it the built query parameter to load the limit records.
     */
    private IReportLinkExecRecordManageController iReportLinkExecRecordManageController;

    // 含基础期间，基础组织，基础科目
    private Map<String/*维度类型*/, List<DynamicObject>/*维度列表*/> dimTypeAndDimMap;
    // 维度id : 维度成员id
    private Map<Long/*维度id*/, List<Long>/*维度成员id*/> dimId2MemberMap;

    // 报表超链值点击值
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // The row index in the event refers to the grid or report list that raised the click, so
        // each case reads its row from its own source.
        String fieldName = hyperLinkClickEvent.getFieldName();

        // Fields with no case fall through to default and the click does nothing.
        switch (fieldName) {
            // 点击额度记录的单据编号，打开对应的报告
            case "limit_billnohyperlink": {
                // Limit hyperlinks come from the editable entry, so the row is read from the model
                // entry and not from a report list.
                DynamicObjectCollection entryEntity =
                        getModel().getEntryEntity("limit_entry");
                DynamicObject clickEntryDO = entryEntity.get(hyperLinkClickEvent.getRowIndex());
                // limit_billno holds the report as a base-data reference, and its primary key is
                // the report id. limit_report_type holds the reportplantype number, which decides
                // whether the plan bill or the summary bill is opened.
                DynamicObject reportDO = clickEntryDO.getDynamicObject("limit_billno");
                String reportType = clickEntryDO.getString("limit_report_type");
                showReport(reportType, (Long) reportDO.getPkValue());
                break;
            }
            // 业务单据汇总，打开业务单据
            case "exec_bizbillcode": {
                // "reportllistap" (with a double l) is the business-bill summary list and is a
                // different control from the detail list "reportlistap". Both are registered for
                // hyperlink clicks in registerListener.
                ReportList execRecordReportList = this.getControl("reportllistap");
                DynamicObject execRecordData = execRecordReportList.getReportModel().getRowData(hyperLinkClickEvent.getRowIndex());
                Long execBizBillId = execRecordData.getLong("exec_bizbillid");
                // The bill form id is taken from the number of the row's business bill type, so
                // each bill opens in its own form.
                String execBizType = execRecordData.getDynamicObject("exec_billbiztype").getString("number");
                showBillForm(execBizType, execBizBillId);
                break;
            }
            // 执行记录明细
            case "detail_bizbillcode": {
                // The detail list carries its own bill id and bill type columns, prefixed detail_
                // instead of exec_.
                ReportList detailReportList = this.getControl("reportlistap");
                DynamicObject rowData = detailReportList.getReportModel().getRowData(hyperLinkClickEvent.getRowIndex());
                Long bizBillId = rowData.getLong("detail_bizbillid");
                String bizType = rowData.getDynamicObject("detail_billbiztype").getString("number");
                showBillForm(bizType, bizBillId);
                break;
            }
            // The bill number in the detail list opens the execution plan record behind that row
            // instead of the business bill.
            case "detail_billno":
                showExecPlan(hyperLinkClickEvent);
                break;
            default:
                break;
        }

    }

    /**
     * Nine multi-select filter fields are routed to beforeF7Select so that their pick lists can be
     * narrowed to the current system. The limit grid and both report lists send their hyperlink
     * clicks to hyperLinkClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        MulBasedataEdit periodField = this.getControl("period");
        periodField.addBeforeF7SelectListener(this);
        MulBasedataEdit orgField = this.getControl("org");
        orgField.addBeforeF7SelectListener(this);
        MulBasedataEdit subjectFiled = this.getControl("subjects");
        subjectFiled.addBeforeF7SelectListener(this);
        MulBasedataEdit currencyField = this.getControl("currency");
        currencyField.addBeforeF7SelectListener(this);
        MulBasedataEdit companyField = this.getControl("company");
        companyField.addBeforeF7SelectListener(this);
        MulBasedataEdit settlementField = this.getControl("settlement");
        settlementField.addBeforeF7SelectListener(this);
        MulBasedataEdit customDim1Field = this.getControl("custom1");
        customDim1Field.addBeforeF7SelectListener(this);
        MulBasedataEdit customDim2Field = this.getControl("custom2");
        customDim2Field.addBeforeF7SelectListener(this);
        MulBasedataEdit customDim3Field = this.getControl("custom3");
        customDim3Field.addBeforeF7SelectListener(this);

        // Row clicks on the limit grid reload the execution-record lists through entryRowClick.
        EntryGrid limitEntryGrid = (EntryGrid) this.getControl("limit_entry");
        limitEntryGrid.addRowClickListener(this);
        // 额度记录单据编号超链接
        limitEntryGrid.addHyperClickListener(this);

        // The summary list and the detail list both share the single hyperLinkClick handler, which
        // tells them apart by field name.
        ReportList execRecordReportList = this.getControl("reportllistap");
        ReportList detailRecordReportList = this.getControl("reportlistap");
        execRecordReportList.addHyperClickListener(this);
        detailRecordReportList.addHyperClickListener(this);
    }

    /**
     * Registering on the filter panel makes search(SearchEvent) run on every query, including the
     * ones started from code with control.search().
     */
    @Override
    public void initialize() {
        super.initialize();
        ReportFilter custFilterCont = this.getControl("reportfilterap");
        custFilterCont.addSearchListener(this);
    }

    /**
     * Adds nothing beyond the base release.
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
    }

    /**
     * Returns early when there is no parent page, no custom parameters, or at most one of them. In
     * that case the filter stays empty and no automatic search is started.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (Objects.isNull(formShowParameter.getParentPageId())
                || Objects.isNull(formShowParameter.getCustomParams())
                || formShowParameter.getCustomParams().size() <= 1) {
            return;
        }

        // 预置默认参数
        Long systemId = (Long) formShowParameter.getCustomParam("bodysystem");
        // The system and report type are locked because every dimension lookup, F7 filter and
        // cached custom-dimension id below depends on them.
        this.getModel().setValue("bodysystem", systemId);
        this.getModel().setValue("reporttype", formShowParameter.getCustomParam("reporttype"));
        this.getView().setEnable(false, "bodysystem", "reporttype");

        // A period list passed in by the caller takes priority. An empty or missing list falls
        // back to the values mapped from the caller's report.
        List<Long> periodList = (List<Long>) formShowParameter.getCustomParam("period");
        // 若从“执行记录报告”进入该页面，则应取该窗口选择的期间，若未选择，则取映射的页面维度期间
        if (CollectionUtils.isEmpty(periodList)) {
            // This requires the system to define at least one period dimension, because get(0)
            // reads the first one.
            periodList = getDimValByFormParam(getDimIdByDimType(systemId, DimensionType.PERIOD).get(0));
        }
        // Multi-select base-data fields are set with an array of member ids. An empty list sets an
        // empty selection.
        this.getModel().setValue("period", periodList.toArray(new Long[0]));

        // Organisations follow the same rule as periods: the caller's list first, otherwise the
        // mapped values of the first ORG dimension.
        List<Long> reportOrgList = (List<Long>) formShowParameter.getCustomParam("org");
        // 若从“执行记录报告”进入该页面，则仅应取规则明细中选择的组织。若未选择则应取主维度值
        if (CollectionUtils.isEmpty(reportOrgList)) {
            reportOrgList = getDimValByFormParam(getDimIdByDimType(systemId, DimensionType.ORG).get(0));
        }
        this.getModel().setValue("org", reportOrgList.toArray(new Long[0]));

        // Subjects and currency have no caller override and always come from the mapped values of
        // the first dimension of each type.
        List<Long> subjectValList = getDimValByFormParam(getDimIdByDimType(systemId, DimensionType.SUBJECTS).get(0));
        this.getModel().setValue("subjects", subjectValList.toArray(new Long[0]));

        List<Long> currencyValList = getDimValByFormParam(getDimIdByDimType(systemId, DimensionType.CURRENCY).get(0));
        this.getModel().setValue("currency", currencyValList.toArray(new Long[0]));

        // 是否有公司
        Boolean companyVisibleFlag = Boolean.FALSE;
        // The company filter is optional. It is shown and captioned with the dimension's name only
        // when the system has a COMPANY dimension, and only the first such dimension is used.
        List<DynamicObject> companyDimDyList = getDimInfoByDimType(systemId, DimensionType.COMPANY);
        if (EmptyUtil.isNoEmpty(companyDimDyList)) {
            List<Long> companyValList = getDimValByFormParam(companyDimDyList.get(0).getLong("id"));
            this.getModel().setValue("company", companyValList.toArray(new Long[0]));
            BasedataEdit customFilterDim = (BasedataEdit) this.getControl("company");
            customFilterDim.setCaption(new LocaleString(companyDimDyList.get(0).getString("name")));
            companyVisibleFlag = Boolean.TRUE;
        }
        this.getView().setVisible(companyVisibleFlag, "company");
        // 是否有结算
        Boolean settlementVisibleFlag = Boolean.FALSE;
        // The settlement filter is optional in the same way, using the first SETTLEMENT_TYPE
        // dimension.
        List<DynamicObject> settlementDimDyList = getDimInfoByDimType(systemId, DimensionType.SETTLEMENT_TYPE);
        if (EmptyUtil.isNoEmpty(settlementDimDyList)) {
            List<Long> settlementValList = getDimValByFormParam(settlementDimDyList.get(0).getLong("id"));
            this.getModel().setValue("settlement", settlementValList.toArray(new Long[0]));
            BasedataEdit customFilterDim = (BasedataEdit) this.getControl("settlement");
            customFilterDim.setCaption(new LocaleString(settlementDimDyList.get(0).getString("name")));
            settlementVisibleFlag = Boolean.TRUE;
        }
        this.getView().setVisible(settlementVisibleFlag, "settlement");

        // 自定义维度，设置查询条件默认值并隐藏
        // 并且把该系统，自定义维度对应的基础资料id缓存到页面缓存
        this.getView().setVisible(Boolean.FALSE, ReportLinkExecRecordProp.CUSTOM_DIM_FIELDS.toArray(new String[0]));
        // Every custom field has just been hidden, so only the fields used here become visible
        // again. The i-th custom dimension maps to the i-th field in CUSTOM_DIM_FIELDS, and any
        // extra dimensions are ignored. The dimension id is cached under the field key, which the
        // F7 filter and the query parameter read. It is also cached under "limit_" plus the key,
        // which getCustomDimValByRecordDTO reads.
        List<DynamicObject> customDimDOList = getDimInfoByDimType(systemId, DimensionType.CUSTOM);
        if (EmptyUtil.isNoEmpty(customDimDOList)) {
            for (int i = 0; i < customDimDOList.size() && i < ReportLinkExecRecordProp.CUSTOM_DIM_FIELDS.size(); ++i) {
                Long customDimId = customDimDOList.get(i).getLong("id");
                String customDimFieldKey = ReportLinkExecRecordProp.CUSTOM_DIM_FIELDS.get(i);
                this.getView().setVisible(Boolean.TRUE, customDimFieldKey);
                List<Long> dimValList = getDimValByFormParam(customDimId);
                this.getModel().setValue(customDimFieldKey, dimValList.toArray(new Long[0]));
                BasedataEdit customFilterDim = (BasedataEdit) this.getControl(customDimFieldKey);
                customFilterDim.setCaption(new LocaleString(customDimDOList.get(i).getString("name")));
                this.getPageCache().put(customDimFieldKey, String.valueOf(customDimId));
                this.getPageCache().put("limit_" + customDimFieldKey, String.valueOf(customDimId));
            }
        }
        // The plan query scope is set only when the caller passed one, so the field otherwise
        // keeps its own default.
        String planQueryScope = (String) formShowParameter.getCustomParam("planqueryscope");
        if (EmptyUtil.isNoEmpty(planQueryScope)) {
            this.getModel().setValue("planqueryscope", planQueryScope);
        }
        // Searching from here runs search(SearchEvent) first. With queryexecrecord still false,
        // that loads the limit records.
        ReportFilter control = this.getControl("reportfilterap");
        control.search();
    }


    // 多选基础资料控件过滤 要根据 维度类型，业务体系 过滤 维度（基础资料）的
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The property name of the field being picked selects the dimension type used to narrow
        // the pick list.
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        switch (fieldKey) {
            case "period":
                // 基础期间
                initMultipleListFilterVal4F7Select(beforeF7SelectEvent, DimensionType.PERIOD);
                break;
            case "org":
                // 基础组织
                initMultipleListFilterVal4F7Select(beforeF7SelectEvent, DimensionType.ORG);
                break;
            case "subjects":
                // 基础科目
                initMultipleListFilterVal4F7Select(beforeF7SelectEvent, DimensionType.SUBJECTS);
                break;
            case "currency":
                // 基础币别
                initMultipleListFilterVal4F7Select(beforeF7SelectEvent, DimensionType.CURRENCY);
                break;
            case "company":
                // 公司
                initMultipleListFilterVal4F7Select(beforeF7SelectEvent, DimensionType.COMPANY);
                break;
            case "settlement":
                // 结算类型
                initMultipleListFilterVal4F7Select(beforeF7SelectEvent, DimensionType.SETTLEMENT_TYPE);
                break;
            // The three custom fields share one type. The specific dimension is told apart inside
            // the helper by the dimension id cached under the field key.
            case "custom1":
            case "custom2":
            case "custom3":
                // 自定义过滤
                initMultipleListFilterVal4F7Select(beforeF7SelectEvent, DimensionType.CUSTOM);
                break;
            default:
                break;
        }
    }

    /**
     * Subjects are cleared when the flow changes because the subject pick list is filtered by
     * flow. A subject chosen under the old flow may not belong to the new one.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            // 流量变化时清空科目
            case "flow":
                this.getModel().setValue("subjects", null);
                break;
            default:
                break;
        }
    }


    /**
     * One controller is kept per plugin instance and built lazily on the first search.
     */
    protected IReportLinkExecRecordManageController getOrCreateReportController() {
        if (null == iReportLinkExecRecordManageController) {
            iReportLinkExecRecordManageController = new ReportLinkExecRecordManageController(this);
        }
        return iReportLinkExecRecordManageController;
    }

    /**
     * The queryexecrecord flag decides the mode. When it is true, only the selected limit rows'
     * report data ids are added to the query, and the limit entry is left as it is.
     */
    public void search(SearchEvent searchEvent) {
        ReportQueryParam reportQueryParam = searchEvent.getRepotParam();

        if (isQueryExecRecord(reportQueryParam)) {
            // 查询已执行记录
            List<Long> reportDataIds = getSelectedReportDataIds();
            reportQueryParam.getCustomParam().put("reportdataids", reportDataIds);
            return;
        }

        // 查询额度记录
        Pair<String, LinkExecRecordParamDTO> buildPair = buildQueryParam(reportQueryParam);
        // The left side holds an error message when period or org is missing. In that case the
        // right side is null, so the method must return before using it.
        if (EmptyUtil.isNoEmpty(buildPair.getLeft())) {
            this.getView().showErrorNotification(buildPair.getLeft());
            return;
        }
        // Custom dimensions are added here rather than in buildQueryParam because that method is
        // static and cannot read the page cache where the custom dimension ids are kept.
        setCustomDimQueryParam(reportQueryParam, buildPair.getValue());
        // A reportId passed by the caller narrows the lookup to that one report. Without it, the
        // filter values alone decide which records load.
        Long reportId = (Long) this.getView().getFormShowParameter().getCustomParam("reportId");
        if (EmptyUtil.isNoEmpty(reportId)) {
            buildPair.getValue().setReportId(reportId);
        }
        // Old rows are removed before loading so that the results of an earlier search do not
        // remain. Both result panels are hidden until a show type is applied.
        clearEntryData();
        this.getOrCreateReportController().loadLimitRecords(buildPair.getValue());
        // 默认全选已执行记录行
        selectAllLimitEntryRow();
        // Passing true edits this same query parameter: it sets the flag and the ids of all
        // just-loaded rows. The query that runs after this listener therefore returns the
        // execution records directly.
        afterSelectLimitEntryRow(true, reportQueryParam);

    }

    /**
     * Fills limit_entry with one row per limit record. It also adds each row's report bill number
     * and plan type, and applies column visibility. The detail-dimension columns are filled only
     * when the plan query scope is the DETAIL template.
     */
    public void initializeLimitEntry(List<LimitRecordDTO> limitRecordDTOList, LinkExecRecordParamDTO queryParam) {
        // 添加行
        Map<String, String> linkExecDetailMappingWithoutEntry = DimensionMappingHelper.getLinkExecDetailMappingWithoutEntry(queryParam.getBodySystemId());
        boolean detailPlanQueryScope = TemplateType.DETAIL == queryParam.getPlanQueryScope();
        // With no records, no rows are created, but the column visibility is still reset for the
        // current system.
        if (CollectionUtils.isEmpty(limitRecordDTOList)) {
            setLimitEntryCustomDimFieldVisible(queryParam.getBodySystemId());
            setLimitEntryDetailPlanFieldVisible(detailPlanQueryScope, queryParam.getBodySystemId(), linkExecDetailMappingWithoutEntry);
            return;
        }
        // rows[i] is the entry row created for limitRecordDTOList.get(i), and every setValue below
        // relies on that pairing.
        int[] rows = this.getModel().batchCreateNewEntryRow(
                "limit_entry",
                limitRecordDTOList.size());

        // 缓存 reportId - report Bill No 映射
        Set<Long> reportIdSet = limitRecordDTOList.stream().map(ReportData::getReportId).collect(Collectors.toSet());
        // Both maps are keyed by report id and are filled only for reports found in fpm_report.
        Map<Long, String> reportBillNOMap = new HashMap<>(reportIdSet.size());
        Map<Long, String> reportTypeMap = new HashMap<>(reportIdSet.size());

        // A single query for all the distinct report ids fetches their bill numbers and plan
        // types.
        String selectedFields = String.join(",", "billno", "id", "reportplantype");
        DynamicObjectCollection query = QueryServiceHelper.query("fpm_report", selectedFields,
                new QFilter[]{new QFilter("id", "in", reportIdSet)});

        // 汇总编制的报告单独查询汇总单据编号
        Set<String> sumReportIdSet = query.stream()
                .filter(dynamicObject -> ReportPlanType.SUMPLAN.getNumber().equals(dynamicObject.getString("reportplantype")))
                .map(dynamicObject -> dynamicObject.getLong("id") + "")
                .collect(Collectors.toSet());
        DynamicObjectCollection sumRecordQuery = QueryServiceHelper.query("fpm_reportplansum",
                String.join(",", "billno", "originalreportids"),
                new QFilter[]{new QFilter("originalreportids", "in", sumReportIdSet)});

        // When several summary bills match the same id text, the first one read is kept.
        Map<String, String> sumRecordNumberMap = sumRecordQuery.stream().collect(Collectors.toMap(
                dynamicObject -> dynamicObject.getString("originalreportids"),
                dynamicObject -> dynamicObject.getString("billno"),
                (k1, k2) -> k1
        ));

        // The id-to-row map keeps the first row on a duplicate id, so the loop below can find each
        // report by id.
        Map<Long, DynamicObject> reportDOMap = query.stream().collect(Collectors.toMap(
                dynamicObject -> dynamicObject.getLong("id"),
                v -> v,
                (k1, k2) -> k1
        ));
        for (Long reportId : reportIdSet) {
            DynamicObject reportDO = reportDOMap.get(reportId);
            // A report id with no fpm_report row is skipped, which leaves its bill-number link and
            // report type empty on the entry rows.
            if (reportDO == null) {
                continue;
            }
            String reportType = reportDO.getString("reportplantype");
            reportTypeMap.put(reportId, reportType);

            String billNo;
            if (ReportPlanType.SUMPLAN.getNumber().equals(reportType)) {
                // If no summary bill matched, the bill number here is null and the link cell stays
                // empty.
                billNo = sumRecordNumberMap.get(reportId + "");
            } else {
                billNo = reportDO.getString("billno");
            }
            reportBillNOMap.put(reportId, billNo);
        }

        // 设置值
        for (int i = 0; i < limitRecordDTOList.size(); ++i) {
            // dimList and dimValList are parallel lists. The helper finds the main dimension of
            // each type in dimList and returns the value at the same index.
            LimitRecordDTO recordDTO = limitRecordDTOList.get(i);
            this.getModel().setValue("limit_org",
                    DimensionInfoHelper.getMainDimVal(recordDTO.getDimList(), recordDTO.getDimValList(), DimensionType.ORG),
                    rows[i]);
            this.getModel().setValue("limit_period",
                    DimensionInfoHelper.getMainDimVal(recordDTO.getDimList(), recordDTO.getDimValList(), DimensionType.PERIOD),
                    rows[i]);
            this.getModel().setValue("limit_subject",
                    DimensionInfoHelper.getMainDimVal(recordDTO.getDimList(), recordDTO.getDimValList(), DimensionType.SUBJECTS),
                    rows[i]);
            this.getModel().setValue("limit_currency",
                    DimensionInfoHelper.getMainDimVal(recordDTO.getDimList(), recordDTO.getDimValList(), DimensionType.CURRENCY),
                    rows[i]);
            this.getModel().setValue("limit_company",
                    DimensionInfoHelper.getMainDimVal(recordDTO.getDimList(), recordDTO.getDimValList(), DimensionType.COMPANY),
                    rows[i]);
            this.getModel().setValue("limit_settlement",
                    DimensionInfoHelper.getMainDimVal(recordDTO.getDimList(), recordDTO.getDimValList(), DimensionType.SETTLEMENT_TYPE),
                    rows[i]);
            // Custom columns return null when no custom dimension id is cached for that column,
            // which happens when the system has fewer custom dimensions than columns.
            this.getModel().setValue("limit_custom1",
                    getCustomDimValByRecordDTO(recordDTO, "limit_custom1"),
                    rows[i]);
            this.getModel().setValue("limit_custom2",
                    getCustomDimValByRecordDTO(recordDTO, "limit_custom2"),
                    rows[i]);
            this.getModel().setValue("limit_custom3",
                    getCustomDimValByRecordDTO(recordDTO, "limit_custom3"),
                    rows[i]);
            this.getModel().setValue("limit_planamt",
                    recordDTO.getPlanAmt(),
                    rows[i]);
            this.getModel().setValue("limit_lockamt",
                    recordDTO.getLockAmt(),
                    rows[i]);
            this.getModel().setValue("limit_actamt",
                    recordDTO.getActAmt(),
                    rows[i]);
            this.getModel().setValue("limit_useamt",
                    recordDTO.getUseAmt(),
                    rows[i]);
            // getSelectedReportDataIds later reads this id from the selected rows to drive the
            // execution-record query.
            this.getModel().setValue("limit_reportdataid",
                    recordDTO.getId(),
                    rows[i]);
            // limit_billno keeps the report id as a reference, while limit_billnohyperlink shows
            // the bill number text. hyperLinkClick uses the reference together with
            // limit_report_type.
            this.getModel().setValue("limit_billno",
                    recordDTO.getReportId(),
                    rows[i]);
            this.getModel().setValue("limit_billnohyperlink",
                    reportBillNOMap.get(recordDTO.getReportId()),
                    rows[i]);
            this.getModel().setValue("limit_report_type",
                    reportTypeMap.get(recordDTO.getReportId()),
                    rows[i]);
            // The amount base column is filled with the limit currency id of the record.
            this.getModel().setValue("limit_amtbase",
                    recordDTO.getLimitCurrencyId(),
                    rows[i]);
            if (detailPlanQueryScope) {
                // The counterparty name is written only when a counterparty type is present, so a
                // row without a type leaves the name empty.
                Object opUserTypeVal = DimensionInfoHelper.getDimVal(recordDTO.getDimList(), recordDTO.getDimValList(), DimensionType.DETAILDIM, DetailDimType.CONNTERPARTY_TYPE);
                this.getModel().setValue("limit_opusertype",
                        opUserTypeVal,
                        rows[i]);
                if (EmptyUtil.isNoEmpty(opUserTypeVal)) {
                    this.getModel().setValue("limit_opusername",
                            DimensionInfoHelper.getDimVal(recordDTO.getDimList(), recordDTO.getDimValList(), DimensionType.DETAILDIM, DetailDimType.COUNTERPARTY_NAME),
                            rows[i]);
                }

                // The mapping keys are detail dimension type numbers and the values are entry
                // field names. The two counterparty types are skipped because they were already
                // set above.
                for (Map.Entry<String, String> mappingEntry : linkExecDetailMappingWithoutEntry.entrySet()) {
                    String dimType = mappingEntry.getKey();
                    String controlName = mappingEntry.getValue();
                    DetailDimType detailDimType = DetailDimType.getDimsionByNumber(dimType);
                    if (Arrays.asList(DetailDimType.COUNTERPARTY_NAME, DetailDimType.CONNTERPARTY_TYPE).contains(detailDimType)) {
                        continue;
                    }
                    Object value;
                    // Fields whose names start with limit_detailext receive the display name of
                    // the member. All other fields receive the raw dimension value.
                    if (controlName.startsWith("limit_detailext")) {
                        value = DimensionInfoHelper.getDimValDisplayName(recordDTO.getDimList(), recordDTO.getDimValList(), DimensionType.DETAILDIM, detailDimType);
                    } else {
                        value = DimensionInfoHelper.getDimVal(recordDTO.getDimList(), recordDTO.getDimValList(), DimensionType.DETAILDIM, detailDimType);
                    }
                    this.getModel().setValue(controlName,
                            value,
                            rows[i]);
                }
            }
        }

        // Visibility is applied after the values are set, and the whole entry is then disabled so
        // that the rows are read-only.
        setLimitEntryCustomDimFieldVisible(queryParam.getBodySystemId());
        setLimitEntryDetailPlanFieldVisible(detailPlanQueryScope, queryParam.getBodySystemId(), linkExecDetailMappingWithoutEntry);
        this.getView().setEnable(false, "limit_entry");
    }

    public void showErrMessage(List<String> list) {
    }

    public void showSuccessMessage(String s) {
        // do nothing
    }

    /**
     * Opens the execution plan record whose id is stored in the clicked detail row.
     */
    private void showExecPlan(HyperLinkClickEvent hyperLinkClickEvent) {
        ReportList detailReportList = this.getControl("reportlistap");
        DynamicObject rowData = detailReportList.getReportModel().getRowData(hyperLinkClickEvent.getRowIndex());
        Long execPlanId = rowData.getLong("detail_execplanid");
        showBillForm("fpm_executeplan", execPlanId);
    }

    /**
     * Opens any form id for the given primary key in view mode, in a new main tab, under the same
     * app id as this page.
     */
    private void showBillForm(String bizType, Long bizId) {
        BaseShowParameter showParameter = new BaseShowParameter();
        String appId = this.getView().getFormShowParameter().getAppId();
        showParameter.setAppId(appId);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setFormId(bizType);
        showParameter.setPkId(bizId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * 显示报告（汇总编制 或 规则计划编制）
     *
     * @param reportType 报告类型
     * @param reportId   报告id
     */
    private void showReport(String reportType, long reportId) {
        // Any type other than the REPORTPLAN number, including null, opens the summary bill.
        if (ReportPlanType.REPORTPLAN.getNumber().equals(reportType)) {
            showReportPlan(reportId);
        } else {
            showReportPlanSum(reportId);
        }
    }

    /**
     * 显示汇总编制单据的方法
     *
     * @param reportId 报告id
     */
    private void showReportPlanSum(long reportId) {
        String appId = this.getView().getFormShowParameter().getAppId();
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setAppId(appId);
        showParameter.setStatus(OperationStatus.VIEW);
        // The summary bill is found with the same rule used for the bill-number column: its
        // originalreportids must equal the report id as text.
        String originReportIds = reportId + "";
        DynamicObject query = QueryServiceHelper.queryOne("fpm_reportplansum", "id", new QFilter[]{new QFilter("originalreportids", "=", originReportIds)});
        showParameter.setPkId(query.getLong("id"));
        showParameter.setCaption(ResManager.loadKDString("联查汇总编报处理单据", "ReportPlanSumShowUtil_7", "tmc-fpm-formplugin"));
        showParameter.setFormId("fpm_reportplansum");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);

    }

    /**
     * 显示计划（规划编制，预算编制）单据的方法
     *
     * @param reportId 报告id
     */
    private void showReportPlan(long reportId) {
        // A plan report opens fpm_report directly by its id. The caption is passed both as a
        // custom parameter and as the tab caption.
        String appId = this.getView().getFormShowParameter().getAppId();
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setAppId(appId);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setPkId(reportId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("fpm_report");
        showParameter.setCustomParam("custom_caption",
                ResManager.loadKDString("联查计划编制单据", "ReportPlanSumPlugin_3", "tmc-fpm-formplugin"));
        showParameter.setCaption(ResManager.loadKDString("联查计划编制单据", "ReportPlanSumPlugin_3", "tmc-fpm-formplugin"));
        this.getView().showForm(showParameter);
    }

    /**
     * Column visibility and the select-all are applied again after binding, using the system
     * passed by the caller.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Long systemId = (Long) this.getView().getFormShowParameter().getCustomParam("bodysystem");
        setLimitEntryCustomDimFieldVisible(systemId);
        // 默认全选已执行记录行
        selectAllLimitEntryRow();

    }

    /**
     * Clicking any limit row passes false, so a new search is started with the flag set instead of
     * editing a running query. The current query parameter is used only to read the show type.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        // 加载已执行记录报表
        afterSelectLimitEntryRow(false, getQueryParam());
    }

    /**
     * linkexecdetail drills into the execution plans of the first selected summary row.
     * againsearch starts a new filter search.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        switch (opKey) {
            case "linkexecdetail":
                dealLinkExecDetailOp();
                break;
            // 重新查询
            case "againsearch": {
                // This runs the normal search path, which reloads the limit records if
                // queryexecrecord is false.
                ReportFilter control = this.getControl("reportfilterap");
                control.search();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Clearing the flag after each query means the next search from the filter button loads limit
     * records again instead of execution records.
     */
    public void afterQuery(ReportQueryParam queryParam) {
        this.getModel().setValue("queryexecrecord", Boolean.FALSE);
    }

    /**
     * Selects every limit row, for example rows 0, 1 and 2 for a three-row entry. An empty entry
     * is left untouched.
     */
    private void selectAllLimitEntryRow() {
        DynamicObjectCollection entryEntity =
                this.getModel().getEntryEntity("limit_entry");
        if (EmptyUtil.isEmpty(entryEntity)) {
            return;
        }
        int[] rows = IntStream.range(0, entryEntity.size()).toArray();
        EntryGrid entryGrid = (EntryGrid) this.getControl("limit_entry");
        entryGrid.selectRows(rows, 0);
    }

    /**
     * 已经执行记录行，查询出已执行记录报表
     *
     * @param isSearchInvoke 是否是 调用按钮触发的search事件 而来
     */
    private void afterSelectLimitEntryRow(boolean isSearchInvoke, ReportQueryParam reportQueryParam) {
        // The ids are read from the grid selection before anything else, so the query gets exactly
        // the rows selected at this moment.
        List<Long> reportDataIds = getSelectedReportDataIds();

        // Shows the panel that matches the chosen show type. Any other show type leaves the panels
        // as they are.
        clearEntryDataByShowType(getExecRecordShowType(reportQueryParam));

        if (isSearchInvoke) {
            // Search path: the running query is edited in place, so the results arrive in that
            // same query.
            reportQueryParam.getFilter().getFilterItem("queryexecrecord").setValue(Boolean.TRUE);
            reportQueryParam.getCustomParam().put("reportdataids", reportDataIds);
        } else {
            // Row-click path: the model flag is set and a fresh search runs, which then takes the
            // execution-record branch of search.
            this.getModel().setValue("queryexecrecord", Boolean.TRUE);
            ReportFilter control = this.getControl("reportfilterap");
            control.search();
        }
    }

    /**
     * 根据维度类型获取该业务系统下的维度Id
     */
    private List<Long> getDimIdByDimType(Long systemId, DimensionType dimType) {
        // Returns the ids of every dimension of the given type, in query order. Callers use
        // element 0 as the main dimension.
        List<DynamicObject> dimArr = getDimInfoByDimType(systemId, dimType);
        return dimArr.stream().map(dim -> dim.getLong("id")).collect(Collectors.toList());
    }

    private List<DynamicObject> getDimInfoByDimType(Long systemId, DimensionType dimType) {
        // 本系统下，该维度类型 的维度列表，首次调用时查询并缓存
        if (null == this.dimTypeAndDimMap) {
            QFilter qFilter = new QFilter("bodysystem", "=", systemId);
            DynamicObjectCollection dimDyColl = QueryServiceHelper.query(
                    "fpm_dimension",
                    String.join(",", "id", "name", "basedata"),
                    qFilter.toArray());
            this.dimTypeAndDimMap = new HashMap<>(8, 1.0f);
            dimDyColl.stream().forEach(dy -> {
                List<DynamicObject> dimDyList = dimTypeAndDimMap.computeIfAbsent(dy.getString("basedata"),
                        key -> new ArrayList<>(1));
                dimDyList.add(dy);
            });
        }
        // A type the system lacks yields a new empty list, which makes the callers' isNoEmpty
        // checks skip that dimension.
        return this.dimTypeAndDimMap.getOrDefault(dimType.getNumber(), new ArrayList<>(0));
    }

    /**
     * 通过打开该窗口时候，传递过来的的页面参数，初始化查询条件信息
     *
     * @param dimId 维度id
     */
    private List<Long> getDimValByFormParam(Long dimId) {
        // Looks in three places in turn: the selected row dimensions, then the selected column
        // dimensions, then the page dimension members. The first source that yields any value
        // wins. The row and column parameters must be present, because both are streamed directly.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 先从多维表参数中找 当前系统下维度对应的维度值id ;    Map<String/*报表编码*/, JSONObject/*报表计算值对象*/>
        List<Map<String, JSONObject>> selectedRowDimList = (List<Map<String, JSONObject>>) formShowParameter.getCustomParam("selectedRowDimList");
        // Each map value is a JSON object read as ReportCalcVal, and only those whose dimension id
        // equals dimId are kept. For example, with dimId 5 and values (5,101), (7,202), (5,103),
        // the result is [101, 103].
        List<Long> dimValList = selectedRowDimList.stream()
                // 获得 所有的ReportCalcVal对象
                .map(Map::values).flatMap(Collection::stream)
                // 将JSONObject 转换为 ReportCalcVal 便于处理
                .map(jsonObject -> jsonObject.toJavaObject(ReportCalcVal.class))
                .filter(obj -> dimId.compareTo(obj.getDimensionId()) == 0)
                // map 获取值, 默认是Object 类型，将其强转为Long类型
                .map(obj -> (Long) obj.getValue())
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(dimValList)) {
            // 再在列维度参数信息中找
            List<Map<String, JSONObject>> selectedColDimList = (List<Map<String, JSONObject>>) formShowParameter.getCustomParam("selectedColDimList");
            dimValList = selectedColDimList.stream()
                    .map(Map::values).flatMap(Collection::stream)
                    .map(jsonObject -> jsonObject.toJavaObject(ReportCalcVal.class))
                    .filter(obj -> dimId.compareTo(obj.getDimensionId()) == 0)
                    .map(obj -> (Long) obj.getValue())
                    .collect(Collectors.toList());
        }
        if (CollectionUtils.isEmpty(dimValList)) {
            // 最后用页面维度值去映射
            List<Long> pageDimMemberIds = (List<Long>) formShowParameter.getCustomParam("pageDimMemberIds");
            List<Long> reportOrgList = (List<Long>) formShowParameter.getCustomParam("org");
            Set<Long> reportOrgSet = Objects.isNull(reportOrgList) ? new HashSet<>(0) : new HashSet<>(reportOrgList);
            // 去掉页面维度值成员中属于规则明细组织的成员
            pageDimMemberIds.removeIf(reportOrgSet::contains);

            // The member-to-dimension grouping is built once from the page members left after
            // removal, and is then reused for every other dimension id. For example, 11 in
            // dimension 5 and 13 in dimension 6 give {5:[11], 6:[13]}.
            if (Objects.isNull(this.dimId2MemberMap)) {
                // 查出页面维度值id 对应的维度id
                DynamicObjectCollection pageMemberDyColl = QueryServiceHelper.query(
                        "fpm_member",
                        String.join(",", "id", "dimension.id"),
                        new QFilter[]{new QFilter("id", "in", pageDimMemberIds)}
                );
                this.dimId2MemberMap = new HashMap<>(4, 1.0f);
                pageMemberDyColl.forEach(dy -> {
                    List<Long> memberIds = dimId2MemberMap.computeIfAbsent(dy.getLong("dimension.id"),
                            val -> new LinkedList<>()
                    );
                    memberIds.add(dy.getLong("id"));
                });
            }
            // A dimension with no page member returns an empty list, and the caller then sets an
            // empty selection.
            if (dimId2MemberMap.containsKey(dimId)) {
                dimValList.addAll(dimId2MemberMap.get(dimId));
            }
        }
        return dimValList;
    }

    /**
     * 基础资料多选控件F7选择前 筛选
     *
     * @param dimensionType       维度类型
     */
    private void initMultipleListFilterVal4F7Select(BeforeF7SelectEvent beforeF7SelectEvent, DimensionType dimensionType) {
        // Every pick list is narrowed to the current system and the field's dimension type, and
        // some types add a further condition below.
        Long systemId = (Long) this.getView().getFormShowParameter().getCustomParam("bodysystem");
        QFilter qFilter = new QFilter("bodysystem", "=", systemId)
                .and("dimtype", "=", dimensionType.getNumber());
        if (dimensionType == DimensionType.CUSTOM) {
            String fieldKey = beforeF7SelectEvent.getProperty().getName();
            // The custom dimension id comes from the page cache under the field key set in
            // afterCreateNewData. That key is cached only for the custom fields that were made
            // visible there.
            Long customDimId = Long.valueOf(this.getPageCache().get(fieldKey));
            qFilter.and("dimension", "=", customDimId);
        }
        if (dimensionType == DimensionType.SUBJECTS) {
            // A flow other than null or the non-limit value narrows subjects to that flow. This is
            // why a change of flow clears the chosen subjects.
            String flow = (String) this.getModel().getValue("flow");
            if (Objects.nonNull(flow) && !Objects.equals(FlowEnum.NONLIMIT.getValue(), flow)) {
                qFilter.and("flow", "=", flow);
            }
        }
        if (dimensionType == DimensionType.PERIOD) {
            // Periods require a report type. A MONTH_WEEK cycle also accepts YEAR_WEEK periods,
            // while any other cycle accepts only its own period type.
            DynamicObject reportTypeDy = (DynamicObject) this.getModel().getValue("reporttype");
            qFilter.and("reporttype", "=", reportTypeDy.getPkValue());
            String periodType = reportTypeDy.getString("orgreportcycle");
            if (PeriodType.MONTH_WEEK.getNumber().equals(periodType)) {
                qFilter.and("periodtype", "in", new Object[]{PeriodType.MONTH_WEEK.getNumber(), PeriodType.YEAR_WEEK.getNumber()});
            } else {
                qFilter.and("periodtype", "in", new Object[]{periodType});
            }
        }
        // The new filter replaces the list filter of the pick list that is about to open.
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    public static ExecRecordShowTypeEnum getExecRecordShowType(ReportQueryParam reportQueryParam) {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        // The showtype filter stores an enum number, which is mapped back to
        // ExecRecordShowTypeEnum.
        String execRecordShowType = filterInfo.getString("showtype");
        return ITypeEnum.getByNumber(execRecordShowType, ExecRecordShowTypeEnum.class);
    }

    /**
     * Static, so it reads only the filter values. It returns (error message, null) when period or
     * org is empty, otherwise (null, filled parameter). bodysystem and reporttype must be filled,
     * because their values are cast and read without a check.
     */
    public static Pair<String, LinkExecRecordParamDTO> buildQueryParam(ReportQueryParam reportQueryParam) {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        LinkExecRecordParamDTO queryParam = new LinkExecRecordParamDTO();
        FilterItemInfo systemFilterItem = filterInfo.getFilterItem("bodysystem");
        queryParam.setBodySystemId(((DynamicObject) systemFilterItem.getValue()).getLong("id"));
        FilterItemInfo reportTypeFilterItem = filterInfo.getFilterItem("reporttype");
        DynamicObject reportTypeDy = (DynamicObject) reportTypeFilterItem.getValue();
        queryParam.setReportTypeId(reportTypeDy.getLong("id"));

        FilterItemInfo periodFilterItem = filterInfo.getFilterItem("period");
        FilterItemInfo orgFilterItem = filterInfo.getFilterItem("org");
        if (Objects.isNull(periodFilterItem.getValue()) || Objects.isNull(orgFilterItem.getValue())) {
            return Pair.of(ResManager.loadKDString("请填写必录项。", "ReportLinkExecRecordPlugin_0", "tmc-fpm-formplugin"), null);
        }
        List<Long> periodIds = ((DynamicObjectCollection) periodFilterItem.getValue()).stream()
                .map(dy -> dy.getLong("id"))
                .collect(Collectors.toList());
        queryParam.setPeriodIds(periodIds);
        List<Long> orgIds = ((DynamicObjectCollection) orgFilterItem.getValue()).stream()
                .map(dy -> dy.getLong("id"))
                .collect(Collectors.toList());
        queryParam.setOrgIds(orgIds);

        // An empty flow is treated as the non-limit flow, so the query is not limited by flow.
        String flow = filterInfo.getFilterItem("flow").getString();
        flow = EmptyUtil.isEmpty(flow) ? FlowType.NONLIMIT.getNumber() : flow;
        queryParam.setFlow(flow);

        // Subjects, currency, company and settlement are optional. Their id lists are set only
        // when the filter has a value, otherwise they are left as the DTO's default.
        Object subjectDyColl = filterInfo.getFilterItem("subjects").getValue();
        if (Objects.nonNull(subjectDyColl)) {
            List<Long> subjectIds = ((DynamicObjectCollection) subjectDyColl).stream()
                    .map(dy -> dy.getLong("id"))
                    .collect(Collectors.toList());
            queryParam.setSubjectIds(subjectIds);
        }

        Object currencyDyColl = filterInfo.getFilterItem("currency").getValue();
        if (Objects.nonNull(currencyDyColl)) {
            List<Long> currencyIds = ((DynamicObjectCollection) currencyDyColl).stream()
                    .map(dy -> dy.getLong("id"))
                    .collect(Collectors.toList());
            queryParam.setCurrencyIds(currencyIds);
        }

        Object companyDyColl = filterInfo.getFilterItem("company").getValue();
        if (Objects.nonNull(companyDyColl)) {
            List<Long> companyIds = ((DynamicObjectCollection) companyDyColl).stream()
                    .map(dy -> dy.getLong("id"))
                    .collect(Collectors.toList());
            queryParam.setCompanyIds(companyIds);
        }
        Object settlementDyColl = filterInfo.getFilterItem("settlement").getValue();
        if (Objects.nonNull(settlementDyColl)) {
            List<Long> settlementIds = ((DynamicObjectCollection) settlementDyColl).stream()
                    .map(dy -> dy.getLong("id"))
                    .collect(Collectors.toList());
            queryParam.setSettlementMethodIds(settlementIds);
        }
        // The amount unit and plan query scope are stored as numbers and converted to their enums
        // by number lookup.
        String amountUnitNumber = filterInfo.getString("amountunit");
        queryParam.setAmountUnit(AmountUnit.getByNumber(amountUnitNumber));
        String planQueryScope = filterInfo.getString("planqueryscope");
        queryParam.setPlanQueryScope(TemplateType.getByNumber(planQueryScope));

        queryParam.setExecRecordShowType(getExecRecordShowType(reportQueryParam));
        return Pair.of(null, queryParam);
    }

    /**
     * Reads the dimension id cached under the limit_ column key. It then finds a CUSTOM entry in
     * dimList with that dimension id and returns the value at the same index in dimValList. For
     * example, dimList [ORG, CUSTOM dim 9], values [100, 555] and cached "9" give 555. It returns
     * null when nothing is cached or nothing matches.
     */
    private Long getCustomDimValByRecordDTO(LimitRecordDTO recordDTO, String customField) {
        // 获取自定义维度id
        String customDimIdStr = this.getPageCache().get(customField);
        if (EmptyUtil.isEmpty(customDimIdStr)) {
            return null;
        }
        Long customDimId = Long.valueOf(customDimIdStr);
        OptionalInt dimValIdxOpt = IntStream.range(0, recordDTO.getDimList().size())
                .filter(idx -> DimensionType.CUSTOM == recordDTO.getDimList().get(idx).getDimType())
                .filter(idx -> customDimId.compareTo(recordDTO.getDimList().get(idx).getDimensionId()) == 0)
                .findAny();
        return dimValIdxOpt.isPresent() ? (Long) recordDTO.getDimValList().get(dimValIdxOpt.getAsInt()) : null;
    }


    /**
     * Clears every limit row and hides both result panels until a show type is applied again.
     */
    private void clearEntryData() {
        this.getModel().deleteEntryData("limit_entry");
        this.getView().setVisible(Boolean.FALSE,
                "flexpanelap2",
                "flexpanelap3");
    }

    private void clearEntryDataByShowType(ExecRecordShowTypeEnum showType) {
        // Business bill summary shows the summary panel only, and execution record detail shows
        // the detail panel only.
        if (ExecRecordShowTypeEnum.BUSINESS_BILL_SUM == showType) {
            this.getView().setVisible(Boolean.TRUE, "flexpanelap2");
            this.getView().setVisible(Boolean.FALSE, "flexpanelap3");
        }
        if (ExecRecordShowTypeEnum.EXEC_RECORD_DETAIL == showType) {
            this.getView().setVisible(Boolean.FALSE, "flexpanelap2");
            this.getView().setVisible(Boolean.TRUE, "flexpanelap3");
        }
    }

    public static boolean isQueryExecRecord(ReportQueryParam reportQueryParam) {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        FilterItemInfo queryExecRecordFilterItem = filterInfo.getFilterItem("queryexecrecord");
        // Reads the queryexecrecord filter value that search uses to pick its mode.
        return queryExecRecordFilterItem.getBoolean();
    }

    /**
     * 获取勾选已执行记录行的 报告数据id
     */
    private List<Long> getSelectedReportDataIds() {
        // Ids follow the order of the selected rows. No selection gives an empty list, which the
        // execution-record query receives as is.
        EntryGrid limitEntryGrid = (EntryGrid) this.getControl("limit_entry");
        int[] selectedRows = limitEntryGrid.getSelectRows();
        List<Long> reportDataIds = new ArrayList<>(selectedRows.length);
        for (int row : selectedRows) {
            Long reportDataId = (Long) limitEntryGrid.getModel()
                    .getValue("limit_reportdataid", row);
            reportDataIds.add(reportDataId);
        }
        return reportDataIds;
    }

    /**
     * 处理联查执行记录明细事件
     */
    private void dealLinkExecDetailOp() {
        // Only the first selected row of the summary list is used, and nothing happens when no row
        // is selected.
        ReportList reportList = this.getControl("reportllistap");
        int[] rows = reportList.getEntryState().getSelectedRows();
        if (rows == null || rows.length == 0) {
            return;
        }
        // 此处只取第一行
        DynamicObject rowData = reportList.getReportModel().getRowData(rows[0]);
        Long bizBillId = rowData.getLong("exec_bizbillid");
        Long reportDataId = rowData.getLong("exec_reportdataid");
        Long bodySystemId = ((DynamicObject) getModel().getValue("bodysystem")).getLong("id");
        // Matches non-deleted execution plans of this system for the row's business bill whose
        // hold entry refers to the row's report data id.
        QFilter qFilter = new QFilter("bodysys", "=", bodySystemId)
                .and("deleteflag", "=", "0")
                .and("bizbillid", "=", bizBillId)
                // 已执行记录对应使用数引用报告数据id
                .and(String.join(".", "hold_entryentity",
                        "hold_reportdataid"), "=", reportDataId);
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys("fpm_executeplan", qFilter.toArray(), null, -1);

        // 是否有关联单据，有的话，需要执行记录明细联查时候，将关联单据的执行记录也一并联查出来
        String assocBizBillIdsStr = rowData.getString("exec_assocbizbillid");
        List<Object> assocBizBillExecPlanPks = Collections.emptyList();
        if (EmptyUtil.isNoEmpty(assocBizBillIdsStr)) {
            String[] assocBizBillIdStrArr = assocBizBillIdsStr.split(";");
            List<Long> assocBizBillIds = Arrays.stream(assocBizBillIdStrArr)
                    .map(Long::valueOf)
                    .collect(Collectors.toList());
            QFilter assocBillQFilter = new QFilter("bodysys", "=", bodySystemId)
                    .and("deleteflag", "=", "0")
                    .and("bizbillid", "in", assocBizBillIds);
            assocBizBillExecPlanPks = QueryServiceHelper.queryPrimaryKeys(
                    "fpm_executeplan", assocBillQFilter.toArray(), null, -1);
        }


        // The linked list opens only when at least one plan was found, and it shows the plans of
        // the row and of its associated bills together.
        if (EmptyUtil.isNoEmpty(pks) || EmptyUtil.isNoEmpty(assocBizBillExecPlanPks)) {
            pks.addAll(assocBizBillExecPlanPks);
            this.getView().showForm(LinkSearchSubFormHelper.createLinkSearchFormShow(
                    LinkSearchSubFormHelper.LinkSearchFormParam.builder()
                            .formId("fpm_executeplan")
                            .searchFormNumber("fpm_executeplan")
                            .listFormId("bos_list")
                            .searchIds(pks)
                            .listForm("fpm_executeplan")
                            .linkSearchSubTypeEnum(LinkSearchSubTypeEnum.LINK_SEARCH_LIST_SHOW_DEFAULT)
                            .linkSearch(true)
                            .caption(ResManager.loadKDString("联查执行记录明细", "ReportPlanSumShowUtil_5",
                                    "tmc-fpm-formplugin"))
                            .build()
            ));
        }
    }

    /**
     * 根据是否明细计划查询、业务体系及映射，设置额度分录明细维度字段的显隐及列名
     */
    private void setLimitEntryDetailPlanFieldVisible(boolean isShow,
                                                     Long bodySystemId,
                                                     Map<String, String> linkExecDetailMappingWithoutEntry) {
        // Every mapped detail field is hidden first. Then only the fields configured as shown for
        // this system are made visible, with the configured name as the column header.
        this.getView().setVisible(Boolean.FALSE, linkExecDetailMappingWithoutEntry.values().toArray(new String[0]));
        if (isShow) {
            DynamicObjectCollection detailDims = QueryServiceHelper.query("fpm_detailplanfields",
                    String.join(",", "detaildimtype", "name"), new QFilter("bodysys", "=", bodySystemId)
                            .and("isshow", "=", Boolean.TRUE)
                            .toArray());
            if (EmptyUtil.isNoEmpty(detailDims)) {
                detailDims.forEach(detailDim -> {
                    // The detail dimension type is looked up as stored first, then in lower case.
                    // A type with no mapped field is skipped.
                    String curDetailField = linkExecDetailMappingWithoutEntry.get(detailDim.getString("detaildimtype"));
                    if (EmptyUtil.isEmpty(curDetailField)) {
                        curDetailField = linkExecDetailMappingWithoutEntry.get(detailDim.getString("detaildimtype").toLowerCase());
                    }
                    if (EmptyUtil.isEmpty(curDetailField)) {
                        return;
                    }
                    this.getView().setVisible(Boolean.TRUE, curDetailField);
                    EntryGrid grid = (EntryGrid) this.getControl("limit_entry");
                    grid.setColumnProperty(curDetailField, "header", new LocaleString(
                            detailDim.getString("name")
                    ));
                });
            }
        }
    }

    /**
     * 额度分录 自定义 公司 结算方式 字段 显隐及列名
     */
    private void setLimitEntryCustomDimFieldVisible(Long bodySystemId) {
        // Uses the same pairing as afterCreateNewData, the i-th custom dimension to the i-th
        // field, so that each column header matches the dimension id cached for that column.
        for (String customDimFieldKey : ReportLinkExecRecordProp.CUSTOM_DIM_FIELDS) {
            this.getView().setVisible(Boolean.FALSE, "limit_" + customDimFieldKey);
        }
        List<DynamicObject> customDimDOList = getDimInfoByDimType(bodySystemId, DimensionType.CUSTOM);
        if (EmptyUtil.isNoEmpty(customDimDOList)) {
            for (int i = 0; i < customDimDOList.size() && i < ReportLinkExecRecordProp.CUSTOM_DIM_FIELDS.size(); ++i) {
                String customDimFieldKey = "limit_" + ReportLinkExecRecordProp.CUSTOM_DIM_FIELDS.get(i);
                this.getView().setVisible(Boolean.TRUE, customDimFieldKey);
                EntryGrid grid = (EntryGrid) this.getControl("limit_entry");
                grid.setColumnProperty(customDimFieldKey, "header", new LocaleString(
                        customDimDOList.get(i).getString("name")
                ));
            }
        }
        // Company and settlement columns are hidden unless the system has that dimension. When it
        // does, the column is shown with the first such dimension's name as header.
        this.getView().setVisible(Boolean.FALSE,
                "limit_company",
                "limit_settlement");
        // 是否有公司
        List<DynamicObject> companyDimDyList = getDimInfoByDimType(bodySystemId, DimensionType.COMPANY);
        if (EmptyUtil.isNoEmpty(companyDimDyList)) {
            this.getView().setVisible(Boolean.TRUE, "limit_company");
            EntryGrid grid = (EntryGrid) this.getControl("limit_entry");
            grid.setColumnProperty("limit_company", "header", new LocaleString(
                    companyDimDyList.get(0).getString("name")
            ));
        }
        // 是否有结算
        List<DynamicObject> settlementDimDyList = getDimInfoByDimType(bodySystemId, DimensionType.SETTLEMENT_TYPE);
        if (EmptyUtil.isNoEmpty(settlementDimDyList)) {
            this.getView().setVisible(Boolean.TRUE, "limit_settlement");
            EntryGrid grid = (EntryGrid) this.getControl("limit_entry");
            grid.setColumnProperty("limit_settlement", "header", new LocaleString(
                    settlementDimDyList.get(0).getString("name")
            ));
        }
    }

    /**
     * Builds a map from custom dimension id to selected member ids, skipping custom fields with no
     * selection. For example, custom1 cached as "9" with members 501 and 502 selected gives {9:
     * [501, 502]}. With no selection at all the map is empty.
     */
    private void setCustomDimQueryParam(ReportQueryParam reportQueryParam, LinkExecRecordParamDTO queryParam) {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        Map<Long/*维度id*/, List<Long>/*维度值*/> customDimMemberMap = new HashMap<>(4, 1f);
        for (String customDimField : ReportLinkExecRecordProp.CUSTOM_DIM_FIELDS) {
            DynamicObjectCollection customDimValDyColl = (DynamicObjectCollection) filterInfo.getFilterItem(customDimField).getValue();
            if (EmptyUtil.isEmpty(customDimValDyColl)) {
                continue;
            }
            List<Long> customDimValList = customDimValDyColl.stream()
                    .map(dy -> dy.getLong("id"))
                    .collect(Collectors.toList());
            // A field that has a value must have its dimension id cached under the field key,
            // which is set when afterCreateNewData shows that field.
            Long customDimId = Long.valueOf(this.getPageCache().get(customDimField));
            customDimMemberMap.put(customDimId, customDimValList);
        }
        queryParam.setCustomDimension(customDimMemberMap);
    }
}
