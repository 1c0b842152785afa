/*
 * Restricts a tree list of members in two ways. After the list data is created, the list filter
 * excludes subject and metric dimension types, unless the page cache flags an external selection.
 * The serialized filter is also stored in the page cache under "notdimtype". When an F7 selector
 * opens on a filter field whose name starts with "model" or "bodysys", the choices are limited to
 * the model ids the current user is authorized for.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.helper.ModelHelper;

public class MemberManagerDefaultListPlugin extends AbstractTreeListPlugin {
	

	@Override
	public void createTreeListView(CreateTreeListViewEvent e) {
		super.createTreeListView(e);
	}


	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		ListView tListView = (ListView) this.getView();
		ListShowParameter showParameter = (ListShowParameter) tListView.getFormShowParameter();
		// Only a cached value that parses as true (case-insensitive) skips the filter; an absent
		// or any other value still applies it.
		String extSelect = this.getPageCache().get("extSelect");//外部选择时不追加维度类型过滤
		if(!StringUtils.isEmpty(extSelect) && Boolean.parseBoolean(extSelect)) 
			return;
		//科目和指标过滤掉;
		List<String> dimType = new ArrayList<>();
		dimType.add(DimsionEnums.SUBJECT.getNumber());
		dimType.add(DimsionEnums.METRIC.getNumber());
		QFilter filter = new QFilter("dimtype","not in",dimType);
		showParameter.getListFilterParameter().setFilter(filter);
		this.getPageCache().put("notdimtype", filter.toSerializedString());
	}



	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
		if(fieldName.startsWith("model") 
				|| fieldName.startsWith("bodysys") 
				|| fieldName.startsWith("bodysysmanage")) {   //体系权限过滤
			// Adding an "id in" filter to the event's own filter list narrows the F7 candidates to
			// the authorized models.
			List<Long> authModelId = ModelHelper.getAuthModelId();
			args.getQfilters().add(new QFilter("id","in",authModelId));
		}
	}
	


}
