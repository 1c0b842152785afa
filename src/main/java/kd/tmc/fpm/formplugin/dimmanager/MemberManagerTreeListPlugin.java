/*
 * Drives a tree-plus-list page of dimension members: the left tree holds a root, one node per
 * dimension of the current system (from fpm_dimension), member nodes (from fpm_member) and, under
 * period nodes, report type nodes, while the right list shows members that match the focused node.
 * The page cache is the shared state; the filter container, list filter parameters and tree clicks
 * write keys such as bodysystem, dimtype, notdimtype, dimension, id, treeidin, enable and flow,
 * and every tree or list filter built later reads them back. A search click updates the cache and
 * may force a tree reload. A node click replaces the tree filter before the base class loads
 * children. The sort operation opens a modal whose "save" result refreshes the tree.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ControlContext;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.utils.DbTypeConverter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.property.TmcTreeNodeProp;
import kd.tmc.fbp.common.property.TmcTreeNodeRefProp;
import kd.tmc.fbp.common.property.TmcTreeNodeTypeProp;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.tree.AbstractTmcTreeList;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.helper.FpmHelper;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.common.utils.NumberUtils;
import kd.tmc.fpm.formplugin.helper.MemberManagerListHelper;
import kd.tmc.fpm.utils.system.DefaultModelHelper;

/**
 * 维度管理插件
 */
public class MemberManagerTreeListPlugin extends AbstractTmcTreeList {
	private static final Log logger = LogFactory.getLog(MemberManagerTreeListPlugin.class);
	/**
	 * Parent id of top-level members; compared as the string "0" against node reference keys and
	 * turned into Long 0 for parent filters.
	 */
	private static final String TREE_PARENT_ID = "0";

