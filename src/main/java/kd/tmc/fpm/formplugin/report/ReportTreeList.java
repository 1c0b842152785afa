/*
 * Shows fund plan reports ("fpm_report" rows whose reportplantype is "reportplan") as a lazily
 * expanded tree beside a bill list, and handles refresh, export, declare-time changes and opening
 * a report. A search in the filter container stores its filters and the chosen body system in the
 * page cache. Each tree expansion then rebuilds the filters from that cache and adds a base
 * filter, and the node type decides the next level: report type, year, report period, report org
 * or nested org member, and finally the reports themselves. getBillListFilter turns the selected
 * node into the list filter, while setFilter adjusts the list's own filters on refresh and when
 * the list is opened from a linked search. The page cache keys "bodysystem", "qFilters", the page
 * type and the cached org dimension are the state shared between these handlers.
 */
package kd.tmc.fpm.formplugin.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.property.TmcTreeNodeProp;
import kd.tmc.fbp.common.property.TmcTreeNodeRefProp;
import kd.tmc.fbp.common.property.TmcTreeNodeTypeProp;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.tree.AbstractTmcTreeList;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.mvc.controller.IFundSystemController;
import kd.tmc.fpm.business.mvc.controller.impl.IFundSystemControllerImpl;
import kd.tmc.fpm.business.spread.export.excel.impl.AbsReportFormsExportExcel;
import kd.tmc.fpm.business.spread.export.excel.impl.ReportPlanFormsExportImpl;
import kd.tmc.fpm.common.bean.UserAuthModel;
import kd.tmc.fpm.common.helper.FpmHelper;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.common.utils.NumberUtils;
import kd.tmc.fpm.formplugin.helper.LinkSearchSubFormHelper;
import kd.tmc.fpm.utils.system.DefaultModelHelper;

import org.apache.commons.collections.CollectionUtils;

public class ReportTreeList extends AbstractTmcTreeList {

    /**
     * Logs the filters built for the list and errors raised during export.
     */
    private static final Log logger = LogFactory.getLog(ReportTreeList.class);
    /**
     * Used both as the key of the custom show parameter and as the page cache key, so the page
     * type read on open can be passed on when a report is opened.
     */
    private static final String CACHE_KEY_PAGETYPE = "pageType";
    private static final String CACHE_KEY_TREE_INFO = "treeInfo:%s";
    /**
     * Page cache key for the serialized org dimension of the current body system. It is only
     * written when isReportProgress holds, and the org-level tree nodes and their list filters
     * read it back.
     */
    private static final String CACHE_KEY_DIMENSION_ORG = "orgDimensionCache";
    /**
     * Separator used when a body-system value such as "[101, 102]" has to be split into single
     * ids.
     */
    public static final String COMMA = ",";
    /**
     * Created on first use by getOrCreateSystemController and then reused for this plugin
     * instance.
     */
    private IFundSystemController fundSystemController;
    /**
     * Each node type is built with its parent type, which forms the chain root, year, period, org,
     * report and leaf. The value a node carries is set by the loader that creates it:
     * NODE_YEAR_TYPE nodes carry a report type id, NODE_REPORT_PERIOD_TYPE nodes carry a
     * start-date timestamp, NODE_REPORT_ORG_TYPE nodes carry a report period id, NODE_REPORT_TYPE
     * and NODE_REPORT_ORG_LEAF_TYPE nodes carry an org or org member id, and NODE_LEAF nodes carry
     * a report id.
     */
    protected static final TmcTreeNodeTypeProp NODE_TYPE = new TmcTreeNodeTypeProp("type", TmcTreeNodeTypeProp.ROOT, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);
    protected static final TmcTreeNodeTypeProp NODE_YEAR_TYPE = new TmcTreeNodeTypeProp("yearType", NODE_TYPE, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);
    protected static final TmcTreeNodeTypeProp NODE_REPORT_PERIOD_TYPE = new TmcTreeNodeTypeProp("reportPeriodType", NODE_YEAR_TYPE, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);
    protected static final TmcTreeNodeTypeProp NODE_REPORT_ORG_TYPE = new TmcTreeNodeTypeProp("periodOrg", NODE_REPORT_PERIOD_TYPE, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);
    /**
     * Org member nodes from the org dimension. Their parent is the period level, so the period id
     * can be read from the NODE_REPORT_ORG_TYPE ancestor while members nest inside each other.
     */
    protected static final TmcTreeNodeTypeProp NODE_REPORT_ORG_LEAF_TYPE = new TmcTreeNodeTypeProp("orgLeaf", NODE_REPORT_ORG_TYPE, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);
    protected static final TmcTreeNodeTypeProp NODE_REPORT_TYPE = new TmcTreeNodeTypeProp("reportType", NODE_REPORT_ORG_TYPE, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);
    /**
     * The only leaf mode, used for nodes that stand for a single report.
     */
    protected static final TmcTreeNodeTypeProp NODE_LEAF = new TmcTreeNodeTypeProp("leafNode", NODE_REPORT_TYPE, TmcTreeNodeTypeProp.LeafMode.LEAF);


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The page type is cached so later tree loads can apply the org permission filter when it
        // is "write", and so the hyperlink handler can pass it on to the opened report.
        String pageType = (String) getView().getFormShowParameter().getCustomParam(CACHE_KEY_PAGETYPE);
        this.getPageCache().put(CACHE_KEY_PAGETYPE, pageType);

        Boolean isFormLinkSearchChild = (Boolean) this.getView().getFormShowParameter().getCustomParam("param_from_link_search_child");
        // When the list is opened as the child of a linked search, the filter container and
        // several toolbar items are hidden, and the left panel holding the tree is collapsed, so
        // only the linked rows are shown.
        if(Objects.nonNull(isFormLinkSearchChild) && isFormLinkSearchChild){
            this.getView().setVisible(Boolean.FALSE, "filtercontainerap", "submit", "audit","baritemap","baritemap3");
            SplitContainer splitContainer = this.getControl("splitcontainerap");
            splitContainer.hidePanel(SplitDirection.left, true);
        }

