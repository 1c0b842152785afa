/*
 * Builds and opens drill-through pages. createLinkSearchFormShow packs a LinkSearchFormParam into
 * the custom params of a host form, "fpm_linksubreport". showForm must later be called from a view
 * whose parent is that host. It reads those params back and opens the target form as a tab inside
 * the host. It records the tab's page id in the host's page cache under "pageids" and routes the
 * close callback to the host's LinkSubReportEdit plugin. removeListFilterContainerFilters and
 * hideControl act only when the "param_from_link_search_child" flag is true, stripping list
 * filters or hiding controls on pages opened this way.
 */
package kd.tmc.fpm.formplugin.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.LinkSearchSubTypeEnum;
import kd.tmc.fpm.common.factory.LinkSearchSubParamFactory;
import kd.tmc.fpm.common.param.LinkSearchSubParam;
import kd.tmc.fpm.formplugin.report.LinkSubReportEdit;

import org.apache.commons.collections.CollectionUtils;

/**
 * 穿透（本次打开）帮助类
 *
 */
public class LinkSearchSubFormHelper {

    /**
     * Key looked up in showForm's customParams. Its value's toString must equal an OperationStatus
     * constant name, since OperationStatus.valueOf throws IllegalArgumentException for any other
     * text.
     */
    public static final String OPERATION_STATUS = "OperationStatus";

    /**
     * 打开子表单穿透页面
     * @param iFormView
     * @param report
     * @param customFormId
     * @param customParams
     */
    public static void showForm(IFormView iFormView, DynamicObject report, String customFormId, Map<String, Object> customParams) {
        // Returns silently unless the calling view sits directly inside the drill-through host,
        // because every later step reads the host's custom params, cache and plugins.
        IFormView parentView = iFormView.getParentView();
        if (Objects.isNull(parentView)) {
            return;
        }
        FormShowParameter parentParameter = parentView.getFormShowParameter();
        if (!StringUtils.equals(parentParameter.getFormId(), "fpm_linksubreport")) {
            return;
        }
        // Starts as VIEW and changes only when customParams is non-empty and holds a non-null
        // OPERATION_STATUS entry.
        OperationStatus operationStatus = OperationStatus.VIEW;
        FormShowParameter formShowParameter = new FormShowParameter();
        // The caller's params are applied first, so the report_id and param_from_link_search_child
        // values set further down are the ones that stand if customParams carried those keys too.
        if (Objects.nonNull(customParams) && !customParams.isEmpty()) {
            formShowParameter.setCustomParams(customParams);
            Object operationStatusObject = customParams.get(LinkSearchSubFormHelper.OPERATION_STATUS);
            if (Objects.nonNull(operationStatusObject)) {
                operationStatus = OperationStatus.valueOf(operationStatusObject.toString());
            }
        }
        // This is the class name createLinkSearchFormShow stored from the subtype enum; the
        // factory turns it into the param object that supplies the tab caption.
        String paramClassName = parentParameter.getCustomParam("LINK_SEARCH_SUB_PARAM");
        LinkSearchSubParam linkSearchSubReportParam = LinkSearchSubParamFactory.getLinkSearchSubReportParam(paramClassName);

        // A blank customFormId falls back to the host's FORM_ENTITY_NAME, which
        // createLinkSearchFormShow copied from LinkSearchFormParam.formId.
        formShowParameter.setFormId(EmptyUtil.isEmpty(customFormId) ? parentParameter.getCustomParam("FORM_ENTITY_NAME") : customFormId);
        formShowParameter.setCaption(linkSearchSubReportParam.getFormCaption(report));
        formShowParameter.setCustomParam("report_id", report.getPkValue());
        // Passes the drill-through flag on so the opened page's own hideControl and
        // removeListFilterContainerFilters calls see it.
        formShowParameter.setCustomParam("param_from_link_search_child", parentParameter.getCustomParam("param_from_link_search_child"));
        formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        formShowParameter.setStatus(operationStatus);
        // With ShowType.NewTabPage and target key "tabap", the form opens as a tab inside the host
        // page, not as a top-level tab.
        formShowParameter.getOpenStyle().setTargetKey("tabap");
        formShowParameter.setHasRight(true);
        formShowParameter.setParentPageId(parentView.getPageId());
        formShowParameter.setParentFormId(parentView.getFormShowParameter().getFormId());

        // The "pageids" entry is a JSON map from "formId_reportPk" to page id, shared by every tab
        // this host opens; a blank entry starts a new map.
        IPageCache pageCache = parentView.getPageCache();
        String pageIdsJsonStr = pageCache.get("pageids");

        Map<String, String> pageIds;
        if (StringUtils.isBlank(pageIdsJsonStr)) {
            pageIds = new HashMap<>();
        } else {
            pageIds = (Map) SerializationUtils.fromJsonString(pageIdsJsonStr, Map.class);
        }
        // Example: form "fpm_report" and report pk 100 give key "fpm_report_100".
        String cacheKey = formShowParameter.getFormId() + '_' + report.getPkValue();
        // An existing key keeps its first page id, so reopening the same form for the same report
        // leaves the stored id unchanged.
        if (!pageIds.containsKey(cacheKey)) {
            pageIds.put(cacheKey, formShowParameter.getPageId());
        }
        pageCache.put("pageids", SerializationUtils.toJsonString(pageIds));
        // Looks up the host's live LinkSubReportEdit plugin instance, so that plugin receives
        // cacheKey as the callback action id when the tab closes.
        FormViewPluginProxy pluginProxy = (FormViewPluginProxy) parentView.getService(FormViewPluginProxy.class);
        IFormPlugin linkSubReportEditPlugin = pluginProxy.getPlugin(LinkSubReportEdit.class.getName());
        formShowParameter.setCloseCallBack(new CloseCallBack(linkSubReportEditPlugin, cacheKey));
        // The show action is queued on the parent view. sendFormAction then pushes the parent's
        // pending actions out through this view, because the current request belongs to the child.
        parentView.showForm(formShowParameter);
        iFormView.sendFormAction(parentView);
    }

