/*
 * List filter plugin for fpm_report_process. The page cache key "currModelId" names the current
 * model. getOrgComboItem builds report-org options from the authorised org ids plus all their
 * children in that model. The same option set fills the reportorg filter and limits reportorg F7
 * lookups to enabled org dimension members of the model's body system. It also limits list rows by
 * reportorg, unless the list was opened as an F7 or as a link-search child. Without a cached model
 * id the option set is empty: F7 filters are left as they are, and the list filter gets an empty
 * "in" set.
 */
package kd.tmc.fpm.formplugin.report;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.formplugin.common.FpmFilterBaseList;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 计划报表查看单据页面插件
 */
public class ReportPlanManageFilterPlugin extends FpmFilterBaseList {

    /**
     * This page cache key holds the current model id as a string. getOrgComboItem and the F7
     * handler both read it.
     */
    private static final String MODELID = "currModelId";


    @Override
    protected String getBodySystemProp() {
        return "bodysys";
    }

    @Override
    protected String getReportOrgProp() {
        return "reportorg";
    }

    @Override
    protected String getAuthEntityName() {
        return "fpm_report_process";
    }


    @Override
    protected void initFilterItem(FilterContainerInitArgs args) {
        super.initFilterItem(args);
    }

    @Override
    protected void initReportOrgFilter(CommonFilterColumn commonFilterColumn) {
        // The report-org filter gets an empty default and the options built by getOrgComboItem.
        List<ComboItem> comboItems = new ArrayList(16);
        comboItems.addAll(this.getOrgComboItem());
        commonFilterColumn.setDefaultValue("");
        commonFilterColumn.setComboItems(comboItems);
    }

    @Override
    protected boolean authSystemManager() {
        // Always returns true to the base class.
        return true;
    }

    /**
     * Collects all descendants of treeNode, not including treeNode itself. For example, A with
     * child B, and B with child C, gives {B, C}. The set ignores repeats.
     */
    private Set<DimMember> getAllChildren(DimMember treeNode) {
        Set<DimMember> allChildren = new HashSet(10);
        this.getChildMember(treeNode, allChildren);
        return allChildren;
    }

    /**
     * Recursion ends at a null member or a member whose children are null.
     */
    private void getChildMember(DimMember member, Set<DimMember> allChildren) {
        if (member != null && member.getChildren() != null) {
            allChildren.addAll(member.getChildren());
            Iterator childIterator = member.getChildren().iterator();

            while (childIterator.hasNext()) {
                DimMember child = (DimMember) childIterator.next();
                this.getChildMember(child, allChildren);
            }


        }
    }

    /**
     * Builds a new set on every call from loadOrgWithAllChild on the authorised org ids and the
     * model id. Each option has the member name as caption and the member id as its string value.
     */
    private Set<ComboItem> getOrgComboItem() {
        this.getView().getFormShowParameter().getAppId();
        List<Long> authMemberOrgIds  = this.getAuthMemberOrgIds();
        String currModelId = this.getPageCache().get(MODELID);
        Set<ComboItem> comboItems = new HashSet(16);
        // With no model id in the cache, an empty set is returned and loadOrgWithAllChild is not
        // called.
        if (null == currModelId) {
            return comboItems;
        }
        List<DimMember> dimMembers = this.loadOrgWithAllChild(authMemberOrgIds, Long.parseLong(currModelId));
        Iterator<DimMember> memberIterator = dimMembers.iterator();
        while (memberIterator.hasNext()) {
            DimMember m = memberIterator.next();
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(m.getName()));
            item.setValue(m.getId().toString());
            comboItems.add(item);
        }

        return comboItems;
    }


    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String currModelId = this.getPageCache().get(MODELID);
        String fieldName = args.getFieldName();
        // Any field whose name starts with "reportorg" is handled here. Without a model id the
        // body system filter uses -1.
        if (fieldName.startsWith("reportorg")) {
            QFilter systemFilter;
            if (currModelId != null && !StringUtils.isEmpty(currModelId)) {
                systemFilter = new QFilter("bodysystem", "=", Long.valueOf(currModelId));
            } else {
                systemFilter = new QFilter("bodysystem", "=", Integer.valueOf(-1));
            }
            Set<ComboItem> orgComboItem = this.getOrgComboItem();
            // With an empty option set the existing F7 filters stay unchanged. Otherwise they are
            // replaced entirely by the filters built below.
            if (CollectionUtils.isNotEmpty(orgComboItem)) {
                List<QFilter> finallyQFilterList = new ArrayList(2);
                finallyQFilterList.add(new QFilter("id", "in", orgComboItem.stream().map((e) -> {
                    return Long.valueOf(e.getValue());
                }).collect(Collectors.toSet())));
                // The F7 only lists ORG-type dimension members with enable "1" whose ids are among
                // the option values.
                finallyQFilterList.add(new QFilter("dimtype", "=", DimsionEnums.ORG.getNumber()));
                finallyQFilterList.add(new QFilter("enable", "=", "1"));
                finallyQFilterList.add(systemFilter);
                args.getQfilters().clear();
                args.getQfilters().addAll(finallyQFilterList);
            }
        }
    }
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        //非F7及非穿透查询时按组织过滤
        if ((!Objects.equals(this.getView().getFormShowParameter().getCustomParam("viewtype"), "f7")) && !Objects.equals(this.getView().getFormShowParameter().getCustomParam("param_from_link_search_child"), true)){
            List<QFilter> qFilters = setFilterEvent.getQFilters();
            Set<ComboItem> orgComboItem = this.getOrgComboItem();
            qFilters.add(new QFilter("reportorg","in", orgComboItem.stream().map((e) -> Long.valueOf(e.getValue())).collect(Collectors.toSet())));
        }
    }

}