    /**
     * Serves as both a filter property and a cache key; initPageCache stores only the extracted
     * system number under it.
     */
    public static final String BODY_SYSTEM_NUMBER = "bodysystem.number";
    /**
     * Any list filter on this property is renamed to BODY_SYSTEM_NUMBER in createTreeListView, so
     * both arrive at the same cache entry.
     */
    public static final String BODY_SYS_MANAGE_NUMBER = "bodysysmanage.number";
    /**
     * Cache key for the comma-joined numbers of every dimension in the current system, written by
     * reloadDimensionNumberCache and read when node types are rebuilt.
     */
    public static final String PAGE_CACHE_ALL_DIM_NUMBER = "allDimensionNumbers";

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
        // The plugin's own column setup runs before the base handler gets the same arguments.
        initfilterContainer(args);
		super.filterContainerInit(args);
	}
	
	/**
     *高级过滤初始化
     */
    private void initfilterContainer(FilterContainerInitArgs filterContainerArgs) {
        // Only columns whose field name starts with bodysystem or enable are touched; other
        // columns keep their defaults.
        for(FilterColumn filterColumn : filterContainerArgs.getFilterContainerInitEvent().getCommonFilterColumns()) {            
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if (fieldName.startsWith("bodysystem")){
				// Each authorized model becomes a combo item, with its name as the label and its
				// id as the value.
				DynamicObject[] authModelData = ModelHelper.getAuthModelData("id,name,number");
				if (authModelData.length > 0) {
					List<ComboItem> tComboItemList = new ArrayList<>(0);
					for (DynamicObject tModelData : authModelData) {
						ComboItem tCombolItem = new ComboItem(new LocaleString(tModelData.getString("name")),
								tModelData.getString("id"));
						tComboItemList.add(tCombolItem);
					}
					commonFilterColumn.setComboItems(tComboItemList);
					//默认体系，直接赋值
					if (StringUtils.isBlank(this.<String>getPageCache().get("bodysystem"))) {
						Long systemId = DefaultModelHelper.getBaseDataDefaultSystemId();
						commonFilterColumn.setDefaultValue(systemId.toString());
						this.getPageCache().put("bodysystem", systemId.toString());
						
					} else {
						String systemId = this.<String>getPageCache().get("bodysystem");
						commonFilterColumn.setDefaultValue(systemId);
					}
				 } else {
					// With no authorized models the column gets an empty list and no default, and
					// the cached system is left unchanged.
					commonFilterColumn.setComboItems(new ArrayList<>(0));	
				 }
            } else if(fieldName.startsWith("enable")) {
                // Caching the column default lets getTreeNodeTypeQFilter apply the enable
                // condition before any search has been clicked.
                this.getPageCache().put("enable", commonFilterColumn.getDefValue());
            }
        }
    }
    
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    	// Only the "sort" operation is handled here: it opens the sort form when isSortAble allows
    	// it and is cancelled otherwise. Every other operation passes through untouched.
    	AbstractOperate source = (AbstractOperate) args.getSource();
		String key = source.getOperateKey();
		if ("sort".equals(key)) {
			if (isSortAble()) {
				this.showSortForm();
			} else {
				args.setCancel(true);
			}
		}
    }
    
    /**
     * Needs a focused tree node that is a parent. The tip text depends on whether the list's bill
     * form is the subject one. When the node has no isParent entry it counts as sortable.
     */
    private boolean isSortAble(){
    	boolean isAble = true;
		Map<String, Object> focMap = ((TreeView) treeListView.getTreeView()).getTreeState().getFocusNode();
		Object billFormId = ((IListView) getView()).getBillFormId();
		String errMsg;
		if (Objects.equals(billFormId, DimsionEnums.SUBJECT.getMetadata())) {
			errMsg = ResManager.loadKDString("请从左侧节点树选择一个存在下级的计划科目。", "MemberManagerTreeListPlugin_1", 
					"tmc-fpm-formplugin", new Object[0]);
		} else {
			errMsg = ResManager.loadKDString("请从左侧节点树选择一个存在下级的维度成员。", "MemberManagerTreeListPlugin_3", 
					"tmc-fpm-formplugin", new Object[0]);
		}
		if (focMap == null) {
			isAble = false;
			this.getView().showTipNotification(errMsg);
		} else {
			Object isParent = focMap.get("isParent");
			if (isParent != null && !(Boolean) isParent) {
				isAble = false;
				this.getView().showTipNotification(errMsg);
			}
		}	
		return isAble;
    }
    
    // 弹出维度成员排序界面
 	private void showSortForm() {
 		// Opens fpm_membersort as a modal and passes it the focused node's reference key as
 		// parent, the dimension id and the cached system. It returns without showing anything when
 		// the node has no reference key, is the root, or maps to the period dimension type.
 		FormShowParameter formShowParameter = new FormShowParameter();
 		formShowParameter.setFormId("fpm_membersort");
 		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
 		String focusNodeId = ((TreeView) treeListView.getTreeView()).getTreeState().getFocusNodeId();
 		TreeNode currNode = this.getNodeById(focusNodeId);
 		List<TmcTreeNodeTypeProp> treeNodeTypeList = this.getTreeNodeTypeList();
 		TmcTreeNodeProp treeNodeProp = new TmcTreeNodeProp(currNode, this.getTreeModel().getRoot(), treeNodeTypeList);
 		TmcTreeNodeTypeProp nodeType = treeNodeProp.getNodeType();
 		String dimType = this.convertDimType(nodeType);
 		if (EmptyUtil.isEmpty(treeNodeProp.getRefEntityPkValue()) || nodeType == TmcTreeNodeTypeProp.ROOT 
 				|| DimsionEnums.PERIOD.getNumber().equals(dimType)) {
 			return;
 		} else {
 			formShowParameter.setCaption(ResManager.loadKDString("维度排序", "MemberManagerTreeListPlugin_2", 
 					"tmc-fpm-formplugin", new Object[0]));
 			formShowParameter.setCustomParam("parent", treeNodeProp.getRefEntityPkValue());
 			formShowParameter.setCustomParam("dimensionid", 
 					this.getDimensionId(dimType, nodeType.getName()));
 			formShowParameter.setCustomParam("system", this.<String>getPageCache().get("bodysystem"));
 			formShowParameter.setCloseCallBack(new CloseCallBack(this, "memberSortClosedCallBack"));
 			this.getView().showForm(formShowParameter);
 		}
 	}
 	
 	/**
 	 * Finds the fpm_dimension row with the cached system and a matching number; custom dimensions
 	 * match on the node type name and others on dimType. Returns 0 when nothing matches and the
 	 * first key when several do. The cached bodysystem must be numeric, or Long.valueOf throws.
 	 */
 	private Long getDimensionId(String dimType, String nodeType){
 		QFilter qFilter = new QFilter("bodysystem", QCP.equals, Long.valueOf(this.<String>getPageCache().get("bodysystem")));
 		if (DimensionType.CUSTOM.getNumber().equals(dimType)) {
 			qFilter.and(new QFilter("number", QCP.equals, nodeType));
 		} else {
 			qFilter.and(new QFilter("number", QCP.equals, dimType));
 		}
 		List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("fpm_dimension", new QFilter[]{qFilter}, null, -1);
 		if (EmptyUtil.isEmpty(primaryKeys)) {
 			return 0L;
 		}
 		return (Long) primaryKeys.get(0);
 	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// Only the sort form's callback is acted on, and only a return value of "save" refreshes
		// the focused part of the tree.
		switch (actionId) {
		case "memberSortClosedCallBack":
			Object returnData = closedCallBackEvent.getReturnData();
			if (Objects.equals(returnData, "save")) {
				this.refreshTreeOnFocus();
			}
			break;
		default:
			break;
		}
	}
	
	/**
     * 查询点击后
     */
    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerAfterSearchClick(args);
        // setBodySystem stores the search values in the cache and may already have reloaded the
        // tree before the check below.
        this.setBodySystem(args);
        FilterContainer tFilterContainer = this.getControl("filtercontainerap");
        //根据快速过滤为空判断是否刷新树
		ControlContext tControlContext = tFilterContainer.getContext();
		ControlFilters tControlFilters = tControlContext.getControlFilters();
		// With no control filters at all, the tree is always rebuilt.
		if (tControlFilters == null) {
			//全条件
			this.forceRefreshTree();
		} else {
			List<Object> tFastFilterName = tControlFilters.getFastFilter("name");
			List<Object> tFastFilterNumber = tControlFilters.getFastFilter("number");
			
			// When a fast filter on name or number is present, the tree is not reloaded here.
			boolean tIsHadFastFilter = (!CollectionUtils.isEmpty(tFastFilterName) || !CollectionUtils.isEmpty(tFastFilterNumber));
			if (!tIsHadFastFilter) {
				this.forceRefreshTree();
			}
		}
    }

	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		// 根据节点查询条件数据
		TreeNode currNode = this.getNodeById(e.getNodeId());
		// Holds the clicked node's tree id, not a database key.
		String dimensionId = currNode.getId();
		List<TmcTreeNodeTypeProp> treeNodeTypeList = this.getTreeNodeTypeList();
		// 根据当前节点树加载folder节点
		if(dimensionId.contains("#")){
			// Takes the text between the first "/" and the first "#"; for an id like a/b#1 this
			// gives b.
			String dimType = dimensionId.substring(dimensionId.indexOf("/") + 1, dimensionId.indexOf("#"));
			// When that type is missing from the node type list, which happens after the system
			// changes, the list is rebuilt from the cached system's dimension numbers.
			boolean noneMatch = treeNodeTypeList.stream().noneMatch(item -> StringUtils.equals(item.getName(), dimType));
			// 体系变化时，不重新获取树的数据，需要重修根据体系去加载树
			// 存在根据 维度查询
			if (noneMatch) {
				String systemId = this.<String>getPageCache().get("bodysystem");
				reloadDimensionNumberCache(Long.valueOf(systemId));
				String allDimensionNumbers = this.<String>getPageCache().get("allDimensionNumbers");
				treeNodeTypeList = MemberManagerListHelper.buildByDimensionNumbers(allDimensionNumbers);
			}
		}

		TmcTreeNodeProp nodeProp = null;
		try {
			// Construction fails when the clicked node can no longer be resolved in the tree. The
			// failure is logged and the click is dropped.
			nodeProp = new TmcTreeNodeProp(currNode, this.getTreeModel().getRoot(), treeNodeTypeList);

		} catch (Exception ex) {
			// 节点被删除
			logger.warn("node is deleted, need refresh, nodeId:{}", dimensionId);
		}

		if (Objects.isNull(nodeProp)) {
			return;
		}
		Object refId = nodeProp.getRefEntityPkValue();
		// The base filter holds the system, the dimension type or dimension, and the cached
		// notdimtype, id list, excluded subtree, enable and flow conditions.
		QFilter tQFilter = getTreeNodeTypeQFilter(nodeProp.getNodeType(), this.getBodySystem());

		// Root, period and key-less nodes keep just the base filter. Report type nodes add
		// top-level members of that report type or direct children of the key, and all other nodes
		// add direct children only.
		if (refId != null && !TmcTreeNodeTypeProp.ROOT.equals(nodeProp.getNodeType()) && !MemberManagerListHelper.NODE_PERIOD.equals(nodeProp.getNodeType())) {
			if (MemberManagerListHelper.NODE_REPORTTYPE.equals(nodeProp.getNodeType())) {
				QFilter reportTypeFilter = new QFilter("reporttype.id", "=", Long.valueOf(nodeProp.getRefEntityPkValue().toString())).and("parent", QCP.equals, Long.valueOf(TREE_PARENT_ID));
				reportTypeFilter.or(new QFilter("parent", "=", Long.valueOf(nodeProp.getRefEntityPkValue().toString())));
				tQFilter.and(reportTypeFilter);
			} else {
				tQFilter.and("parent", "=", Long.valueOf(refId.toString()));
			}
		}
		// Clearing first makes this click's filter the only tree filter, so conditions from
		// earlier clicks don't combine with it.
		this.getTreeModel().getTreeFilter().clear();
		this.getTreeModel().getTreeFilter().add(tQFilter);
		super.treeNodeClick(e);
		this.getTreeModel().getTreeFilter();
	}

	/**
	* 选中页节点刷新
	*/
	private void refreshTreeOnFocus() {
		// Returns quietly while the tree list view is not yet created.
		ITreeListView treeListView = getTreeListView();
		if (treeListView == null) {
			return;
		}
		TreeNode tRefreshTreeNode = this.getTreeModel().getRoot();
		TreeView treeview = this.<TreeView>getControl("treeview");
		if (treeview.getTreeState().getFocusNodeId() != null) {
			String tFocusDimNode = treeview.getTreeState().getFocusNodeId();
			// A focus id with more than one "/"-separated part is below a dimension node. The
			// root's children are reloaded, and the node whose id is the first two parts (for
			// a/b/c that is a/b) is searched to a depth of 99.
			String[] tFocusDimNodes = tFocusDimNode.split("/");
			/**
			 * tFocusDimNodes.length >1 代表，选中的是一级子节点，刷新节点等于体系节点的所有子节点
			 * 否则，代码刷新树根下的所有节点
			 */
			if (tFocusDimNodes.length > 1) {
				tRefreshTreeNode.setChildren(null);
				getTreeListView().getTreeView().queryTreeNodeChildren(tRefreshTreeNode.getParentid(), tRefreshTreeNode.getId());
				tRefreshTreeNode = tRefreshTreeNode.getTreeNode(tFocusDimNodes[0] + "/" + tFocusDimNodes[1], 99);
			}
		}

		// Clearing the children and firing a click on the chosen node reloads its subtree and the
		// list.
		tRefreshTreeNode.setChildren(null);
		getTreeListView().getTreeView().treeNodeClick(tRefreshTreeNode.getParentid(), tRefreshTreeNode.getId());
	}

	/**
	* 左树刷新
	*/
	private void forceRefreshTree() {
		// Rebuilds the whole tree: clears the root's children, requeries them, then clicks the
		// first child, or the root when none exist, so the list reloads for that node.
		ITreeListView treeListView = getTreeListView();
		if (treeListView == null) {
			return;
		}
		TreeNode tRefreshTreeNode = this.getTreeModel().getRoot();
		tRefreshTreeNode.setChildren(null);
		getTreeListView().getTreeView().queryTreeNodeChildren(tRefreshTreeNode.getParentid(), tRefreshTreeNode.getId());
		List<TreeNode> rootChildren = tRefreshTreeNode.getChildren();
		if (rootChildren != null && rootChildren.size() > 0) {
			tRefreshTreeNode = rootChildren.get(0);
		}
		getTreeListView().getTreeView().treeNodeClick(tRefreshTreeNode.getParentid(), tRefreshTreeNode.getId());
	}
	
	/**
	 * 根据树节点类型创建列表
	 */
	@Override
	public void createTreeListView(CreateTreeListViewEvent e) {
		// After the base view is built, this sets up the search area once, reads the list filter
		// parameters that came with the tree-node click, and copies the recognized conditions into
		// the page cache.
		super.createTreeListView(e);
		ListView tListView = (ListView) e.getSource();
		this.handleSearchAp();
		ListShowParameter showParameter = (ListShowParameter) tListView.getFormShowParameter();
		List<QFilter> leftTreeFilters = showParameter.getListFilterParameter().getQFilters();
		//执行树节点点击事件后，查询左树刷新树节点的过滤条件
		if (!CollectionUtils.isEmpty(leftTreeFilters)) {
			Map<String, QFilter> filterMap = new HashMap<>();
			leftTreeFilters.stream().map(item -> {
				List<QFilter> result =  new ArrayList<>();
				// A filter with nested parts becomes its nested filters plus a copy of its own
				// single condition without the nests; a plain filter is kept as it is.
				List<QFilter.QFilterNest> nests = item.getNests(true);
				// 动态体系,条件会去掉管理,需要去把对应字段的管理也增加进去
				if (BODY_SYS_MANAGE_NUMBER.equals(item.getProperty())) {
					item.setProperty(BODY_SYSTEM_NUMBER);
				}
				if( !CollectionUtils.isEmpty(nests)){
					result = nests.stream().map(QFilter.QFilterNest::getFilter).collect(Collectors.toList());
					result.add(new QFilter(item.getProperty(),item.getCP(),item.getValue()));
				} else {
					result.add(item);
				}
				return result;
			}).flatMap(Collection::stream).forEach(item ->{
				// Filters are deduplicated by their string form, and the first one of each form is
				// kept.
				QFilter filter = filterMap.putIfAbsent(item.toString(), item);
			});
			for(QFilter treeFilter:filterMap.values())  {
				this.initPageCache(treeFilter);
			}

			// A cached id, which comes from an "id !=" condition, drops that member and all of its
			// descendants from the tree.
			if (StringUtils.isNotBlank(this.<String>getPageCache().get("id"))) {
				leftTreeFilters.add(new QFilter("id", "not in", getAllChildNodeID(TmcTreeNodeTypeProp.ROOT, Long.valueOf(this.<String>getPageCache().get("id")))));
			}
		}
		
		// The subject dimension type hides the new, edit and delete buttons; any other value shows
		// them.
		if (DimsionEnums.SUBJECT.getNumber().equals(this.<String>getPageCache().get("dimtype"))) {
			this.getView().setVisible(false, "btnnew", "btnedit", "btndel");
			this.getView().setVisible(true, "flexpanel_treebtn");
		} else {
			this.getView().setVisible(true, "flexpanel_treebtn", "btnnew", "btnedit", "btndel");
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// Returns while the tree list view does not exist yet.
		if (this.getTreeListView() == null) {
			return;
		}
		// 获取到树模型
		ITreeModel treeModel = this.getTreeModel();
		// 选中根节点的所有子节点
		TreeNode tRefreshTreeNode = treeModel.getRoot();
		// Defaults to the first root child, the first dimension node, and falls back to the root
		// when there are no children.
		List<TreeNode> rootChildren = tRefreshTreeNode.getChildren();
		if (rootChildren != null && rootChildren.size() > 0) {
			tRefreshTreeNode = rootChildren.get(0);
		}
		// 判读是否有选中的节点
		Map focusNode = this.getTreeListView().getTreeView().getTreeState().getFocusNode();
		// 没有选中默认选中第一个
		if (focusNode == null || focusNode.isEmpty()) {
			// Focuses and expands that node only when nothing is focused, so a user's earlier
			// focus is kept.
			this.getTreeListView().getTreeView().focusNode(tRefreshTreeNode);
			this.getTreeListView().getTreeView().expand(tRefreshTreeNode.getId());
		}
	}
	
	/**
	 * Maps recognized filter conditions onto cache keys: bodysystem, dimtype with "=", notdimtype
	 * as the whole serialized "not in" filter, dimension, id with "!=", treeidin as JSON for "id
	 * in", and the system number. Other filters are ignored, and entries already in the cache are
	 * never removed here.
	 */
	private void initPageCache(QFilter tQFilter){
		//当前过滤体系信息
		if ("bodysystem".equals(tQFilter.getProperty())) {
			this.getPageCache().put(tQFilter.getProperty(), tQFilter.getValue().toString());
		}
		else if ("dimtype".equals(tQFilter.getProperty())) {
			if ("=".equals(tQFilter.getCP())) {
				this.getPageCache().put(tQFilter.getProperty(), tQFilter.getValue().toString());
			}
			else if ("not in".equals(tQFilter.getCP())) {
				this.getPageCache().put("notdimtype", tQFilter.toSerializedString());
			}
		}
		else if ("dimension".equals(tQFilter.getProperty())) {
			this.getPageCache().put(tQFilter.getProperty(), tQFilter.getValue().toString());
		}
		else if ("id".equals(tQFilter.getProperty()) && "!=".equals(tQFilter.getCP())) {
			this.getPageCache().put(tQFilter.getProperty(), tQFilter.getValue().toString());
		}
		else if ("id".equals(tQFilter.getProperty()) && "in".equals(tQFilter.getCP())) {
			if (Objects.nonNull(tQFilter.getValue())) {
				String idsJson = SerializationUtils.toJsonString(tQFilter.getValue());
				this.getPageCache().put("treeidin", idsJson);
			}
		}
		else if (BODY_SYSTEM_NUMBER.equals(tQFilter.getProperty())) {
			//体系过滤条件处理，只取出其中的体系编号
			String systemNumbers = tQFilter.getValue().toString();

			// Keeps only the first "SYS-" plus digits match; a value such as [SYS-1, SYS-2] caches
			// SYS-1. With no match nothing is cached.
			String pattern = "(SYS-\\d+)"; // 正则表达式模式
			Pattern regex = Pattern.compile(pattern);
			Matcher matcher = regex.matcher(systemNumbers);
			if (matcher.find()) {
				String result = matcher.group(1); // 提取第一个匹配组的内容
				this.getPageCache().put(BODY_SYSTEM_NUMBER, result);
			}
		}
	}

	/**
	 * Tree -> dimtype
	 */
	private String convertDimType(TmcTreeNodeTypeProp nodeType) {
		// The fixed helper node types map to their DimsionEnums numbers. Any other type uses the
		// cached dimtype if there is one, then CUSTOM when the type has a parent, and otherwise
		// null.
		if (MemberManagerListHelper.NODE_ORG.equals(nodeType)) {
			return DimsionEnums.ORG.getNumber();
		}
		if (MemberManagerListHelper.NODE_PERIOD.equals(nodeType)) {
			return DimsionEnums.PERIOD.getNumber();
		}
		if (MemberManagerListHelper.NODE_REPORTTYPE.equals(nodeType)) {
			return DimsionEnums.PERIOD.getNumber();
		}
		if (MemberManagerListHelper.NODE_CURRENCY.equals(nodeType)) {
			return DimsionEnums.CURRENCY.getNumber();
		}
		if (MemberManagerListHelper.NODE_COMPANY.equals(nodeType)) {
			return DimsionEnums.COMPANY.getNumber();
		}
		if (MemberManagerListHelper.NODE_SETLTMENT.equals(nodeType)) {
			return DimsionEnums.SETLTMENT.getNumber();
		}
		if (MemberManagerListHelper.NODE_SUBJECT.equals(nodeType)) {
			return DimsionEnums.SUBJECT.getNumber();
		}
		//针对体系
		if (StringUtils.isNotBlank(this.<String>getPageCache().get("dimtype"))) {
			return this.<String>getPageCache().get("dimtype");
		}
		//针对自定义维度
		if (Objects.nonNull(nodeType.getParent())) {
			return DimsionEnums.CUSTOM.getNumber();
		}
		
		return null;
	}

	/**
	 * return 包含父节点本身的所有子节点ID
	 */
	private List<Long> getAllChildNodeID(TmcTreeNodeTypeProp nodeType, Long parentID){
		// Turns the node type into a dimension type and returns the parent id followed by all of
		// its descendants.
		return getAllChildNodeID(this.convertDimType(nodeType), parentID);
	}

	private List<Long> getAllChildNodeID(String dimtype, Long parentID) {
		// Loads the id and parent of every member in the cached system once, narrowed to dimtype
		// when it is not null, and then walks the hierarchy in memory.
		QFilter tQFilter = new QFilter("bodysystem", QCP.equals, Long.valueOf(this.getView().getPageCache().get("bodysystem")));
		if (dimtype != null)
			tQFilter.and("dimtype", QCP.equals, dimtype);
		List<Long> childItems = new ArrayList<>();
		childItems.add(parentID);
		DynamicObjectCollection col = QueryServiceHelper.query("fpm_member", String.join(",","id","parent"), new QFilter[] { tQFilter });
		childItems.addAll(getChildNodeID(col, parentID));

		return childItems;
	}

	/**
	 * Scans the rows for children of parentID and recurses into each, giving depth-first order.
	 * For parent 10 with rows (11,10) and (12,11) it returns [11, 12], and the caller adds 10 in
	 * front.
	 */
	private List<Long> getChildNodeID(DynamicObjectCollection col, Long parentID) {
		List<Long> childItems = new ArrayList<>(0);

		for( DynamicObject dynamicObject : col ){
			if( parentID.compareTo(Long.valueOf(dynamicObject.getLong("parent")) ) == 0 ) {
				Long childId = dynamicObject.getLong("id");
				childItems.add(childId);
				childItems.addAll(getChildNodeID(col, childId));
			}
		}

		return childItems;
	}

	/**
	 * 注册监听器
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers click listeners on the three member toolbar buttons that createTreeListView
		// shows or hides.
		this.addClickListeners(new String[]{"btnnew", "btnedit", "btndel"});
	}

	/**
	 * 此方法会在左侧树点击和列表刷新事件时触发.
	 */
	@Override
	public void buildTreeListFilter(BuildTreeListFilterEvent e) {
		// 只有根节点或维度节点才构建列表过滤条件
		String curId = e.getNodeId().toString();
		String rootId = this.getTreeModel().getRoot().getId();
		// Any node other than the root or an id containing "#" returns early, leaving the list
		// filter as it was.
		if (!StringUtils.equals(curId, rootId) && !curId.contains("#")) {
			return;
		}
		super.buildTreeListFilter(e);
	}

	/**
	 * 该接口返回的QFilter会应用在主列表的数据加载上面
	 */
	protected QFilter getBillListFilter(TmcTreeNodeProp nodeProp) {
		// Root nodes have no reference key and use the type of the first top-level node. A key of
		// "0" marks a whole dimension node and gets only the type filter. Any other key limits the
		// list to members whose parent lies in that node's subtree.
		TmcTreeNodeTypeProp nodeType = nodeProp.getNodeType();
		Object refId = nodeProp.getRefEntityPkValue();
		QFilter tQFilter = null;
		
		if( refId == null ) {
			// The result is thrown away. The call is kept for its effect of caching a system id
			// when none is cached yet.
			this.getBodySystem();
			//查询体系下的第一个维度
			List<TmcTreeNodeRefProp> list = this.loadTreeNodeList(nodeProp); 
			if (CollectionUtils.isEmpty(list)) {
				// The always-false condition 1 != 1 shows an empty list when the system has no
				// dimensions.
				return new QFilter("1", QCP.not_equals, 1);
			}

			TmcTreeNodeRefProp tmcTreeNodeRefProp = list.get(0);
			//根据维度类型刷新
			String notDimType = this.<String>getPageCache().get("notdimtype");
			if (StringUtils.isNotBlank(notDimType)) {
				tQFilter = QFilter.fromSerializedString(notDimType);
			}
			tQFilter = getTreeNodeTypeQFilter(tmcTreeNodeRefProp.getNodeType(), tQFilter);

			return  tQFilter;
		}

		if (!"0".equals(refId)){
			if (MemberManagerListHelper.NODE_REPORTTYPE.equals(nodeType)) {
				// For report type nodes: members of that report type whose parent is under
				// top-level id 0, or members anywhere under the report type key itself.
				tQFilter = new QFilter("reporttype.id", "=", Long.valueOf(nodeProp.getRefEntityPkValue().toString())).and("parent",
						"in", getAllChildNodeID(nodeType, Long.valueOf(TREE_PARENT_ID)));

				tQFilter.or(new QFilter("parent", "in", getAllChildNodeID(nodeType, Long.valueOf(nodeProp.getRefEntityPkValue().toString()))));
			} else {
				tQFilter = new QFilter("parent", "in", getAllChildNodeID(nodeType, Long.valueOf(refId.toString())));
			}
			// When the iscontainnow field is ticked, the clicked member itself is added to its
			// descendants.
			if ((Boolean) this.getModel().getValue("iscontainnow")){
				tQFilter.or("id", "=", Long.valueOf(refId.toString()));
			}
		}
		tQFilter = getTreeNodeTypeQFilter(nodeType, tQFilter);
		
		return tQFilter;
	}

	private QFilter getTreeNodeTypeQFilter(TmcTreeNodeTypeProp nodeType, QFilter tQFilter) {
		// The input may be null, because initTreeNodeFilter then starts from the system filter.
		// Each cached constraint below is ANDed on in turn.
		tQFilter = initTreeNodeFilter(nodeType, tQFilter);
		//执行树节点过滤事件后的树过滤条件
		String notDimType = this.<String>getPageCache().get("notdimtype");
		if (StringUtils.isNotBlank(notDimType)) {
			tQFilter.and(QFilter.fromSerializedString(notDimType));
		}
		String idInJson = this.<String>getPageCache().get("treeidin");
		if (StringUtils.isNotBlank(idInJson)) {
			// treeidin holds the JSON list written by initPageCache for an "id in" condition.
			List<Long> ids = SerializationUtils.fromJsonStringToList(idInJson, Long.class);
			tQFilter.and("id", "in", ids);
		}
		if (StringUtils.isNotBlank(this.<String>getPageCache().get("id"))) {
			// The cached id and every descendant of it are left out, using the same subtree walk
			// as createTreeListView.
			List<Long> tChildNodeItems = getAllChildNodeID(nodeType, Long.valueOf(this.<String>getPageCache().get("id")));
			tQFilter.and("id", "not in", tChildNodeItems);
		}
		// The enable and flow conditions come from the last search; setBodySystem removes or
		// clears them when the search has none.
		String enable = this.<String>getPageCache().get("enable");
		if (StringUtils.isNotBlank(enable)) {
			tQFilter.and("enable", "=", enable);
		}
		String flowType = this.<String>getPageCache().get("flow");
		if (StringUtils.isNotBlank(flowType)) {
			tQFilter.and("flow", "=", flowType);
		}

		return tQFilter;
	}

	private QFilter initTreeNodeFilter(TmcTreeNodeTypeProp nodeType, QFilter tQFilter){
		// Combines the system filter with the dimension condition. Custom dimensions are matched
		// by dimension key, found by number in the same system; other types are matched by
		// dimtype. A null dimension type adds no dimension condition.
		if (tQFilter == null) {
			tQFilter = this.getBodySystem();
		} else {
			tQFilter.and(this.getBodySystem());
		}
		
		String dimType = convertDimType(nodeType);
		if (null != dimType) {
			//针对自定义维度
			if (null != nodeType && null != nodeType.getParent() && dimType.equals(DimsionEnums.CUSTOM.getNumber())) {
				String dimensionNumber = nodeType.getName();
				DynamicObject dynamicObject = TmcDataServiceHelper.loadSingle("fpm_dimension",
						"id", new QFilter[]{this.getBodySystem(), new QFilter("number", QCP.equals, dimensionNumber)});
				tQFilter.and("dimension", "=", dynamicObject.getPkValue());
			} else {
				tQFilter.and("dimtype", "=", dimType);
			}
		}

		return tQFilter;
	}

	/**
	 * 所有的维度，用于生成树节点类型
	 * 动态体系需要根据点击的体系刷新一次列表缓存
	 */
	protected List<TmcTreeNodeTypeProp> getTreeNodeTypeList() {
		// Uses the cached dimension numbers and reloads them only when the cache is empty and a
		// system id is cached. Otherwise the helper gets whatever value the cache holds, which may
		// be null.
		String allDimensionNumbers = this.<String>getPageCache().get(PAGE_CACHE_ALL_DIM_NUMBER);
		if (StringUtils.isEmpty(allDimensionNumbers)) {
			String modelId = this.<String>getPageCache().get("bodysystem");
			if (StringUtils.isNotEmpty(modelId) ) {
				reloadDimensionNumberCache(Long.valueOf(modelId));
				allDimensionNumbers = this.<String>getPageCache().get(PAGE_CACHE_ALL_DIM_NUMBER);
			}
		}
		return MemberManagerListHelper.buildByDimensionNumbers(allDimensionNumbers);
	}

	/**
	 * 动态加载所有一级节点
	 */
	protected List<TmcTreeNodeRefProp> loadTreeNodeList(TmcTreeNodeProp treenodeprop) {
		// Root nodes load one node per dimension, period nodes load the enabled report types, and
		// all other nodes load member nodes under the parent found by getTreeTypeFilter.
		TmcTreeNodeTypeProp nodeType = treenodeprop.getNodeType();
		List<TmcTreeNodeRefProp> nodeRefList;
		if (TmcTreeNodeTypeProp.ROOT.equals(nodeType) ) {
			//体系节点
			QFilter memberFilter = this.getBodySystem();
			QFilter dimFilter = this.getBodySystem();
			//根据维度类型刷新
			if (StringUtils.isNotBlank(this.<String>getPageCache().get("dimtype"))) {
				memberFilter.and("dimtype", QCP.equals, this.<String>getPageCache().get("dimtype"));
				dimFilter.and("basedata", QCP.equals, this.<String>getPageCache().get("dimtype"));
			}
			//执行树节点过滤事件后的树过滤条件
			if (StringUtils.isNotBlank(this.<String>getPageCache().get("notdimtype"))) {
				QFilter tQFilter = QFilter.fromSerializedString(this.<String>getPageCache().get("notdimtype"));
				// Reuses the operator and value of the cached "not in" filter on the member
				// dimtype and the dimension basedata fields.
				memberFilter.and("dimtype", tQFilter.getCP(), tQFilter.getValue());
				dimFilter.and("basedata", tQFilter.getCP(), tQFilter.getValue());
			}
			//自定义维度节点刷新
			String dimId = this.<String>getPageCache().get("dimension");
			if (StringUtils.isNotBlank(dimId)) {
				memberFilter.and("dimension", QCP.equals, Long.valueOf(dimId));
				// A cached custom dimension key narrows the root to that one dimension and its
				// members.
				dimFilter.and("id", QCP.equals, Long.valueOf(dimId));
			}
			nodeRefList = this.loadRootTreeNodeList(new QFilter[]{dimFilter});
			//树节点点击事件时，刷新树
			this.getTreeModel().getTreeFilter().add(memberFilter);
		} else if (MemberManagerListHelper.NODE_PERIOD.equals(nodeType)) {
			// 加载年份管理节点
			nodeRefList = this.loadReportTypeTreeNodeList();
		} else {
			nodeRefList = this.loadMemTreeNodeList(nodeType, this.getTreeTypeFilter(treenodeprop));
		}

		return nodeRefList;
	}

	// 加载重报表栏目特有树桩节点
	private List<TmcTreeNodeRefProp> loadReportTypeTreeNodeList() {
		String modelId = this.getPageCache().get("bodysystem");

			// A blank cached system becomes id -1 in the filter.
			QFilter qFilter = new QFilter("id", QCP.equals, Long.valueOf(StringUtils.isBlank(modelId) ? -1L : Long.parseLong(modelId)));

			// Only report type entries whose status is enable become nodes, returned in id order,
			// each keyed by its report type id as a Long.
			qFilter.and("applyrereportentry.rereporttypestatus", QCP.equals, "enable");
			DynamicObjectCollection dims = QueryServiceHelper.query("fpm_bodysysmanage",
					"applyrereportentry.rerporttype.id as id,applyrereportentry.rerporttype.number as number,applyrereportentry.rerporttype.name as name",
					new QFilter[]{ qFilter },"id");

			List<TmcTreeNodeRefProp> nodeRefList = new ArrayList<>(dims.size());
			for (DynamicObject dim : dims)  {
				TmcTreeNodeRefProp tTmcTreeNodeRefProp = new TmcTreeNodeRefProp();
				tTmcTreeNodeRefProp.setNodeName(dim.getString("name"));
				tTmcTreeNodeRefProp.setNodeType(MemberManagerListHelper.NODE_REPORTTYPE);
				tTmcTreeNodeRefProp.setRefEntityPkValue(dim.getLong("id"));
				nodeRefList.add(tTmcTreeNodeRefProp);
			}

			return nodeRefList;

	}
	/**
	 * @return 加载具体维度成员生成的树节点，用做交易细类，计划科目等
	 */
	private List<TmcTreeNodeRefProp> loadMemTreeNodeList(TmcTreeNodeTypeProp nodeType, QFilter qFilter) {
		// Members come back ordered by sortcode, then longnumber. Only those whose parent is empty
		// (as EmptyUtil judges) or outside the result become nodes, so a flat list of the topmost
		// rows is returned. For ids 1 (parent 0), 2 (parent 1) and 3 (parent 9, not in the
		// result), nodes are made for 1 and 3.
		qFilter = this.getTreeNodeTypeQFilter(nodeType, qFilter);
		List<TmcTreeNodeRefProp> modelList = new ArrayList<>(10);
		String selectFields = String.join(",", "longnumber", "number", "parent", "fullname","id","name");
		String orderBy = String.join(",", "sortcode", "longnumber");
		DynamicObjectCollection treeMemberColl = QueryServiceHelper.query("fpm_member", selectFields, new QFilter[]{ qFilter }, orderBy);

		List<Long> memberNodeIdList = treeMemberColl.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
		List<DynamicObject> memberTreeNodeList = new ArrayList<>(0);
		//获取DB中排列后的成员的树形结构
		for (DynamicObject plainMemberObj : treeMemberColl) {
			Long parentId = plainMemberObj.getLong("parent");
			if (!EmptyUtil.isEmpty(parentId) && memberNodeIdList.contains(parentId)) {
				continue;
			}
			memberTreeNodeList.add(plainMemberObj);
		}
		//生成动态树节点列表，是一个一维列表
		for (DynamicObject dynamicObject : memberTreeNodeList) {
			TmcTreeNodeRefProp treeNodeRefProp = new TmcTreeNodeRefProp();
			treeNodeRefProp.setNodeName(dynamicObject.getString("name"));
			treeNodeRefProp.setNodeType(nodeType);
			// The key is stored as a string here, unlike report type nodes, which store a Long.
			treeNodeRefProp.setRefEntityPkValue(dynamicObject.getString("id"));
			modelList.add(treeNodeRefProp);
		}

		return modelList;
	}

	/**
	 * 判断是否末节点
	 */
	protected boolean getNodeIsLeaf(TmcTreeNodeRefProp nodeRefModel) {
		// A node counts as a leaf when no matching member exists. Report type nodes check members
		// of that type or its children, period nodes are leaves only when no enabled report type
		// exists, and all other nodes check for direct children.
		QFilter tQFilter = this.getTreeNodeTypeQFilter(nodeRefModel.getNodeType(), null);

		if (MemberManagerListHelper.NODE_REPORTTYPE.equals(nodeRefModel.getNodeType())) {
			QFilter reportTypeFilter = new QFilter("reporttype.id", "=", Long.valueOf(nodeRefModel.getRefEntityPkValue().toString()));
			// For key "0" only the report type condition applies, because there is no parent
			// member to test.
			if(!TREE_PARENT_ID.equals(nodeRefModel.getRefEntityPkValue().toString())) {
				reportTypeFilter.or(new QFilter("parent", "=", Long.valueOf(nodeRefModel.getRefEntityPkValue().toString())));
			}
			tQFilter.and(reportTypeFilter);
		} else if (MemberManagerListHelper.NODE_PERIOD.equals(nodeRefModel.getNodeType())) {
			List<TmcTreeNodeRefProp> nodeRefList = loadReportTypeTreeNodeList();
			return nodeRefList.size() <= 0;
		} else {
			tQFilter.and("parent", "=", Long.valueOf(nodeRefModel.getRefEntityPkValue().toString()));
		}
		//维度成员是否为有下级的节点
		return !QueryServiceHelper.exists("fpm_member", new QFilter[]{tQFilter});
	}

	private List<TmcTreeNodeRefProp> loadRootTreeNodeList(QFilter[] qFilters) {
		// Makes one non-leaf node per matched dimension under ROOT, with a node type named after
		// the dimension number and the key "0" that getBillListFilter reads as the whole
		// dimension.
		DynamicObjectCollection dims = QueryServiceHelper.query("fpm_dimension", "id,name,number,basedata", qFilters, "id");

		List<TmcTreeNodeRefProp> nodeRefList = new ArrayList<>(dims.size());
		for (DynamicObject dim : dims)  {
			TmcTreeNodeRefProp tTmcTreeNodeRefProp = new TmcTreeNodeRefProp();
			tTmcTreeNodeRefProp.setNodeName(dim.getString("name"));
			TmcTreeNodeTypeProp tNodeType = new TmcTreeNodeTypeProp(dim.getString("number"),
					TmcTreeNodeTypeProp.ROOT, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);
			tTmcTreeNodeRefProp.setNodeType(tNodeType);
			tTmcTreeNodeRefProp.setRefEntityPkValue("0");
			nodeRefList.add(tTmcTreeNodeRefProp);
		}

		return nodeRefList;
	}

	private QFilter getTreeTypeFilter(TmcTreeNodeProp treenodeprop) {
		// Root nodes get no filter, so loadMemTreeNodeList falls back to the type filter alone.
		if(treenodeprop.isRoot() ) {
			return null;
		}
		QFilter treeTypeFilter = null;
		// Uses the reference key of this node type's parent in the tree to build the child
		// condition.
		Object treeTypeId = treenodeprop.getParentRefEntityPkValue(treenodeprop.getNodeType());

		if (MemberManagerListHelper.NODE_PERIOD.equals(treenodeprop.getNodeType())) {
			treeTypeFilter = new QFilter("reporttype.id", QCP.equals, Long.valueOf(treeTypeId.toString()));
			treeTypeFilter.and("parent", "=", Long.valueOf(TREE_PARENT_ID));

		}else if (MemberManagerListHelper.NODE_REPORTTYPE.equals(treenodeprop.getNodeType())) {
			treeTypeFilter = new QFilter("reporttype.id", QCP.equals, Long.valueOf(treeTypeId.toString()));

			if(!TREE_PARENT_ID.equals(treeTypeId.toString())) {
				treeTypeFilter.or(new QFilter("parent", QCP.equals, Long.valueOf(treeTypeId.toString())));
			}

		} else if (treeTypeId != null && !treeTypeId.toString().equals("null") && !treeTypeId.toString().equals("0")) {
			treeTypeFilter = new QFilter("parent", QCP.equals, Long.valueOf(treeTypeId.toString()));
		}

		// 重报表特殊处理
		if (MemberManagerListHelper.NODE_PERIOD.equals(treenodeprop.getNodeType())){
			// Period nodes are further limited to report types enabled for the cached system.
			QFilter tTypeStatus = new QFilter("applyrereportentry.rereporttypestatus", QCP.equals, "enable");
			tTypeStatus.and("id", QCP.equals, Long.valueOf(this.getPageCache().get("bodysystem")));
			DynamicObjectCollection tRerportTypes = QueryServiceHelper.query("fpm_bodysysmanage",
					"applyrereportentry.rerporttype.id", new QFilter[]{tTypeStatus});
			List<Long> tRerportTypeLists = tRerportTypes.stream().map(v -> v.getLong("applyrereportentry.rerporttype.id")).collect(Collectors.toList());

			// 与查询重报表id集合过滤
			if (treeTypeFilter == null) {
				treeTypeFilter = new QFilter("reporttype.id", QCP.in, tRerportTypeLists);
			} else {
				treeTypeFilter.and("reporttype.id", QCP.in, tRerportTypeLists);
			}

		}

		return treeTypeFilter;
	}

	/**
	 * 获取所展示体系和状态
	 */
	private void setBodySystem(FilterContainerSearchClickArgs args) {

		// Compares the search values with the cache to decide whether the tree must be rebuilt,
		// and stores the new values. A numeric system id is cached, saved as the default and has
		// its dimension numbers reloaded. A non-numeric value always counts as a change.
		FilterContainer tFilterContainer = this.getControl("filtercontainerap");
		List<QFilter> tQFilters = tFilterContainer.getContext().getClientQueryFilterParameter().getQFilters();
		// 默认体系和查询条件变化
		boolean columnFilterChange = false;

		QFilter systemQFilter = FpmHelper.getQFilterByKey(tQFilters, "bodysystem.id");
		if(Objects.nonNull(systemQFilter)){
			String sysIdStr = systemQFilter.getValue().toString();
			if (NumberUtils.isNumber(sysIdStr)) {
				Long systemId = Long.valueOf(sysIdStr);
				//判断体系是否改变
				columnFilterChange = !systemId.toString().equals(this.getPageCache().get("bodysystem"));
				this.getPageCache().put("bodysystem", systemId.toString());
				
				//高级过滤的默认值的选中数据保存一下,与此数据一致则不更改
				DefaultModelHelper.save(systemId);
				
				reloadDimensionNumberCache(systemId);
			}
			else {
				columnFilterChange = true;
			}
		}
		
		QFilter enableFilter = FpmHelper.getQFilterByKey(tQFilters, "enable");
		if (Objects.nonNull(enableFilter)) {
			Object enableValue = enableFilter.getValue();
			// A different enable value counts as a change.
			columnFilterChange = columnFilterChange || !enableValue.toString().equals(this.getPageCache().get("enable"));
			this.getPageCache().put("enable", enableFilter.getValue().toString());
		} else {
			// With no enable condition, the cached value is removed and enable_no_limit decides
			// the refresh. An empty flag is set to "true" and refreshes, "true" becomes "false"
			// without a refresh, and "false" stays as it is without a refresh.
			this.getPageCache().remove("enable");

			String noLimit = this.getPageCache().get("enable_no_limit");

			boolean flag = false;
			if(EmptyUtil.isNoEmpty(noLimit) && Boolean.parseBoolean(noLimit)) {
				this.getPageCache().put("enable_no_limit", "false");
			} else if (EmptyUtil.isEmpty(noLimit) ||  Boolean.parseBoolean(noLimit)) {
				// 状态不限时交替标记，标记为true时刷新左树
				flag = true;
				this.getPageCache().put("enable_no_limit", "true");
			}
			columnFilterChange = columnFilterChange || flag;
		}

		QFilter flowFilter = FpmHelper.getQFilterByKey(tQFilters, "flow");
		if (Objects.nonNull(flowFilter)) {
			Object flowValue = flowFilter.getValue();
			columnFilterChange = columnFilterChange || !flowValue.toString().equals(this.getPageCache().get("flow"));
			this.getPageCache().put("flow", flowFilter.getValue().toString());
		} else {
			// A missing flow condition counts as a change only when a flow was cached before.
			columnFilterChange = columnFilterChange ||  !Objects.isNull(this.getPageCache().get("flow"));
			this.getPageCache().put("flow", null);
		}

		//查询按钮点击触发，两种条件的情况，如果为空也需要刷新
		boolean fastFilterEmpty = CollectionUtils.isEmpty(args.getFastQFilters());
		
		//标准查询有变化或快速过滤为空时刷新左树
		if (columnFilterChange || fastFilterEmpty) {
			this.forceRefreshTree();
		}
	}

	private void reloadDimensionNumberCache(Long systemId) {
		QFilter[] qFilters = {new QFilter("bodysystem", "=", systemId)};
		DynamicObjectCollection dimension = QueryServiceHelper.query("fpm_dimension", "number", qFilters);
		// An empty result returns early and leaves the earlier cached numbers in place.
		if (CollectionUtils.isEmpty(dimension)) {
			return;
		}
		String allDimNumberStr = dimension.stream().map(item -> item.getString("number")).collect(Collectors.joining(","));
		//用于加载所有维度对应的所有维度成员
		this.getPageCache().put(PAGE_CACHE_ALL_DIM_NUMBER, allDimNumberStr);
	}

	/**
     * 缓存体系id
     */
    private QFilter getBodySystem() {
        // Resolves the system in this order: the cached id, then a cached system number looked up
        // in fpm_bodysysmanage, then the default system id. Each resolved id is cached. The filter
        // on id -1 is returned when none of these yields an id.
        String systemId = this.<String>getPageCache().get("bodysystem");
        if (StringUtils.isNotBlank(systemId)) {
            return new QFilter("bodysystem", "=", Long.valueOf(Long.parseLong(systemId)));
        }
        QFilter doNothingFilter = new QFilter("bodysystem", "=", Long.valueOf(-1));
        // 体系不需要id参数，列表没有传入体系id的场景，或者没有缓存体系id的场景,默认取默认体系
        String systemNumber = this.<String>getPageCache().get("bodysystem.number");
        // 表单传过来的
        if (StringUtils.isBlank(systemNumber)) {
            // 但是久页面刷新的情况，即便是默认体系，也应该跟表单一直，cache里面也会存在bodysystem
            if(StringUtils.isBlank(this.<String>getPageCache().get("bodysystem"))) {
                Long defaultSystemId = DefaultModelHelper.getBaseDataDefaultSystemId();

                if (Objects.isNull(defaultSystemId)) {
                    return doNothingFilter;
                }
                systemId = String.valueOf(defaultSystemId);
                this.getPageCache().put("bodysystem", systemId);
                return new QFilter("bodysystem", "=", Long.valueOf(Long.parseLong(systemId)));
            } else {
                return doNothingFilter;
            }
        } else {
            DynamicObject bodySysManager = QueryServiceHelper.queryOne("fpm_bodysysmanage", "id",
                    new QFilter[]{ new QFilter("number","=",systemNumber) });

            if (bodySysManager == null){
                return doNothingFilter;
            } else {
                Long systemIdByNumber = bodySysManager.getLong("id");
                this.getPageCache().put("bodysystem", systemIdByNumber.toString());
                return new QFilter("bodysystem", "=", systemIdByNumber);
            }
        }
    }

    public void treeToolbarClick(EventObject e) {
      
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Acts only on real changes to iscontainnow or isshowdisabled, and only when the current
        // tree node can be found within a depth of 99 and the model has a group property.
        if (("iscontainnow".equals(key) || "isshowdisabled".equals(key)) && e.getChangeSet().length > 0
                && getTreeListView().getTreeModel() != null && getTreeListView().getTreeModel().getCurrentNodeId() != null
                && getTreeListView().getTreeModel().getRoot() != null && getTreeListView().getTreeModel().getGroupProp() != null
                && getTreeListView().getTreeModel().getRoot().getTreeNode(getTreeListView().getTreeModel().getCurrentNodeId().toString(), 99) != null) {
            TreeNode rootNode = getTreeListView().getTreeModel().getRoot();
            GroupProp groupProp = getTreeListView().getTreeModel().getGroupProp();
            String currentNodeId = DbTypeConverter.safeConvert(groupProp.getDbType(), 
                    rootNode.getTreeNode(getTreeListView().getTreeModel().getCurrentNodeId().toString(), 99).getId()).toString();
            List<QFilter> filters = new ArrayList<>(0);
            // Only non-root ids containing "#" produce a dimtype condition; for other nodes the
            // filter list stays empty and the list shows unfiltered.
            if (currentNodeId.indexOf("#") > 0 && !rootNode.getId().equals(currentNodeId)) {
                String dimtype = currentNodeId.substring(currentNodeId.indexOf("/") + 1, currentNodeId.indexOf("#"));
                QFilter qFiter = new QFilter("dimtype", QCP.equals, dimtype);
                // With more than two "/" parts the id names a member. For a/b#1/b#2 the dimtype is
                // b, and the parent id is 2, the text after the last "#". The group field is then
                // limited to that member's subtree.
                if (currentNodeId.split("/").length > 2) {
                    String parentid = currentNodeId.substring(currentNodeId.lastIndexOf("#") + 1);
                    qFiter.and(groupProp.getName(), QCP.in, getAllChildNodeID(dimtype, Long.valueOf(parentid)));
                    if ((Boolean) this.getModel().getValue("iscontainnow")) {
                        qFiter.or(new QFilter("id", QCP.equals, Long.valueOf(parentid)));
                    }
                }
                filters.add(qFiter);
            }
            BillList billList = this.getControl("billlistap");

            FieldEdit showDisabledDataEdit = this.getControl("isshowdisabled");
            boolean showDisabledData = false;
            if(showDisabledDataEdit != null) {
                // Reads the field's current value so the list follows the checkbox.
                showDisabledData = (boolean) showDisabledDataEdit.getModel().getValue("isshowdisabled");
            }
            billList.setShowDisabledData(showDisabledData);
            billList.setQueryFilterParameter(new FilterParameter(filters, null));

            boolean isF7 = false;
            if(this.getView().getFormShowParameter() instanceof ListShowParameter){
                isF7 = ((ListShowParameter) this.getView().getFormShowParameter()).isLookUp();
            }
            // Lookup (F7) lists keep their selection and entry state; other lists have both
            // cleared before the refresh.
            if(!isF7) {
                billList.clearEntryState();
                billList.clearSelection();
            }
            billList.refresh();
        }
    }

    //根据标签内容改造搜索区域
    private void handleSearchAp(){
        // Runs once per page: the searchLabelInit cache flag stops later calls from
        // createTreeListView from inserting the controls again. Nothing happens when searchap is
        // missing.
        String searchApStr = "searchap";
        String flexPanelStr = "flexpanel_treebtn";
        String flexPanelInFlexPanelStr = "flexpanel_treebtn_inflexpanel";
        String flexPanelInLabelStr ="flexpanel_treebtn_inlabel";
        String lineFlexPanelStr ="line_flexpanelap";
        String splitPanelStr ="splitpanelap";
        Control searchAp = this.getControl(searchApStr);
        if (Objects.isNull(searchAp))
        {
            return;
        }

        String searchLabelInit = this.getPageCache().get("searchLabelInit");
        if (StringUtils.isNotEmpty(searchLabelInit) && Boolean.parseBoolean(searchLabelInit))
        {
            return;
        }

        //容器:需要加的容器
        Container flexPanel = this.getView().getControl(flexPanelStr);

        //隐藏原搜索面板
        this.getView().setVisible(false,searchApStr);

        LabelAp label = new LabelAp();
        label.setKey(flexPanelInLabelStr);
        label.setName(new LocaleString(ResManager.loadKDString("维度", "MemberManagerTreeListPlugin_0",
                "tmc-fpm-formplugin", new Object[0])));

        // The label takes 60% of the width with 10% left padding, inside a panel that starts its
        // items at the left edge.
        label.setWidth(new LocaleString("60%"));

        Style style = new Style();
        Padding padding = new Padding();
        padding.setLeft("10%");
        style.setPadding(padding);
        label.setStyle(style);

        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(flexPanelInFlexPanelStr);
        flexPanelAp.setJustifyContent("flex-start");

        flexPanelAp.getItems().add(label);
        flexPanel.insertControls(0, Collections.singletonList(flexPanelAp.createControl()));

        Container splitPanel = this.getView().getControl(splitPanelStr);

        // Builds a 5px-high, 98%-wide light grey bar that doesn't grow or shrink, and inserts it
        // as the second control of the split panel.
        FlexPanelAp lineFlexPanelAp = new FlexPanelAp();
        lineFlexPanelAp.setKey(lineFlexPanelStr);
        lineFlexPanelAp.setWidth(new LocaleString("98%"));
        lineFlexPanelAp.setHeight(new LocaleString("5px"));
        lineFlexPanelAp.setGrow(0);
        lineFlexPanelAp.setShrink(0);
        lineFlexPanelAp.setBackColor("#f4f4f4");
        splitPanel.insertControls(1, Collections.singletonList(lineFlexPanelAp.createControl()));
        this.getPageCache().put("searchLabelInit","true");
    }
}