    /**
     * 过滤打开 穿透单的列表字段
     * @param listShowParameter
     */
    public static void removeListFilterContainerFilters(ListShowParameter listShowParameter, SetFilterEvent setFilterEvent) {
        // A missing or false flag means the list was not opened for drill-through, so all filters,
        // including main-org and data-permission ones, stay untouched.
        Boolean isFormLinkSearchChild = listShowParameter.getCustomParam("param_from_link_search_child");
        if(isFormLinkSearchChild == null || !isFormLinkSearchChild){
            return;
        }
        Object source = setFilterEvent.getSource();
        // For a BillList, all filters held by its three filter parameters are gathered. Those
        // declared in the show parameter's list filter are taken back out, and the rest are
        // removed from the event. The net effect is that only the drill-through's own conditions,
        // plus event filters absent from all three parameters, survive. Both removeAll calls
        // depend on QFilter equality.
        if (source instanceof BillList) {
            BillList billList = (BillList) source;
            List<QFilter> needRemoveList = new ArrayList<>();
            FilterParameter filterParameter = billList.getFilterParameter();
            if (CollectionUtils.isNotEmpty(filterParameter.getQFilters())) {
                needRemoveList.addAll(filterParameter.getQFilters());
            }
            FilterParameter clientQueryFilterParameter = billList.getClientQueryFilterParameter();
            if (CollectionUtils.isNotEmpty(clientQueryFilterParameter.getQFilters())) {
                needRemoveList.addAll(clientQueryFilterParameter.getQFilters());
            }
            FilterParameter queryFilterParameter = billList.getQueryFilterParameter();
            if (CollectionUtils.isNotEmpty(queryFilterParameter.getQFilters())) {
                needRemoveList.addAll(queryFilterParameter.getQFilters());
            }

            ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
            if (CollectionUtils.isNotEmpty(listFilterParameter.getQFilters())) {
                needRemoveList.removeAll(listFilterParameter.getQFilters());
            }
            //过滤掉不是穿透单的条件字段
            setFilterEvent.getQFilters().removeAll(needRemoveList);
        } else {
            // For other sources, filters are kept by property name instead. If the show parameter
            // declares no filters, the set is empty and every non-empty filter in the four lists
            // is removed.
            ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
            //需要额外保留的条件字段
            Set<String> collect = listFilterParameter.getQFilters().stream().map(QFilter::getProperty).collect(Collectors.toSet());
            filterFilter(collect,setFilterEvent.getQFilters());
            filterFilter(collect,setFilterEvent.getCustomQFilters());
            filterFilter(collect,setFilterEvent.getDataPermQFilters());
            filterFilter(collect,setFilterEvent.getBasedataCoreQFilters());
        }
        //清空组织
        setFilterEvent.setMainOrgQFilter(null);
        //清空特殊数据权限条件
        setFilterEvent.setSpecialDataPermQFilter(null);
    }

