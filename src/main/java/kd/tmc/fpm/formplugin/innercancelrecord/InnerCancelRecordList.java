/*
 * Shapes the list of records for this page by filter and layout. The four property overrides hand
 * field keys to the base filter list. setFilter then either narrows the filters to the properties
 * a linking parent page passed, or adds a plan-status filter. In both cases it limits orgid to the
 * user's authorised orgs. beforeBindData hides the filter panel and buttons in the same linked
 * mode. customSearchClickFilter rejects a declare-start-date range longer than 365 days and
 * records the outcome under the page cache key tipFlag.
 */
package kd.tmc.fpm.formplugin.innercancelrecord;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.formplugin.common.FpmFilterBaseList;

public class InnerCancelRecordList extends FpmFilterBaseList {

	@Override
	protected String getAuthEntityName() {
		return "fpm_report";
	}

	@Override
	protected String getBodySystemProp() {
		return "systemid";
	}

	@Override
	protected String getReportOrgProp() {
		return "orgid";
	}

	@Override
	protected String getCurrencyProp() {
		return "currency";
	}

	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> qFilters = e.getQFilters();
		ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		Boolean isFormLinkSearchChild = (Boolean) formShowParameter.getCustomParam("param_from_link_search_child");
		// The custom parameter is absent, and so null, when the page was not opened by a link
		// search, so it is null-checked before unboxing; null counts as not linked.
		if (Objects.nonNull(isFormLinkSearchChild) && isFormLinkSearchChild.booleanValue()) {
			ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
			// Collects the property names of the filters the parent passed, so that any filter on
			// another property, whether from the base class or the user, is dropped. For example,
			// if the parent passed filters on id and orgid, a currency filter is removed.
			Set<String> collect = (Set) listFilterParameter.getQFilters().stream().map(QFilter::getProperty)
					.collect(Collectors.toSet());
			qFilters.removeIf(next -> !collect.contains(next.getProperty()));
		} else {
			QFilter qFilter = new QFilter("sumplanrecordid.planstatus", "=", ReportStatus.ENABLE.getVal());
			qFilters.add(qFilter);
		}
		// Added after the removeIf, so the authorised-org restriction survives the narrowing and
		// applies in both modes.
		qFilters.add(new QFilter("orgid", "in", this.getAuthMemberOrgIds()));
	}

	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Boolean isFormLinkSearchChild = (Boolean)getView().getFormShowParameter().getCustomParam("param_from_link_search_child");
		// Linked mode shows a fixed drill-down result, so the filter panel, the submit and audit
		// buttons, the toolbar and the left split panel are hidden.
		if (Objects.nonNull(isFormLinkSearchChild) && isFormLinkSearchChild) {
			this.getView().setVisible(Boolean.FALSE, new String[]{"filtercontainerap", "submit", "audit", "baritemap"});
			SplitContainer splitContainer = (SplitContainer)this.getControl("splitcontainerap");
			splitContainer.hidePanel(SplitDirection.left, true);
		}
	}

	protected void customSearchClickFilter(List<Map<String, List<Object>>> customFilterList) {
		super.customSearchClickFilter(customFilterList);
		for (Map<String, List<Object>> map : customFilterList) {
			// An empty FieldName list gives an empty name, which never matches the prefix below.
			String fieldName = map.get("FieldName").size() > 0 ? map.get("FieldName").get(0).toString() : "";
			if (fieldName.startsWith("declarestartdate")) {
				// tipFlag is reset to false on each matching field and set to true only when the
				// range is rejected, so later code can tell whether the search was refused.
				this.getPageCache().put("tipFlag", "false");
				// A single value with no end date skips the range check.
				if (map.get("Value").size() > 1) {
					Object startDateStr = map.get("Value").get(0);
					Object endDateStr = map.get("Value").get(1);
					Date startDate = DateUtils.stringToDate((String) startDateStr, "yyyy-MM-dd");
					Date endDate = DateUtils.stringToDate((String) endDateStr, "yyyy-MM-dd");
					int diffDays = DateUtils.getDiffDays(startDate, endDate);
					// A difference of 366 days shows the tip and stops at the first rejected
					// range, while exactly 365 passes.
					if (diffDays > 365) {
						this.getView()
								.showTipNotification(ResManager.loadKDString("申报开始日期自定义时间不能超过365天。",
										"ReportPlanList_0", "tmc-fpm-formplugin", new Object[0]));
						this.getPageCache().put("tipFlag", "true");
						return;
					}
				}
			}
		}
	}
}