        // 通过参数控制确定按钮是否隐藏
        Boolean isVisible = (Boolean) this.getView().getFormShowParameter().getCustomParam("okBtnVisible");
        // Only an explicit false hides the OK button; a missing parameter (null) leaves it
        // visible.
        if (Objects.equals(false, isVisible)) {
            this.getView().setVisible(false, "btnok");
        }
    }


    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerAfterSearchClick(args);
        // Without a tree list view there is no tree to rebuild, so the cached filters are not
        // updated either.
        if (this.getTreeListView() == null) {
            logger.info("this.getTreeListView()==null return filterContainerAfterSearchClick");
            return;
        }
        FilterContainer tFilterContainer = this.getControl("filtercontainerap");
        // Takes the filters the user just applied in the filter container and caches them for
        // loadTreeNodeList. isRefresh is then set so that setFilter drops one period or template
        // condition, and the tree is rebuilt from the root.
        List<QFilter> tQFilters = tFilterContainer.getContext().getClientQueryFilterParameter().getQFilters();
        setBodySystem(tQFilters);
        isRefresh = true;
        forceRefreshTree();
    }


    /**
     * Caches the body system and the serialized filters that loadTreeNodeList reads on every
     * expansion. If the filters hold a "bodysys.id" condition, its value is cached as
     * "bodysystem", and the org dimension is loaded and cached for report progress views. If not,
     * an "in" condition over the systems the user is authorized for is added, and the cached
     * system is cleared, so the next tree load takes the first id of that list.
     */
    private void setBodySystem(List<QFilter> tQFilters) {
        List<String> qFilterStrList = new ArrayList<>(tQFilters.size());
        QFilter qFilterByKey = FpmHelper.getQFilterByKey(tQFilters, "bodysys.id");
        if (qFilterByKey != null) {
            String bodySys = qFilterByKey.getValue().toString();
            this.getPageCache().put("bodysystem", bodySys);
            // The value may be a list such as "[101, 102]"; only a plain number leads to a
            // dimension load here, and loadTreeNodeList handles the list form.
            if(isReportProgress() && NumberUtils.isNumber(bodySys)){
                Dimension dimension = getOrCreateSystemController().loadOrgDimensionBySystemId(Long.valueOf(bodySys));
                this.getPageCache().put(CACHE_KEY_DIMENSION_ORG, FpmSerializeUtil.serialize(dimension));
            }
        } else {
            // 如果没有体系条件，加上数据权限中的体系信息作为过滤条件
            String appId = getView().getFormShowParameter().getAppId();
            List<Long> modelId = ModelHelper.getSystemAuthScope(appId, "fpm_report");
            tQFilters.add(new QFilter("bodysys.id", "in", modelId));
            this.getPageCache().remove("bodysystem");
        }
        for (QFilter tQFilter : tQFilters) {
            qFilterStrList.add(tQFilter.toSerializedString());
        }
        // When there are no filters, the "qFilters" entry from an earlier search stays in the
        // cache unchanged.
        if (qFilterStrList.size() != 0) {
            this.getPageCache().put("qFilters", JSON.toJSONString(qFilterStrList));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        // changedeclaretime runs with strict validation, refresh marks the next setFilter call as
        // a refresh, and exportexcel is checked before it runs and is cancelled if the check
        // fails.
        switch (source.getOperateKey()) {
            case "changedeclaretime":
                FormOperate operate = (FormOperate) args.getSource();
                operate.getOption().setVariableValue("strictvalidation", String.valueOf(Boolean.TRUE));
                break;
            case "refresh":
                isRefresh = true;
                break;
            case "exportexcel":
                beforeExportexcel(args);
                break;
        }
    }

    /**
     * Cancels the export when more than 300 rows are selected or when the selected reports span
     * more than one report period. If both checks fail, the period message replaces the size
     * message. Example: selected reports in periods 10, 10 and 12 give the set {10, 12}, whose
     * size is 2, so the export is cancelled.
     */
    private void beforeExportexcel(BeforeDoOperationEventArgs args) {
        String errMsg = null;

        if (args.getListSelectedData().size() > 300) {
            errMsg = ResManager.loadKDString("当前仅支持导出小于300条的编制数据。", "ReportTreeList_0", "tmc-fpm-formplugin", new Object[0]);
        }
        // 仅支持同一编报期间的资金计划表批量导出，请再次确认所需导出的范围
        List<Long> selectedIdList = getSelectedIdList();

        DynamicObjectCollection reports = QueryServiceHelper.query("fpm_report", "id,reportperiod.id", new QFilter("id", "in", selectedIdList).toArray());
        // Reports whose period id is 0 or less are left out, so they never count as a separate
        // period.
        Set<Long> periodIds = reports.stream()
                .filter(r -> r.getLong("reportperiod.id")>0L)
                .map(r -> r.getLong("reportperiod.id"))
                .collect(Collectors.toSet());

        if (periodIds.size() > 1) {
            errMsg = ResManager.loadKDString("数据导出失败。仅支持同一编报期间的资金计划表批量导出，请再次确认所需导出的范围。", "ReportTreeList_2", "tmc-fpm-formplugin", new Object[0]);
        }
        if (EmptyUtil.isNoEmpty(errMsg)) {
            args.setCancel(true);
            this.getView().showErrorNotification(errMsg);
        }
    }

    /**
     * Removing the root's loaded children forces queryTreeNodeChildren to call loadTreeNodeList
     * again rather than reuse old nodes, and selecting the root makes the list show the root's
     * filter.
     */
    private void forceRefreshTree() {
        this.getTreeModel().getRoot().setChildren(null);
        this.getTreeListView().getTreeView().queryTreeNodeChildren("", this.getTreeModel().getRoot().getId());
        this.getTreeModel().setCurrentNodeId(this.getTreeModel().getRoot().getId());
    }

    /**
     * Set by refresh and by a filter search. Nothing in this class sets it back to false, so once
     * it is set, every later setFilter call drops a period or template condition.
     */
    boolean isRefresh = false;

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        // The handlers run only after the framework has finished the operation. changedeclaretime
        // and exportexcel stop when the operation result is not a success.
        switch (event.getOperateKey()) {
            case "refresh":
                isRefresh = true;
                forceRefreshTree();
                getTreeListView().refresh();
                break;
            case "changedeclaretime":
                if (!event.getOperationResult().isSuccess()){
                    return;
                }
                changeDeclareTime();
                break;
            case "exportexcel":
                if (!event.getOperationResult().isSuccess()){
                    return;
                }
                List<Long> selectedIdList = getSelectedIdList();
                IFormView view = this.getView();
                try {
                    // The selected ids are put into a set, so a report id selected twice is
                    // exported once.
                    AbsReportFormsExportExcel exportExcel = new ReportPlanFormsExportImpl(new HashSet<>(selectedIdList));
                    Tuple<Boolean, String> exportResult = exportExcel.export();
                    // item1 tells success; item2 is the file to download on success and the error
                    // text otherwise.
                    if (exportResult.item1) {
                        view.download(exportResult.item2);
                    } else {
                        view.showErrorNotification(exportResult.item2);
                    }
                } catch (Exception e) {
                    // The exception is logged here and rethrown so the framework still reports the
                    // failure.
                    ReportTreeList.logger.error(e.getMessage(), e);
                    throw e;
                }
                break;
        }
    }

    /**
     * Opens the "fpm_modifydeclaretime" form as a modal in edit mode with the selected primary
     * keys. The callback id must match the one checked in closedCallBack, or the refresh after a
     * change never happens.
     */
    private void changeDeclareTime() {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        Object[] primaryKeys = selectedRows.getBillListSelectedRowCollection().getPrimaryKeyValues();

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setAppId(this.getView().getFormShowParameter().getAppId());
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("fpm_modifydeclaretime");
        showParameter.setCustomParam("modify_declare_time", primaryKeys);
        showParameter.setCloseCallBack(new CloseCallBack(this, "closecallback_decalre_time"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if (actionId.equals("closecallback_decalre_time")) {
            Object returnData = event.getReturnData();
            // Only the return value "success" triggers an action; invoking "refresh" passes
            // through before and after the operation, which rebuilds both the tree and the list.
            if (Objects.equals(returnData, "success")) {
                getView().invokeOperation("refresh");
                getView().showSuccessNotification(ResManager.loadKDString("更新成功", "ReportTreeList_1",
                        "tmc-fpm-formplugin", new Object[0]));
            }
        }
    }


    /**
     * Adjusts the list's own filters each time the list loads: it always limits rows to
     * "reportplan", drops one period or template condition on refresh, replaces the body-system
     * value with the cached one, and strips conditions brought in from the source bill in a linked
     * search.
     */
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        qFilters.add(new QFilter("reportplantype", "=", "reportplan"));
        // 刷新时去掉一条编报期间或模板相关的过滤条件，按编报期间展开
        if (isRefresh) {
            String reportPeriodStartDateProp = "reportperiod.startdate";
            String reportPeriodNameProp = "reportperiod.name";
            String templateNameProp = "template.name";
            Set<String> excludeProps = new HashSet<>(Arrays.asList(reportPeriodStartDateProp, reportPeriodNameProp, templateNameProp));
            // Takes the first condition on a "reportperiod..." or "template..." property other
            // than start date, period name and template name, and removes only that one. Example:
            // with "reportperiod.id = 5" and "reportperiod.name like x", only the id condition is
            // removed, so the list is no longer tied to a single period.
            Optional<QFilter> first = qFilters.stream()
                    .filter(item -> !excludeProps.contains(item.getProperty()))
                    .filter(item -> item.getProperty().startsWith("reportperiod") || item.getProperty().startsWith("template")).findFirst();
            if (first.isPresent()){
                QFilter qFilter = first.get();
                qFilters.remove(qFilter);
            }
        }
        String sysIdStr = this.getPageCache().get("bodysystem");
        QFilter qFilterByKey = FpmHelper.getQFilterByKey(qFilters, "bodysys.id");
        // Overwrites the value of the list's bodysys.id condition with the single system id cached
        // by the search or the tree load, so the list and the tree use the same system.
        if (qFilterByKey != null && StringUtils.isNotEmpty(sysIdStr) && NumberUtils.isNumber(sysIdStr)) {
            qFilterByKey.__setValue(Long.parseLong(sysIdStr));
        }

        // 关联查询打开时，清理源单带入的过滤条件
        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        Boolean isFormLinkSearchChild = (Boolean) formShowParameter.getCustomParam("param_from_link_search_child");
        if(Objects.nonNull(isFormLinkSearchChild) && isFormLinkSearchChild){
            Object source = e.getSource();
            // When the event comes from a BillList, every condition held in that list's filter,
            // client query and query parameters is collected. Conditions that also appear in the
            // show parameter's list filter are taken out of that collection, so conditions passed
            // in by the opener stay in place.
            if (source instanceof BillList) {
                // 从源单查看下游 需要把源单的过滤条件清空
                BillList billList = (BillList) source;
                List<QFilter> needRemoveList = new ArrayList<>();
                FilterParameter filterParameter = billList.getFilterParameter();
                if(CollectionUtils.isNotEmpty(filterParameter.getQFilters())){
                    needRemoveList.addAll(filterParameter.getQFilters());
                }
                FilterParameter clientQueryFilterParameter = billList.getClientQueryFilterParameter();
                if(CollectionUtils.isNotEmpty(clientQueryFilterParameter.getQFilters())){
                    needRemoveList.addAll(clientQueryFilterParameter.getQFilters());
                }
                FilterParameter queryFilterParameter = billList.getQueryFilterParameter();
                if(CollectionUtils.isNotEmpty(queryFilterParameter.getQFilters())){
                    needRemoveList.addAll(queryFilterParameter.getQFilters());
                }
                // 如果外层传进来的过滤条件，也要考虑进去，防止把外层传进来的条件误删除
                ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
                if(CollectionUtils.isNotEmpty(listFilterParameter.getQFilters())){
                    needRemoveList.removeAll(listFilterParameter.getQFilters());
                }
                e.getQFilters().removeAll(needRemoveList);
            } else {
                // Otherwise only conditions on properties that also appear in the opener's list
                // filter are kept. Example: if the opener passed only an "id" condition, a
                // "bodysys.id" condition is removed.
                ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
                Set<String> collect = listFilterParameter.getQFilters().stream()
                        .map(QFilter::getProperty).collect(Collectors.toSet());
                // 只保留外层传入过滤条件中出现的字段
                qFilters.removeIf(next -> !collect.contains(next.getProperty()));
            }
        }
    }

    @Override
    protected List<TmcTreeNodeTypeProp> getTreeNodeTypeList() {
        // Registers every node type used by the loaders and getBillListFilter; a type not listed
        // here cannot be resolved for a node.
        return Arrays.asList(NODE_TYPE,
                NODE_YEAR_TYPE,
                NODE_REPORT_PERIOD_TYPE,
                NODE_REPORT_ORG_TYPE,
                NODE_REPORT_TYPE,
                NODE_REPORT_ORG_LEAF_TYPE,
                NODE_LEAF);
    }

    /**
     * Works out the body system in this order: the cached value, then the bodysys.id condition in
     * the cached filters, then the default system. It then builds a base filter on that system and
     * the "reportplan" type, adding an org filter for "write" pages when the user lacks all-org
     * permission, and hands the filters to the loader for the current node type.
     */
    @Override
    protected List<TmcTreeNodeRefProp> loadTreeNodeList(TmcTreeNodeProp currNode) {
        String bodySys = this.getPageCache().get("bodysystem");
        String pageType = this.getPageCache().get(CACHE_KEY_PAGETYPE);

        Long bodySysId = 0L;
        if (!StringUtils.isEmpty(bodySys) && NumberUtils.isNumber(bodySys)) {
            bodySysId = Long.parseLong(bodySys);
        }
        String qFiltersStr = this.getPageCache().get("qFilters");
        // The cached filters are rebuilt into a new list on every call, so the loaders below may
        // add to it without affecting other expansions.
        List<String> qFilterStrList = JSONArray.parseArray(qFiltersStr, String.class);
        List<QFilter> qFilters = new ArrayList<>(16);
        if(qFilterStrList != null){
            for (String qFilterStr : qFilterStrList) {
                QFilter qFilter = QFilter.fromSerializedString(qFilterStr);
                qFilters.add(qFilter);
            }
        }
        // A zero id means no usable system has been cached yet.
        if (NumberUtils.equalsZero(bodySysId)) {
            QFilter qFilterByKey = FpmHelper.getQFilterByKey(qFilters, "bodysys.id");
            if (qFilterByKey != null) {
                Object value = qFilterByKey.getValue();
                // A deserialized "in" filter carries a Collection value. In that case its first id
                // is used, and an empty collection falls through to the default system.
                if (value instanceof Collection) {
                    Collection<?> values = (Collection<?>) value;
                    bodySys = values.isEmpty() ? "" : String.valueOf(values.iterator().next());
                } else {
                    bodySys = qFilterByKey.getValue().toString();
                }
                // Handles a value rendered as a list text, for example "[101, 102]": the brackets
                // are stripped, the text is split on commas and "101" is kept.
                if (bodySys.contains("[")) {
                    String[] modelIdArr = bodySys.replace("[", "").replace("]", "").split(COMMA);
                    bodySys = modelIdArr[0].trim();
                }
                if (NumberUtils.isNumber(bodySys)) {
                    this.getPageCache().put("bodysystem", bodySys);
                    bodySysId = Long.parseLong(bodySys);
                    // The dimension is cached at the same time as the system so that org-level
                    // nodes of report progress views can be built from it.
                    if(isReportProgress() && NumberUtils.isNumber(bodySys)){
                        Dimension dimension = getOrCreateSystemController().loadOrgDimensionBySystemId(Long.valueOf(bodySys));
                        this.getPageCache().put(CACHE_KEY_DIMENSION_ORG, FpmSerializeUtil.serialize(dimension));
                    }
                }
            }
            if (NumberUtils.equalsZero(bodySysId)) {
                // Falls back to the default system when neither the cache nor the filters give a
                // number.
                bodySysId = DefaultModelHelper.queryDefaultSystemId();
                if (bodySysId != null) {
                    bodySys = bodySysId.toString();
                    this.getPageCache().put("bodysystem", bodySysId.toString());
                    if(isReportProgress() && NumberUtils.isNumber(bodySys)){
                        Dimension dimension = getOrCreateSystemController().loadOrgDimensionBySystemId(Long.valueOf(bodySys));
                        this.getPageCache().put(CACHE_KEY_DIMENSION_ORG, FpmSerializeUtil.serialize(dimension));
                    }
                }
            }
        }
        QFilter baseQFilter = new QFilter("bodysys.id", "=", bodySysId);
        String reportPeriodNameProp = "reportperiod.name";
        String templateNameProp = "template.name";
        String reportPeriodTypeId = "reportperiod.reporttype";
        String reportPeriodId = "reportperiod.id";
        String reportId = "id";
        // These conditions are removed because each tree level adds its own period, report type,
        // org or id condition; keeping the user's conditions would clash with the level's own.
        qFilters.removeIf(item -> item.getProperty().equals(reportPeriodNameProp)
                || item.getProperty().equals(templateNameProp)
                || item.getProperty().equals(reportPeriodTypeId)
                || item.getProperty().equals(reportPeriodId)
                || item.getProperty().equals(reportId));
        // Stays empty unless the page type is "write" and the user has limited org permission.
        // loadOrgLeafByCurrentNode treats an empty list as no restriction.
        List<Long> orgIdList = new ArrayList<>(8);
        if ("write".equals(pageType)) {
            // 业务单元过滤
            UserAuthModel authScopeModel = ModelHelper.getAuthScopeModel(this.getView().getFormShowParameter().getAppId(), "fpm_report");
            // 有全部权限可以不过滤
            if (!authScopeModel.isHasAllOrgPerm()) {
                orgIdList = authScopeModel.getOrgIds();
                baseQFilter.and(new QFilter("reportorg", "in", orgIdList));
            }
        }
        baseQFilter.and(new QFilter("reportplantype", "=", "reportplan"));
        qFilters.add(baseQFilter);
        // 按节点类型加载子节点
        TmcTreeNodeTypeProp nodeType = currNode.getNodeType();
        // The root level yields report types. A node type not handled here, including NODE_LEAF,
        // gets an empty child list.
        if (TmcTreeNodeTypeProp.ROOT.equals(nodeType)) {
            return loadReportTypeByRoot(qFilters);
        } else if (NODE_YEAR_TYPE.equals(nodeType)) {
            return loadYearNodeByCurrentNode(currNode, qFilters, nodeType);
        } else if (NODE_REPORT_PERIOD_TYPE.equals(nodeType)) {
            return loadReportPeriodByCurrentNode(currNode, qFilters);
        } else if (NODE_REPORT_ORG_TYPE.equals(nodeType)) {
            return loadReportOrgByCurrentNode(currNode, qFilters, nodeType);
        } else if (NODE_REPORT_ORG_LEAF_TYPE.equals(nodeType)) {
            return loadOrgLeafByCurrentNode(currNode, qFilters, orgIdList, nodeType);
        } else if (NODE_REPORT_TYPE.equals(nodeType)) {
            return loadReportType(currNode, qFilters);
        }
        return new ArrayList<>(16);
    }

    /**
     * Expands a year node. The report type comes from the NODE_YEAR_TYPE level, and the year comes
     * from the start-date timestamp that loadYearNodeByCurrentNode stored as this node's value.
     * The children are the distinct report periods of that type whose start date falls in the same
     * year, newest first, each carrying its period id.
     */
    private List<TmcTreeNodeRefProp> loadReportPeriodByCurrentNode(TmcTreeNodeProp currNode,
                                                                   List<QFilter> qFilters) {
        List<TmcTreeNodeRefProp> modelList = new ArrayList<>(16);
        // 预算类型
        String reportTypeId = (String) currNode.getParentRefEntityPkValue(NODE_YEAR_TYPE);
        // The text "null" is also accepted as missing, because node values are handled as strings.
        if (reportTypeId == null || "null".equals(reportTypeId)) {
            return modelList;
        }
        int currentYear = DateUtils.getYear(new Date(Long.parseLong(currNode.getRefEntityPkValue().toString())));
        qFilters.add(new QFilter("reportperiod.reporttype", "=", Long.valueOf(reportTypeId)));

        String selectFields = "reportperiod.id, reportperiod.name, reportperiod.startdate";
        DynamicObjectCollection reportPeriods = QueryServiceHelper.query("fpm_report",
                selectFields, qFilters.toArray(new QFilter[0]));
        if (CollectionUtils.isEmpty(reportPeriods)) {
            return modelList;
        }

        // Each period appears once although several reports share it; rows with a null period id
        // are dropped by distinctByKey.
        List<DynamicObject> distinctResult = reportPeriods.stream()
                .filter(distinctByKey(i -> i.get("reportperiod.id")))
                .sorted(Comparator.comparing(o -> ((DynamicObject) o).getDate("reportperiod.startdate")).reversed())
                .collect(Collectors.toList());

        for (DynamicObject reportPeriod : distinctResult) {
            int year = DateUtils.getYear(reportPeriod.getDate("reportperiod.startdate"));
            // Periods from other years come back from the same query because the query filters
            // only by report type, so they are skipped here.
            if (!NumberUtils.equals(currentYear, year)) {
                continue;
            }
            TmcTreeNodeRefProp tmcTreeNodeRefProp = new TmcTreeNodeRefProp();
            tmcTreeNodeRefProp.setNodeName(reportPeriod.getString("reportperiod.name"));
            tmcTreeNodeRefProp.setNodeType(NODE_REPORT_ORG_TYPE);
            tmcTreeNodeRefProp.setRefEntityPkValue(reportPeriod.get("reportperiod.id"));
            modelList.add(tmcTreeNodeRefProp);
        }

        return modelList;
    }

    /**
     * Expands a period node into report orgs: the reports of that period are queried, each org is
     * kept once and the orgs are sorted by sort code. Report progress views instead use the cached
     * org dimension when it has more than one level.
     */
    private List<TmcTreeNodeRefProp> loadReportOrgByCurrentNode(TmcTreeNodeProp currNode,
                                                                List<QFilter> defaultFilter,
                                                                TmcTreeNodeTypeProp nodeType) {
        List<TmcTreeNodeRefProp> modelList = new ArrayList<>(16);
        // 编报期间
        String reportPeriodId = (String) currNode.getParentRefEntityPkValue(nodeType);
        if (reportPeriodId == null || "null".equals(reportPeriodId)) {
            return modelList;
        }
        // Copied so the added period condition does not change the caller's list.
        List<QFilter> qFilters = new ArrayList<>(defaultFilter);
        qFilters.add(new QFilter("reportperiod.id", "=", Long.valueOf(reportPeriodId)));

        DynamicObjectCollection reportOrgList = QueryServiceHelper.query("fpm_report",
                "reportorg.id, reportorg.name, reportorg.longnumber, reportorg.sortcode, reportorg.level",
                qFilters.toArray(new QFilter[0]));
        if (CollectionUtils.isEmpty(reportOrgList)) {
            return modelList;
        }
        List<DynamicObject> orgList = reportOrgList.stream()
                .filter(distinctByKey(i -> i.get("reportorg.id")))
                .sorted(getReportOrgComparator())
                .collect(Collectors.toList());
        // The cached dimension must already exist here; setBodySystem and loadTreeNodeList store
        // it whenever isReportProgress holds.
        if (isReportProgress()) {
            String  orgDimensionJson= this.getPageCache().get(CACHE_KEY_DIMENSION_ORG);
            Dimension dimension = FpmSerializeUtil.deserialize(orgDimensionJson, Dimension.class);
            List<DimMember> allDimMemberList = dimension.getAllDimMemberList();
            // 如果当前体系只有一层组织树，则直接展示查询到的编报主体
            Integer minLevel = allDimMemberList.stream()
                    .min(Comparator.comparing(o -> o.getLevel()))
                    .map(item -> item.getLevel())
                    .orElse(0);
            // Grouping members by level shows how many levels the org tree has. Example: members
            // at levels 1, 2 and 2 give two groups, so the top level (1) is shown as expandable
            // member nodes.
            Map<Integer, List<DimMember>> collect = allDimMemberList.stream()
                    .collect(Collectors.groupingBy(o -> o.getLevel()));
            if (collect.size() <= 1){
                for (DynamicObject org : orgList) {
                    TmcTreeNodeRefProp tmcTreeNodeRefProp = new TmcTreeNodeRefProp();
                    tmcTreeNodeRefProp.setNodeName(org.getString("reportorg.name"));
                    tmcTreeNodeRefProp.setNodeType(NODE_REPORT_TYPE);
                    tmcTreeNodeRefProp.setRefEntityPkValue(org.get("reportorg.id"));
                    modelList.add(tmcTreeNodeRefProp);
                }
            } else {
                // These top-level members come from the dimension, not from the report query, so a
                // member is shown even if it has no report in this period.
                List<DimMember> dimMembers = collect.get(minLevel);
                for (DimMember org : dimMembers) {
                    TmcTreeNodeRefProp tmcTreeNodeRefProp = new TmcTreeNodeRefProp();
                    tmcTreeNodeRefProp.setNodeName(org.getName());
                    tmcTreeNodeRefProp.setNodeType(NODE_REPORT_ORG_LEAF_TYPE);
                    tmcTreeNodeRefProp.setRefEntityPkValue(org.getId());
                    modelList.add(tmcTreeNodeRefProp);
                }
            }
        } else {
            for (DynamicObject org : orgList) {
                TmcTreeNodeRefProp tmcTreeNodeRefProp = new TmcTreeNodeRefProp();
                tmcTreeNodeRefProp.setNodeName(org.getString("reportorg.name"));
                tmcTreeNodeRefProp.setNodeType(NODE_REPORT_TYPE);
                tmcTreeNodeRefProp.setRefEntityPkValue(org.get("reportorg.id"));
                modelList.add(tmcTreeNodeRefProp);
            }
        }
        return modelList;
    }

    /**
     * Orders orgs by sort code, falling back to the long number when the sort code is empty. The
     * comparison is by text, so "10" sorts before "2".
     */
    private Comparator<DynamicObject> getReportOrgComparator() {
        return (o1, o2) -> {
            String sortCode1 = EmptyUtil.isNoEmpty(o1.getString("reportorg.sortcode")) ? o1.getString("reportorg.sortcode") : o1.getString("reportorg.longnumber");
            String sortCode2 = EmptyUtil.isNoEmpty(o2.getString("reportorg.sortcode")) ? o2.getString("reportorg.sortcode") : o2.getString("reportorg.longnumber");
            int result = sortCode1.compareTo(sortCode2);
            if (!NumberUtils.equalsZero(result)) {
                return result;
            }
            return 0;
        };
    }

    /**
     * Expands an org member node into its direct child members, which become further member nodes,
     * followed by the reports of this member itself. The result is a nested org tree where each
     * level also lists its own reports.
     */
    private List<TmcTreeNodeRefProp> loadOrgLeafByCurrentNode(TmcTreeNodeProp currNode,
                                                              List<QFilter> defaultFilter,
                                                              List<Long> orgIdList,
                                                              TmcTreeNodeTypeProp nodeType) {
        List<TmcTreeNodeRefProp> modelList = new ArrayList<>(16);
        // 编报期间
        String reportPeriodId = (String) currNode.getParentRefEntityPkValue(NODE_REPORT_ORG_TYPE);
        if (reportPeriodId == null || "null".equals(reportPeriodId)) {
            return modelList;
        }
        //设置业务单元
        Set<Long> orgIdSet = new HashSet<>(8);
        // Child members are limited to the authorized org ids only when such a list was built; an
        // empty list lets every child through.
        if ( !CollectionUtils.isEmpty(orgIdList) ){
            orgIdSet.addAll(orgIdList);
        }
        // 获取业务单元的子业务单元
        String reportOrgId = (String) currNode.getRefEntityPkValue();
        // 获取组织维度模型树
        String  orgDimensionJson= this.getPageCache().get(CACHE_KEY_DIMENSION_ORG);
        // Without a cached dimension, nothing is returned, including this member's own reports.
        if (StringUtils.isEmpty(orgDimensionJson)) {
            return modelList;
        }
        Dimension dimension = FpmSerializeUtil.deserialize(orgDimensionJson, Dimension.class);
        List<DimMember> allChildMember = dimension.getDimMemberById(Long.valueOf(reportOrgId)).getChildren();
        if (!CollectionUtils.isEmpty(allChildMember)) {
            allChildMember = allChildMember.stream()
                    .filter(item -> CollectionUtils.isEmpty(orgIdSet) ||orgIdSet.contains(item.getId()))
                    .sorted(Comparator.comparing(DimMember::getSortCode)).collect(Collectors.toList());
            for (DimMember org : allChildMember) {
                TmcTreeNodeRefProp tmcTreeNodeRefProp = new TmcTreeNodeRefProp();
                tmcTreeNodeRefProp.setNodeName(org.getName());
                tmcTreeNodeRefProp.setNodeType(NODE_REPORT_ORG_LEAF_TYPE);
                tmcTreeNodeRefProp.setRefEntityPkValue(org.getId());
                modelList.add(tmcTreeNodeRefProp);
            }
        }
        // 添加资金计划表
        modelList.addAll(loadReportType(currNode, defaultFilter));
        return modelList;
    }

    /**
     * Expands a report type node into year nodes. The year range is taken from any start-date
     * conditions in the filters, and the years are built from the top-level period members (parent
     * 0) of the cached body system and this report type, newest first. Each year node carries its
     * member's start date in milliseconds.
     */
    private List<TmcTreeNodeRefProp> loadYearNodeByCurrentNode(TmcTreeNodeProp currNode,
                                                               List<QFilter> qFilters,
                                                               TmcTreeNodeTypeProp nodeType) {
        List<TmcTreeNodeRefProp> modelList = new ArrayList<>(1);
        String reportTypeId = (String) currNode.getParentRefEntityPkValue(nodeType);
        if (reportTypeId == null || "null".equals(reportTypeId)) {
            return modelList;
        }
        List<QFilter> allFilters = new ArrayList<>(10);
        // Collects every "reportperiod.startdate" condition found in the filters, so the user's
        // date range limits which years appear.
        qFilters.forEach(item -> FpmHelper.getAllQFilterByKey(item, "reportperiod.startdate", allFilters));
        int maxYear = Integer.MIN_VALUE;
        int minYear = Integer.MAX_VALUE;
        for (QFilter filter : allFilters) {
            // Example: conditions with start dates in years A and B, where A is earlier, give
            // minYear A and maxYear B. The values are cast to Date, so these conditions must hold
            // Date values.
            maxYear = Math.max(DateUtils.getYear((Date) filter.getValue()), maxYear);
            minYear = Math.min(DateUtils.getYear((Date) filter.getValue()), minYear);
        }
        // With no date conditions the range is left fully open, so every year is shown.
        if (CollectionUtils.isEmpty(allFilters)) {
            maxYear = Integer.MAX_VALUE;
            minYear = Integer.MIN_VALUE;
        }

        // Requires the body system to be cached; loadTreeNodeList stores it before calling this
        // method whenever it finds a system.
        String bodySys = this.getPageCache().get("bodysystem");
        DynamicObjectCollection periodMembers = QueryServiceHelper.query("fpm_member", "id, startdate",
                new QFilter[]{new QFilter("bodysystem.id", "=", Long.valueOf(bodySys)),
                        new QFilter("reporttype.id", "=", Long.valueOf(reportTypeId)),
                        new QFilter("parent.id", "=", Long.valueOf(0L))});

        if (CollectionUtils.isEmpty(periodMembers)) {
            return modelList;
        }
        List<DynamicObject> sortPeriodMembers = periodMembers.stream()
                .sorted(Comparator.comparing((o) -> ((DynamicObject) o).getDate("startdate")).reversed())
                .collect(Collectors.toList());

        for (DynamicObject periodMember : sortPeriodMembers) {
            Date date = periodMember.getDate("startdate");
            int year = DateUtils.getYear(date);
            // Both ends of the range are inclusive.
            if (!NumberUtils.greaterEqualsThan(year, minYear) || !NumberUtils.lessEqualsThan(year, maxYear)) {
                continue;
            }
            TmcTreeNodeRefProp tmcTreeNodeRefProp = new TmcTreeNodeRefProp();
            // The node name is the year placed in the localized year pattern.
            tmcTreeNodeRefProp.setNodeName(String.format(ResManager.loadKDString("%1$s年",
                    "ReportTreeList_4", "tmc-fpm-formplugin", new Object[0]), year));

            tmcTreeNodeRefProp.setNodeType(NODE_REPORT_PERIOD_TYPE);
            tmcTreeNodeRefProp.setRefEntityPkValue(date.getTime());
            modelList.add(tmcTreeNodeRefProp);
        }
        return modelList;
    }


    /**
     * Lists the reports of one org in one period as leaf nodes. The period comes from the
     * NODE_REPORT_ORG_TYPE level and the org from the current node's own value. Reports whose
     * template backup is the main table come first, because true sorts after false and the order
     * is reversed.
     */
    private List<TmcTreeNodeRefProp> loadReportType(TmcTreeNodeProp currNode, List<QFilter> qFilters) {
        List<TmcTreeNodeRefProp> modelList = new ArrayList<>(16);
        // 编报期间
        String reportPeriodId = (String) currNode.getParentRefEntityPkValue(NODE_REPORT_ORG_TYPE);
        if (reportPeriodId == null || "null".equals(reportPeriodId)) {
            return modelList;
        }
        // 编报主体
        String reportOrgId = (String) currNode.getRefEntityPkValue();
        // These conditions are added to the list passed in, so a caller that reuses the list
        // afterwards sees them too.
        qFilters.add(new QFilter("reportperiod.id", "=", Long.valueOf(reportPeriodId)));
        qFilters.add(new QFilter("reportorg.id", "=", Long.valueOf(reportOrgId)));
        // 资金表
        String selectFields = "id, name, templatebak.ismaintable";
        DynamicObjectCollection reports = QueryServiceHelper.query("fpm_report", selectFields,
                qFilters.toArray(new QFilter[0]));
        if (CollectionUtils.isEmpty(reports)) {
            return modelList;
        }
        List<DynamicObject> reportList = reports.stream()
                .sorted(Comparator.comparing(o -> ((DynamicObject) o).getBoolean("templatebak.ismaintable")).reversed())
                .collect(Collectors.toList());

        for (DynamicObject report : reportList) {
            TmcTreeNodeRefProp tmcTreeNodeRefProp = new TmcTreeNodeRefProp();
            tmcTreeNodeRefProp.setNodeName(report.getString("name"));
            tmcTreeNodeRefProp.setNodeType(NODE_LEAF);
            tmcTreeNodeRefProp.setRefEntityPkValue(report.getLong("id"));
            modelList.add(tmcTreeNodeRefProp);
        }
        return modelList;
    }

    /**
     * Builds the first level, one node per report type. It first gets the period ids of the
     * matching reports, then reads those periods' report types from "fpm_member", keeping the
     * first row for each type id.
     */
    private List<TmcTreeNodeRefProp> loadReportTypeByRoot(List<QFilter> qFilters) {
        List<TmcTreeNodeRefProp> modelList = new ArrayList<>(16);
        DynamicObjectCollection reports = QueryServiceHelper.query("fpm_report",
                String.join(",", "id", "reportperiod.id"), qFilters.toArray(new QFilter[0]));
        // Period ids of 0 or less are dropped, so reports without a period add no report type.
        Set<Long> reportPeriodIds = reports.stream()
                .filter(r -> r.getLong("reportperiod.id")>0L)
                .map(r -> r.getLong("reportperiod.id"))
                .collect(Collectors.toSet());

        DynamicObjectCollection periodMembers = QueryServiceHelper.query("fpm_member",
                "reporttype.id, reporttype.name, reporttype.orgreportcycle, reporttype.createtime",
                new QFilter("id", "in", reportPeriodIds)
                        .and("reporttype.id", ">", 0L).toArray());
        // 只展示预算类型，同一预算类型只取第一条编报期间
        // 根据编报周期和创建时间排序
        List<DynamicObject> periodMemberSortByReportType = periodMembers.stream()
                .collect(Collectors.toMap(p -> p.getLong("reporttype.id"), p -> p, (p1, p2) -> p1))
                .values().stream()
                .sorted((o1, o2) -> {
                    // Types are ordered by the declaration order of the PeriodType matching their
                    // report cycle, and types with the same cycle by creation time, oldest first.
                    // If either cycle has no matching PeriodType, the pair counts as equal.
                    PeriodType type1 = PeriodType.getByNumber(o1.getString("reporttype.orgreportcycle"));
                    PeriodType type2 = PeriodType.getByNumber(o2.getString("reporttype.orgreportcycle"));
                    if (type1 != null && type2 != null) {
                        if (type1 == type2) {
                            Date createTime1 = o1.getDate("reporttype.createtime");
                            Date createTime2 = o2.getDate("reporttype.createtime");
                            return createTime1.compareTo(createTime2);
                        } else {
                            return Integer.compare(type1.ordinal(), type2.ordinal());
                        }
                    } else {
                        return 0;
                    }
                })
                .collect(Collectors.toList());
        for (DynamicObject periodMember : periodMemberSortByReportType) {
            TmcTreeNodeRefProp tmcTreeNodeRefProp = new TmcTreeNodeRefProp();
            tmcTreeNodeRefProp.setNodeName(periodMember.getString("reporttype.name"));
            tmcTreeNodeRefProp.setNodeType(NODE_YEAR_TYPE);
            tmcTreeNodeRefProp.setRefEntityPkValue(periodMember.get("reporttype.id"));
            modelList.add(tmcTreeNodeRefProp);
        }
        return modelList;
    }


    @Override
    protected QFilter getBillListFilter(TmcTreeNodeProp currNode) {
        QFilter filter = null;
        Object refId = currNode.getRefEntityPkValue();
        // 节点值为空或为“null”时不过滤
        if (refId == null || refId.equals("null")) {
            // "1 = 1" matches every row, so an empty node value shows the whole list under the
            // other filters.
            filter = new QFilter("1", "=", 1);
        } else {
            TmcTreeNodeTypeProp nodeType = currNode.getNodeType();
            if (NODE_YEAR_TYPE.equals(nodeType)) {
                String reportTypeId = (String) currNode.getParentRefEntityPkValue(NODE_YEAR_TYPE);
                filter = new QFilter("reportperiod.reporttype", "=", Long.valueOf(reportTypeId));
            } else if (NODE_REPORT_PERIOD_TYPE.equals(nodeType)) {
                String reportTypeId = (String) currNode.getParentRefEntityPkValue(NODE_YEAR_TYPE);
                filter = new QFilter("reportperiod.reporttype", "=", Long.valueOf(reportTypeId));
                // The node value is the start-date timestamp of a year, so the list is limited to
                // periods starting between the first and last day of that year.
                if (EmptyUtil.isNoEmpty(currNode.getRefEntityPkValue())) {
                    Date date = new Date(Long.parseLong(currNode.getRefEntityPkValue().toString()));
                    filter.and(new QFilter("reportperiod.startdate", ">=", DateUtils.getFirstYearDate(date)));
                    filter.and(new QFilter("reportperiod.startdate", "<=", DateUtils.getLastYearDate(date)));

                }
            } else if (NODE_REPORT_ORG_TYPE.equals(nodeType)) {
                String reportTypeId = (String) currNode.getParentRefEntityPkValue(NODE_YEAR_TYPE);
                String reportPeriodId = (String) currNode.getRefEntityPkValue();
                filter = new QFilter("reportperiod.reporttype", "=", Long.valueOf(reportTypeId));
                filter.and(new QFilter("reportperiod.id", "=", Long.valueOf(reportPeriodId)));
            } else if (NODE_REPORT_TYPE.equals(nodeType)) {
                String reportPeriodId = (String) currNode.getParentRefEntityPkValue(NODE_REPORT_ORG_TYPE);
                String reportOrgId = (String) currNode.getRefEntityPkValue();
                filter = new QFilter("reportperiod.id", "=", Long.valueOf(reportPeriodId));
                filter.and(new QFilter("reportorg.id", "=", Long.valueOf(reportOrgId)));
            } else if (NODE_REPORT_ORG_LEAF_TYPE.equals(nodeType)) {
                // 获取组织维度模型树
                String  orgDimensionJson= this.getPageCache().get(CACHE_KEY_DIMENSION_ORG);
                // For an org member node the list covers the member and all its descendants in the
                // dimension. Example: member 5 with descendants 6 and 7 gives "reportorg.id in (6,
                // 7, 5)".
                Dimension dimension = FpmSerializeUtil.deserialize(orgDimensionJson, Dimension.class);
                String reportPeriodId = (String) currNode.getParentRefEntityPkValue(NODE_REPORT_ORG_TYPE);
                String reportOrgId = (String) currNode.getRefEntityPkValue();
                filter = new QFilter("reportperiod.id", "=", Long.valueOf(reportPeriodId));
                // When no dimension is cached, only the member's own org is used.
                if (Objects.nonNull(dimension)) {
                    List<Long> childId = dimension.getDimMemberById(Long.valueOf(reportOrgId))
                            .getAllChildMember().stream().map(DimMember::getId)
                            .collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(childId)) {
                        childId.add(Long.valueOf(reportOrgId));
                        filter.and(new QFilter("reportorg.id", "in", childId));
                    } else {
                        filter.and(new QFilter("reportorg.id", "=", Long.valueOf(reportOrgId)));
                    }
                }
                else {
                    filter.and(new QFilter("reportorg.id", "=", Long.valueOf(reportOrgId)));
                }
            } else if (NODE_LEAF.equals(nodeType)) {
                // Leaf values are report ids kept as strings, so they are parsed before filtering.
                filter = new QFilter("id", "=", Long.valueOf((String) refId));
            }
        }
        logger.info(String.format("过滤条件，%s", JSON.toJSONString(filter)));
        return filter;
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs event) {
        super.billListHyperLinkClick(event);
        BillList billList = this.getControl("billlistap");
        ListSelectedRow selectRow = billList.getCurrentSelectedRowInfo();
        Long reportId = (Long) selectRow.getPrimaryKeyValue();
        FormShowParameter showParameter = new FormShowParameter();
        String appId = this.getView().getFormShowParameter().getAppId();
        showParameter.setAppId(appId);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("fpm_reportplan");
        showParameter.setCustomParam("report_id", reportId);
        showParameter.setCustomParam(CACHE_KEY_PAGETYPE, this.getPageCache().get(CACHE_KEY_PAGETYPE));
        Boolean fromLinkSearchChild = (Boolean) this.getView().getFormShowParameter().getCustomParam("param_from_link_search_child");
        // 如果是关联查询参数查询，直接新建个表单
        if(Objects.nonNull(fromLinkSearchChild) && fromLinkSearchChild) {
            DynamicObject childReportDy = BusinessDataServiceHelper.loadSingle(reportId,"fpm_report",String.join(",", "id", "billno", "name"));
            Map<String,Object> customParams = new HashMap<>();
            customParams.put("OperationStatus", OperationStatus.EDIT.name());
            LinkSearchSubFormHelper.showForm(this.getView(),childReportDy,"fpm_reportplan",customParams);
            event.setCancel(true);
            return;
        }
        showParameter.setCaption(selectRow.getBillNo());
        getView().showForm(showParameter);
        event.setCancel(true);
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        super.buildTreeListFilter(e);
        List<QFilter> filters = e.getFilters();
        logger.info(String.format("过滤条件，%s", JSON.toJSONString(filters)));
    }

    /**
     * 根据字段过滤重复数据，键为空的数据也会被过滤
     * @param key 取去重键的函数
     * @param <T> 泛型
     * @return 返回了一个过滤器
     */
    private  <T> Predicate<T> distinctByKey(Function<? super T, Object> key) {
        Map<Object, Boolean> map = new ConcurrentHashMap<>();
        return t -> {
            Object mapKey = key.apply(t);
            if (null == mapKey) {
                return false;
            }
            // putIfAbsent returns null only for the first element with a given key.
            return map.putIfAbsent(mapKey,Boolean.TRUE)==null;
        };
    }

    /**
     * Reads the primary keys of the selected rows and shows a tip when none are selected. When the
     * "unit_test" system property is "tmc" and the page cache holds "ids", those ids replace the
     * selection.
     */
    protected List<Long> getSelectedIdList() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        List<Long> idList = new ArrayList<>(selectedRows.size());
        if (selectedRows.size() <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ReportTreeList_3", "tmc-fpm-formplugin", new Object[0]));
        } else {
            Iterator iterator = selectedRows.iterator();
            while (iterator.hasNext()) {
                ListSelectedRow listSelectedRowValue = (ListSelectedRow) iterator.next();
                idList.add((Long) listSelectedRowValue.getPrimaryKeyValue());
            }
        }
        String property = System.getProperty("unit_test");
        if (EmptyUtil.isNoEmpty(property) && "tmc".equals(property)) {
            if (this.getPageCache().getAll().containsKey("ids")){
                idList = (List<Long>)SerializationUtils.fromJsonString(this.getPageCache().get("ids"), List.class);
            }
        }
        return idList;
    }

    /**
     * True only when the list's bill form is "fpm_report_process". This decides whether the org
     * dimension is cached and whether org levels are built from it.
     */
    public boolean isReportProgress(){
        String billFormId = ((IListView)this.getView()).getBillFormId();
        return Objects.nonNull(billFormId) && StringUtils.equals("fpm_report_process", billFormId);
    }

    /**
     * Creates the controller on the first call and returns the same instance afterwards.
     */
    protected IFundSystemController getOrCreateSystemController() {
        if (null==fundSystemController){
            fundSystemController = new IFundSystemControllerImpl();
        }
        return this.fundSystemController;
    }
}