    /**
     * Prunes the list in place through its iterator, so the list must be mutable. It keeps empty
     * entries and entries whose property is in collect. A null or empty list is left as is.
     */
    private static void  filterFilter(Set<String> collect,List<QFilter> qFilters){
        if (EmptyUtil.isEmpty(qFilters)){
            return;
        }
        Iterator<QFilter> iterator = qFilters.iterator();
        while (iterator.hasNext()) {
            QFilter next = iterator.next();
            if (EmptyUtil.isEmpty(next) || collect.contains(next.getProperty())) continue;
            iterator.remove();
        }
    }

    /**
     * 穿透单需要隐藏控件
     * @param iFormView
     * @param controlKeys
     */
    public static void hideControl(IFormView iFormView, String... controlKeys) {
        // Uses the same flag check as removeListFilterContainerFilters; a missing or false flag
        // leaves every control visible.
        Boolean isFormLinkSearchChild = (Boolean) iFormView.getFormShowParameter().getCustomParam("param_from_link_search_child");
        if(isFormLinkSearchChild == null || !isFormLinkSearchChild){
            return;
        }
        iFormView.setVisible(Boolean.FALSE,controlKeys);
    }

    /**
     * Builds the host page's parameters, which showForm reads back later. The subtype enum must be
     * non-null because its type's class name is stored here. The extend function runs last, so it
     * can override anything set above; its return value is ignored.
     */
    public static FormShowParameter createLinkSearchFormShow(LinkSearchFormParam linkSearchFormParam){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setStatus(OperationStatus.VIEW);
        // MainNewTabPage opens the host as a main tab; the child forms showForm opens are nested
        // tabs inside it.
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("fpm_linksubreport");
        formShowParameter.setCustomParam("param_from_link_search_child",linkSearchFormParam.isLinkSearch());
        formShowParameter.setCustomParam("FORM_ENTITY_NAME",linkSearchFormParam.getFormId());
        formShowParameter.setCustomParam("SEARCH_ENTITY_NAME",linkSearchFormParam.getSearchFormNumber());
        formShowParameter.setCustomParam("ENTITY_IDS",linkSearchFormParam.getSearchIds());
        formShowParameter.setCustomParam("LIST_ENTITY_NAME",linkSearchFormParam.getListForm());
        formShowParameter.setCustomParam("LIST_FORM_ID",linkSearchFormParam.getListFormId());
        formShowParameter.setCustomParam("LINK_SEARCH_SUB_PARAM", linkSearchFormParam.getLinkSearchSubTypeEnum().getType().getName());
        formShowParameter.setCaption(linkSearchFormParam.getCaption());
        Optional.ofNullable(linkSearchFormParam.getExtendFunction()).ifPresent(formShowParameterVoidFunction -> formShowParameterVoidFunction.apply(formShowParameter));
        return formShowParameter;
    }

    /**
     * Holds the inputs of createLinkSearchFormShow. linkSearch defaults to true even with the
     * no-arg constructor, so callers must set it to false explicitly to turn the drill-through
     * behaviour off.
     */
    public static class LinkSearchFormParam {
        //跳转form
        private String formId;
        //穿透单单据编号
        private String searchFormNumber;
        //单据id
        private List<Object> searchIds;
        //列表form名称
        private String listForm;
        //列表名称
        private String listFormId;
        //是否穿透页面打开,
        private boolean linkSearch = true;
        //穿透类型
        private LinkSearchSubTypeEnum linkSearchSubTypeEnum;
        //标题
        private  String caption;
        //预留扩展
        private Function<FormShowParameter,Void> extendFunction;

        public LinkSearchFormParam() {
        }

        public LinkSearchFormParam(String formId, String searchFormNumber, List<Object> searchIds, String listForm, String listFormId, boolean linkSearch, LinkSearchSubTypeEnum linkSearchSubTypeEnum, String caption, Function<FormShowParameter, Void> extendFunction) {
            this.formId = formId;
            this.searchFormNumber = searchFormNumber;
            this.searchIds = searchIds;
            this.listForm = listForm;
            this.listFormId = listFormId;
            this.linkSearch = linkSearch;
            this.linkSearchSubTypeEnum = linkSearchSubTypeEnum;
            this.caption = caption;
            this.extendFunction = extendFunction;
        }

        public String getFormId() {
            return formId;
        }

        public void setFormId(String formId) {
            this.formId = formId;
        }

        public String getSearchFormNumber() {
            return searchFormNumber;
        }

        public void setSearchFormNumber(String searchFormNumber) {
            this.searchFormNumber = searchFormNumber;
        }

        public List<Object> getSearchIds() {
            return searchIds;
        }

        public void setSearchIds(List<Object> searchIds) {
            this.searchIds = searchIds;
        }

        public String getListForm() {
            return listForm;
        }

        public void setListForm(String listForm) {
            this.listForm = listForm;
        }

        public String getListFormId() {
            return listFormId;
        }

        public void setListFormId(String listFormId) {
            this.listFormId = listFormId;
        }

        public boolean isLinkSearch() {
            return linkSearch;
        }

        public void setLinkSearch(boolean linkSearch) {
            this.linkSearch = linkSearch;
        }

        public LinkSearchSubTypeEnum getLinkSearchSubTypeEnum() {
            return linkSearchSubTypeEnum;
        }

        public void setLinkSearchSubTypeEnum(LinkSearchSubTypeEnum linkSearchSubTypeEnum) {
            this.linkSearchSubTypeEnum = linkSearchSubTypeEnum;
        }

        public String getCaption() {
            return caption;
        }

        public void setCaption(String caption) {
            this.caption = caption;
        }

        public Function<FormShowParameter, Void> getExtendFunction() {
            return extendFunction;
        }

        public void setExtendFunction(Function<FormShowParameter, Void> extendFunction) {
            this.extendFunction = extendFunction;
        }

        /**
         * Returns a fresh builder on each call.
         */
        public static LinkSearchFormParamBuilder builder(){
            return new LinkSearchFormParamBuilder();
        }
    }

    /**
     * Mirrors LinkSearchFormParam field for field, including linkSearch defaulting to true when
     * linkSearch(...) is never called.
     */
    public static class LinkSearchFormParamBuilder {
        //跳转form
        private String formId;
        //穿透单单据编号
        private String searchFormNumber;
        //单据id
        private List<Object> searchIds;
        //列表form名称
        private String listForm;
        //列表名称
        private String listFormId;
        //是否穿透页面打开,
        private boolean linkSearch = true;
        //穿透类型
        private LinkSearchSubTypeEnum linkSearchSubTypeEnum;
        //标题
        private  String caption;
        //预留扩展
        private Function<FormShowParameter,Void> extendFunction;

        public LinkSearchFormParamBuilder formId(String formId) {
            this.formId = formId;
            return this;
        }

        public LinkSearchFormParamBuilder searchFormNumber(String searchFormNumber) {
            this.searchFormNumber = searchFormNumber;
            return this;
        }

        public LinkSearchFormParamBuilder searchIds(List<Object> searchIds) {
            this.searchIds = searchIds;
            return this;
        }

        public LinkSearchFormParamBuilder listForm(String listForm) {
            this.listForm = listForm;
            return this;
        }

        public LinkSearchFormParamBuilder listFormId(String listFormId) {
            this.listFormId = listFormId;
            return this;
        }

        public LinkSearchFormParamBuilder linkSearch(boolean linkSearch) {
            this.linkSearch = linkSearch;
            return this;
        }

        public LinkSearchFormParamBuilder linkSearchSubTypeEnum(LinkSearchSubTypeEnum linkSearchSubTypeEnum) {
            this.linkSearchSubTypeEnum = linkSearchSubTypeEnum;
            return this;
        }

        public LinkSearchFormParamBuilder caption(String caption) {
            this.caption = caption;
            return this;
        }

        public LinkSearchFormParamBuilder extendFunction(Function<FormShowParameter, Void> extendFunction) {
            this.extendFunction = extendFunction;
            return this;
        }

        /**
         * Performs no checks, so a missing subtype enum only fails later in
         * createLinkSearchFormShow. Lists and functions are passed by reference.
         */
        public LinkSearchFormParam build() {
            return new LinkSearchFormParam(formId, searchFormNumber, searchIds, listForm, listFormId, linkSearch, linkSearchSubTypeEnum, caption, extendFunction);
        }
    }
}
