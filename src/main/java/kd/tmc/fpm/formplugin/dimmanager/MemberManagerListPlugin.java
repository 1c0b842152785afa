/*
 * Runs the list form that manages the dimension members of a reporting system. A tree on the left
 * shows the system root with its dimensions, and a list on the right shows the members of the
 * focused dimension. Tree events, toolbar buttons and list operations all read and update one
 * DimManagerInfo that holds the current system, dimension and member. That object lives in the
 * field dimInfo and is serialized into the page cache under "dimInfo" so later events can rebuild
 * it. Forms opened for adding or importing members report back through closedCallBack, which saves
 * the returned nodes, starts an async import job, or refreshes the tree and list. A one-shot
 * page-cache flag tells refreshNode to skip one reload after a forced refresh.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.opservice.basesetting.SummaryConfigSyncService;
import kd.tmc.fpm.business.task.DimMemberImportTask;
import kd.tmc.fpm.business.task.ReportImportDataClickTask;
import kd.tmc.fpm.business.utils.FpmDataServiceHelper;
import kd.tmc.fpm.common.bean.TreeDataSelectedPluginParam;
import kd.tmc.fpm.common.enums.BeginOrEndMarkEnum;
import kd.tmc.fpm.common.enums.DimMemberFromEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.MemberSumEnum;
import kd.tmc.fpm.common.enums.TreeDataSelectedType;
import kd.tmc.fpm.common.enums.WaysEnum;
import kd.tmc.fpm.common.helper.FpmGlobalConfigHelper;
import kd.tmc.fpm.common.property.MemberManagerListProp;
import kd.tmc.fpm.common.result.TreeDataSelectedNode;
import kd.tmc.fpm.common.result.TreeDataSelectedReturnData;
import kd.tmc.fpm.common.utils.GlobalIdUtil;
import kd.tmc.fpm.formplugin.helper.CronGenerateHelper;
import kd.tmc.fpm.formplugin.helper.MemberManagerListHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Extends the platform tree-list plugin. Most handlers first reassign dimInfo from
 * getDimManagerInfo, which returns the field when it is set and otherwise rebuilds the object from
 * the page cache. The page cache, not the field, is what carries the selection from one event to
 * the next, which is why cacheDimManagerInfo is called after changes.
 */
public class MemberManagerListPlugin extends AbstractTreeListPlugin {

    /** 扩展的维度数目 **/
    public static final Integer MAX_DIMENSION_CUSTOM_SIZE = 3;

    /**
     * The current system, dimension and member. It is null in a fresh instance until a handler
     * assigns it from getDimManagerInfo. filterContainerAfterSearchClick sets it back to null
     * together with the cached copy so the next read starts from the newly chosen system only.
     */
    private DimManagerInfo dimInfo = null;

    /**
     * Control keys of the three labels in the duplicate-link notice panel. showNotifyFlex fills
     * their texts and stores a member id for each key in the page cache, and click opens that
     * member.
     */
    private static final String CLICKTITLE_SUBJECT1 = "clicktitle_subject1";

    private static final String CLICKTITLE_SUBJECT2 = "clicktitle_subject2";

    private static final String CLICKTITLE_SUBJECT3 = "clicktitle_subject3";

    /**
     * Page-cache key written by forceRefreshTree and removed by the next refreshNode. While it is
     * set, refreshNode returns without reloading, so a forced refresh does not trigger a second
     * reload of the same tree.
     */
    private static final String CACHE_FORCE_REFRESH_TREE_FLAG = "forceRefreshTreeFlag";

    /**
     * Registers three kinds of listener: clicks on the three notice labels, item clicks on every
     * member button key from MemberManagerListProp, and item clicks on the tree toolbar keys that
     * treeToolbarClick dispatches.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{CLICKTITLE_SUBJECT1, CLICKTITLE_SUBJECT2, CLICKTITLE_SUBJECT3});
        this.addItemClickListeners(MemberManagerListProp.ALLBTNKEYS);
        this.addItemClickListeners("btnnew", "btnedit", "btndel", "btn_disable", "btn_enable");
    }

    /**
     * Adds a filter only on the generic member list, then sets the sort order for every list.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        IFormView iFormView = this.getView();
        // The check needs the view to be a ListView whose bill form is fpm_member_default. Other
        // member lists keep the filter built by the base class.
        if (iFormView instanceof ListView && Objects.equals(((ListView)iFormView).getBillFormId(), "fpm_member_default")){
            List<String> dimType = new ArrayList<>();
            dimType.add(DimsionEnums.SUBJECT.getNumber());
            dimType.add(DimsionEnums.METRIC.getNumber());
            // Subject and metric members are excluded here by their dimension type numbers.
            e.getQFilters().add(new QFilter("dimtype", "not in", dimType));
        }
        // String.join with a single element yields just "sortcode", so every list is ordered by
        // that column.
        e.setOrderBy(String.join(",", "sortcode"));
    }

    /**
     * Restores the duplicate-link notice when the filter area is built, using the system id kept
     * in the page cache under "bodysystem".
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 初始化体系
        String modelId = this.getPageCache().get("bodysystem");
        // With no system id in the cache, no query runs and the notice panel stays as the form
        // defined it.
        if(EmptyUtil.isEmpty(modelId)) { return; }
        // 设置维度的交叉关联
        this.showNotifyFlex(modelId);
    }

    /**
     * Runs after a search in the filter area, which may have switched to another system.
     */
    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerAfterSearchClick(args);
        // 清除缓存的体系、维度、成员
        this.dimInfo = null;
        this.getPageCache().remove("dimInfo");
        this.dimInfo = this.getDimManagerInfo();
        // 没有体系，无法使用
        if (this.dimInfo == null || this.dimInfo.getModel() == null) {
            return;
        }else{
            String modelId = this.dimInfo.getModel().getId();
            this.showNotifyFlex(modelId);
        }
    }

    /**
     * 展示编报主体科目重复关联的提示
     *
     * @param bodySystemId 体系标识
     */
    private void showNotifyFlex(String bodySystemId) {
        // Looks for end-term subjects that share the same linked subject and shows the first such
        // group in the notice panel.
        IListView view = (IListView)this.getView();
        Object billFormId = view.getBillFormId();
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        boolean lookUp = listShowParameter.isLookUp();
        // 编报主体的列表维度
        if (Objects.equals(billFormId, DimsionEnums.SUBJECT.getMetadata()) && !lookUp) {
            // Long.parseLong throws NumberFormatException if the id text is not numeric. The
            // callers pass the system id taken from the page cache or from dimInfo.
            long bodySysId = Long.parseLong(bodySystemId);
            // The panel is hidden before the query, so it disappears once the duplicate no longer
            // exists or when the query returns nothing.
            this.getView().setVisible(false, new String[]{"notifyflexpanel"});
            // 	编报主体科目和明细科目的关联
            String prop = String.join(",", "id", "number", "name",
                    "ways", "linksubject.id", "linksubject.number", "linksubject.name");
            // Loads every end-term member of this system together with the id, number and name of
            // its linked subject.
            DynamicObjectCollection queryResult =
                    QueryServiceHelper.query("fpm_member", prop, new QFilter[]{
                            new QFilter("bodysysmanage", "=", bodySysId),
                            new QFilter("beginorendmark", "=", BeginOrEndMarkEnum.END_TERM.getValue())});
            if (CollectionUtils.isEmpty(queryResult)) {
                return;
            }
            // 	对编报主体科目和明细科目关联的重复情况筛选
            Map<String, List<DynamicObject>> endSubjectGroupMap = (Map)queryResult.stream()
                    .filter((item) -> EmptyUtil.isNoEmpty(item.getString("linksubject.number")))
                    .collect(Collectors.groupingBy((i) -> i.getString("linksubject.number")));
            List<DynamicObject> repeatInfo = new ArrayList<>(1);
            // Only the first group with more than one entry is kept, in HashMap iteration order.
            // Other duplicated groups are not shown at the same time.
            for (Map.Entry<String, List<DynamicObject>> enSubjectMapEntry : endSubjectGroupMap.entrySet()) {
                List<DynamicObject> endSubjects = enSubjectMapEntry.getValue();
                int linkEndSubjectNum = endSubjects.size();
                if (linkEndSubjectNum > 1) {
                    repeatInfo = endSubjects;
                    break;
                }
            }
            // An empty list means no duplicate was found, and the panel stays hidden.
            if (!CollectionUtils.isEmpty(repeatInfo) && repeatInfo.size() > 1) {
                // 存在重复关联则展示提示面板
                Map<String, String> clickValueMap = new HashMap<>(3);
                // Label 1 shows the shared linked subject. Its id is stored under the label key so
                // that clicking the label opens that subject.
                DynamicObject beginObj = repeatInfo.get(0);
                Label beginLabel = (Label)this.getView().getControl("clicktitle_subject1");
                String beginName = "“" + beginObj.getString("linksubject.number") + beginObj.getString("linksubject.name") + "”";
                beginLabel.setText(beginName);
                clickValueMap.put("clicktitle_subject1", String.valueOf(beginObj.getLong("linksubject.id")));
                // Labels 2 and 3 take the first two end subjects of the group. When three or more
                // subjects share a link, the loop stops once index passes 3, so the rest are not
                // listed.
                int index = 2;
                for (DynamicObject dynamicObject : repeatInfo) {
                    if (index > 3) {
                        break;
                    }
                    String clickName = "clicktitle_subject" + index;
                    Label endLabel = (Label)this.getView().getControl(clickName);
                    String endName = "“" + dynamicObject.getString("number") + dynamicObject.getString("name") + "”";
                    endLabel.setText(endName);
                    clickValueMap.put(clickName, String.valueOf(dynamicObject.getLong("id")));
                    ++index;
                }

                // Stores each label key with its member id in the page cache. click reads the id
                // back by the key of the clicked control.
                this.getPageCache().put(clickValueMap);
                this.getView().setVisible(true, new String[]{"notifyflexpanel"});
                this.getView().updateView("notifyflexpanel");
            }
        }
    }

    /**
     * The tblrefresh toolbar item rebuilds the tree from the root and focuses the first dimension.
     * Other items fall through to itemClick.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        switch(key) {
            case "tblrefresh":
                this.refreshTree();
                break;
            default:
                break;
        }
    }

    /**
     * Handles clicks on the notice labels.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case CLICKTITLE_SUBJECT1:
            case CLICKTITLE_SUBJECT2:
            case CLICKTITLE_SUBJECT3:
                // pkId is the member id that showNotifyFlex saved for this label. The member opens
                // in the subject form, in edit mode, in a new main tab.
                String pkId = this.getPageCache().get(key);
                BaseShowParameter showParameter = new BaseShowParameter();
                showParameter.setPkId(pkId);
                showParameter.setFormId("fpm_membersubject");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.EDIT);
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }

    }

    /**
     * Dispatches the member toolbar buttons. Every button needs a selected system; without one the
     * user only sees a tip.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        this.dimInfo = this.getDimManagerInfo();
        if (this.dimInfo.getModel() != null && this.dimInfo.getModel().getId() != null) {
            // setDimension fills in the dimension from the focused tree node when none is cached,
            // so the branches below can read dimInfo.getDimension().
            this.setDimension();
            String key = evt.getItemKey();
            switch(key) {
                case "btn_addmember":
                    // setMemberId records the first selected list row as the parent for the new
                    // member, or clears the member when no row is selected.
                    this.setMemberId();
                    this.addNewMember(key);
                    break;
                case "btn_sysimport":
                    this.systemImport();
                    break;
                case "btn_batchadd":
                    this.batchAddDim();
                    break;
                case "btn_disable":
                    // For Subjects and Period dimensions, the user must confirm when any selected
                    // member has descendants, which shows as the expanded id list being longer
                    // than the selection. For example, one selected member with two children gives
                    // 3 ids against 1 selected, so a confirm box appears and its answer returns as
                    // disabledimconfirm.
                    Object[] selectedIds = this.getSelectedIds(false);
                    if (selectedIds != null && this.dimInfo.getDimension() != null) {
                        List<Long> allChildNodeID = this.getAllChildNodeID(selectedIds);
                        if (Arrays.asList("Subjects", "Period").contains(this.dimInfo.getDimension().getNumber()) && allChildNodeID.size() > selectedIds.length) {
                            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("disabledimconfirm", this);
                            this.getView().showConfirm(String.format(ResManager.loadKDString("确认是否禁用所选“%1$s”及其下级所有%2$s成员信息。", "DimensionMemberEdit_11", "tmc-fpm-formplugin", new Object[0]), this.dimInfo.getDimension().getName(), this.dimInfo.getDimension().getName()), MessageBoxOptions.OKCancel, confirmCallBacks);
                        } else {
                            // Without descendants, disable runs at once. beforeDoOperation still
                            // widens the selection before the operation executes.
                            this.getView().invokeOperation("disable");
                        }
                    }
                default:
                    break;
            }

            // Persists dimInfo because setDimension or setMemberId may have changed it during this
            // click.
            this.cacheDimManagerInfo();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "DimensionManagerList_0", "tmc-fpm-formplugin", new Object[0]));
        }
    }

    /**
     * Dispatches the tree toolbar buttons for adding, editing and deleting a dimension. They all
     * require a system.
     */
    @Override
    public void treeToolbarClick(EventObject e) {
        super.treeToolbarClick(e);
        this.dimInfo = this.getDimManagerInfo();
        if (this.dimInfo.getModel() != null && this.dimInfo.getModel().getId() != null) {
            String key = ((Control)e.getSource()).getKey();
            switch (key) {
                case "btnnew":
                    this.addNewDim();
                    break;
                case "btnedit":
                    this.editDim();
                    break;
                case "btndel":
                    if (this.dimInfo.getDimension() == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择维度", "DimensionManagerList_30", "tmc-fpm-formplugin", new Object[0]));
                    } else {
                        // checkDim is true when the focused node is not a direct child of the
                        // root, so a dimension can be deleted only while the dimension node itself
                        // is focused.
                        if (this.checkDim()) {
                            this.getView().showTipNotification(ResManager.loadKDString("删除维度成员信息，请选择具体的执行数据，再点击“删除”按钮。", "MemberManagerListPlugin_2", "tmc-fpm-formplugin", new Object[0]));
                            return;
                        }

                        // Deletion waits for the user. confirmCallBack runs delDim for callback id
                        // "callBackId" only when the result is Yes.
                        this.getView().showConfirm(ResManager.loadKDString("删除当前记录后，将无法恢复，确认要删除当前记录吗？", "MemberManagerListPlugin_3", "tmc-fpm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("callBackId", this));
                    }
                default:
                    break;
            }

        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "DimensionManagerList_0", "tmc-fpm-formplugin", new Object[0]));
        }
    }

    /**
     * Routes the answers of the three confirm boxes this plugin raises, acting only on a Yes
     * result.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (callBackId.equals("callBackId") && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            this.delDim();
        }else if(Objects.equals("syncsumconfig", callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // 同步汇总参数
            this.dimInfo = this.getDimManagerInfo();
            String systemId = this.dimInfo.getModel().getId();
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("systemId", systemId);
            Object pkValue = this.getModel().getDataEntity().getPkValue();
            operateOption.setVariableValue("currentId", EmptyUtil.isEmpty(pkValue) ? "" : pkValue.toString());
            SummaryConfigSyncService summaryConfigSyncService = new SummaryConfigSyncService();
            summaryConfigSyncService.setOperationResult(new OperationResult());
            summaryConfigSyncService.setOperationVariable(operateOption.getVariables());
            summaryConfigSyncService.process(null);
            CronGenerateHelper.showMessage(this.getView(), summaryConfigSyncService.getOperationResult());
        }else if(callBackId.equals("disabledimconfirm") && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // Second step of the disable confirmation raised in itemClick. beforeDoOperation
            // widens the selection again when the operation starts.
            this.getView().invokeOperation("disable");
        }
    }

    /**
     * For disable, enable and delete, the rows passed to the operation are replaced before it
     * runs, so members below the selection change together with it.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String key = op.getOperateKey();
        switch (key) {
            case "disable":
            case "enable":
            case "delete":
                this.addAllMemberIntoSelectedList(args);
                break;
            default:
        }

    }

    /**
     * 把当前维度成员的所有子节点id放入selectedList
     */
    private void addAllMemberIntoSelectedList(BeforeDoOperationEventArgs args) {
        // dimInfo is reloaded and setDimension is called because getDimension() is read on the
        // next step without a null check.
        this.dimInfo = this.getDimManagerInfo();
        this.setDimension();
        String dimType = this.dimInfo.getDimension().getNumber();
        List<Long> allMemberIdList;
        // Period members are widened by report type rather than by parent. A period selection
        // becomes every period in the system and dimension that shares the report type of any
        // selected period.
        if(DimsionEnums.PERIOD.getNumber().equals(dimType)) {
            // 期间维度
            allMemberIdList = this.getReportTypeAllPeriodNodeID(this.getSelectedIds(false));
        }else {
            allMemberIdList = this.getAllChildNodeID(this.getSelectedIds(false));
        }
        // With nothing selected, getSelectedIds returns null and both helpers return an empty
        // list, so the selection the platform gathered is left untouched.
        if (allMemberIdList.size() < 1) { return; }

        // 禁用、启用、删除中操作都需要选中主体下的所有成员
        args.getListSelectedData().clear();
        for(Long memberId : allMemberIdList){
            args.getListSelectedData().add(new ListSelectedRow(memberId));
        }

    }

    /**
     * Follows up on finished operations, mostly by refreshing the list when the operation
     * succeeded.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            // A successful dimmap opens the list of dimension members in a new main tab.
            case "dimmap":
                if (args.getOperationResult().isSuccess()) {
                    ListShowParameter listShowParameter = new ListShowParameter();
                    listShowParameter.setFormId("bos_list");
                    listShowParameter.setBillFormId("fpm_dimensionmember");
                    listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(listShowParameter);
                }
                break;
            // Runs the summary-config sync in process just as the confirm path does, but only the
            // system id is passed and no currentId variable is set.
            case "syncsumconfig":
                this.dimInfo = this.getDimManagerInfo();
                String systemId = this.dimInfo.getModel().getId();
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("systemId", systemId);
                SummaryConfigSyncService summaryConfigSyncService = new SummaryConfigSyncService();
                summaryConfigSyncService.setOperationResult(new OperationResult());
                summaryConfigSyncService.setOperationVariable(operateOption.getVariables());
                summaryConfigSyncService.process(null);
                CronGenerateHelper.showMessage(this.getView(), summaryConfigSyncService.getOperationResult());
                break;
            case "delete":
                if (args.getOperationResult().isSuccess()) {
                    // When the global flag startmutilsync is on, a successful delete also runs
                    // syncdim_mdd on the current dimension, using the dimInfo field as it stands.
                    if (FpmGlobalConfigHelper.getBooleanConfigByKey("startmutilsync")) {
                        OperationServiceHelper.executeOperate("syncdim_mdd", "fpm_dimension", new Object[]{Long.valueOf(dimInfo.getDimension().getId())}, OperateOption.create());
                    }
                    // refreshMember resets button visibility and reloads the focused dimension's
                    // list.
                    this.refreshMember();
                }
                break;
            case "enable":
                if (args.getOperationResult().isSuccess()){
                    this.refreshMember();
                }
                break;
            case "disable":
                if (args.getOperationResult().isSuccess()){
                    this.refreshMember();
                }
            default:
        }

    }

    /**
     * 获取当前选中成员id下的所有子节点id
     * @param parentIDs 父节点
     * @return 子节点id
     */
    private List<Long> getAllChildNodeID(Object[] parentIDs) {
        // Queries the tree once and then walks it in memory.
        List<Long> childItems = new ArrayList();
        if (parentIDs != null) {
            this.dimInfo = this.getDimManagerInfo();
            // Loads id and parent for every member with the same system and dimension type,
            // leaving out the selected ids. Because of that exclusion, a selected member nested
            // under another selected member is listed only once, as a selected id in its own
            // right.
            DynamicObjectCollection col = QueryServiceHelper.query("fpm_member", String.join(",", "id", "parent"), (new QFilter("bodysystem", "=", Long.valueOf(this.dimInfo.getModel().getId()))).and("dimtype", "=", this.dimInfo.getDimension().getNumber()).and("id", "not in", parentIDs).toArray());

            // Each selected id is listed before its own descendants.
            for (Object parentID : parentIDs) {
                childItems.add(Long.valueOf(parentID.toString()));
                childItems.addAll(this.getChildNodeID(col, Long.valueOf(parentID.toString())));
            }

            // distinct keeps the first occurrence of each id and drops any id listed twice.
            childItems = (List)childItems.stream().distinct().collect(Collectors.toList());
        }

        return childItems;
    }

    /**
     * Depth-first walk over the flat id/parent rows. Each row whose parent equals parentID is
     * added and then searched for its own children. Rows whose id equals their own parent are
     * skipped, which stops endless recursion on such a row. For example, parent 10 with children
     * 11 and 12, where 11 has child 13, gives [11, 13, 12]. Every level rescans the whole
     * collection.
     */
    private List<Long> getChildNodeID(DynamicObjectCollection col, Long parentID) {
        List<Long> childItems = new ArrayList();

        for (DynamicObject dynamicObject : col) {
            if (parentID.compareTo(dynamicObject.getLong("parent")) == 0 && parentID.compareTo(dynamicObject.getLong("id")) != 0) {
                Long childId = dynamicObject.getLong("id");
                childItems.add(childId);
                childItems.addAll(this.getChildNodeID(col, childId));
            }
        }

        return childItems;
    }

    /**
     * 获取所有期间成员id
     *
     * @param periodIds 父节点
     * @return 子节点id
     */
    private List<Long> getReportTypeAllPeriodNodeID(Object[] periodIds) {
        // Returns an empty list for a null or empty input.
        List<Long> allPeriodIds = new ArrayList(0);
        if (EmptyUtil.isNoEmpty(periodIds)) {
            this.dimInfo = this.getDimManagerInfo();
            DynamicObjectCollection periodDyColl =
                    QueryServiceHelper.query("fpm_member", String.join(",", "id", "reporttype.id"),
                            new QFilter[]{new QFilter("id", "in", periodIds)});
            Set<Long> reportTypeIdSet =
                    periodDyColl.stream().map((dy) -> dy.getLong("reporttype.id")).collect(Collectors.toSet());
            if (!reportTypeIdSet.isEmpty()) {
                // Fetches the primary keys of every member in this system and dimension whose
                // report type is in the set, with no sort order and -1 passed as the row limit.
                List<Object> allPeriodPKs = QueryServiceHelper.queryPrimaryKeys("fpm_member",
                        (new QFilter("bodysystem", "=", Long.valueOf(this.dimInfo.getModel().getId())))
                                .and("dimension", "=", Long.valueOf(this.dimInfo.getDimension().getId()))
                                .and("reporttype.id", "in", reportTypeIdSet).toArray(), (String)null, -1);
                // The cast requires the returned keys to be Long values.
                allPeriodIds = (List)allPeriodPKs.stream().map((pk) -> (Long)pk).collect(Collectors.toList());
            }
        }
        return allPeriodIds;
    }

    /**
     * Returns true when the focused node sits deeper than a dimension node, because its parent id
     * is not the root id. Returns false when nothing is focused. The focused node is looked up
     * under the root by id, with 99 passed as the second argument.
     */
    private boolean checkDim() {
        TreeNode tRefreshTreeNode = this.getTreeModel().getRoot();
        TreeView treeview = (TreeView)this.getControl("treeview");
        if (treeview.getTreeState().getFocusNodeId() != null) {
            TreeNode tFocusDimNode =
                    tRefreshTreeNode.getTreeNode(treeview.getTreeState().getFocusNodeId(), 99);
            if (!tRefreshTreeNode.getId().equals(tFocusDimNode.getParentid())) {
                    return true;
            }
        }
        return false;
    }

    /**
     * Deletes the current dimension together with all of its members, after the user confirmed in
     * treeToolbarClick.
     */
    private void delDim() {
        this.dimInfo = this.getDimManagerInfo();
        String dimensionNumber = this.dimInfo.getDimension().getNumber();
        DimsionEnums dimEnums = DimsionEnums.getDimsionByNumber(dimensionNumber);
        // The organization, period and currency dimensions are fixed and are refused with an
        // error.
        if (dimEnums == DimsionEnums.ORG || dimEnums == DimsionEnums.PERIOD || dimEnums == DimsionEnums.CURRENCY) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s为固定维度，不可删除。", "DimensionManagerList_7", "tmc-fpm-formplugin", new Object[0]), dimEnums.getName()));
        } else {
            // Collects every member of this dimension, filtered by system, dimension id and
            // dimension type, from the dimension's own member entity.
            QFilter[] qFilters = new QFilter[]{new QFilter("bodysystem", "=", Long.valueOf(this.dimInfo.getModel().getId())), new QFilter("dimension", "=", Long.valueOf(this.dimInfo.getDimension().getId())), new QFilter("dimtype", "=", dimEnums.getNumber())};
            List<Object> deleteItems = QueryServiceHelper.queryPrimaryKeys(dimEnums.getMetadata(), qFilters, (String)null, -1);
            OperationResult result = null;
            // A new transaction wraps both deletes, so the member delete and the dimension delete
            // commit or roll back together.
            TXHandle txHandle = TX.requiresNew("delete");
            Throwable primaryError = null;

            try {
                if (EmptyUtil.isNoEmpty(deleteItems)) {// 先删除维度成员，再删除维度
                    try {
                        result = TmcOperateServiceHelper.execOperate("delete", this.getSelectDimName(), deleteItems.toArray(new Object[0]), OperateOption.create());
                    } catch (Exception memberDeleteError) {
                        // A member-delete exception marks the transaction for rollback and leaves
                        // result null. The dimension step and the final refresh are then skipped.
                        txHandle.markRollback();
                        this.getView().showErrorNotification(memberDeleteError.getMessage());
                    }
                } else {// 没有维度成员就创建一个成功的空result，让维度继续删除
                    // With no members, a synthetic success result lets the dimension delete go
                    // ahead.
                    result = new OperationResult();
                    result.setSuccess(true);

                }

                // A failed member result also skips the dimension delete, because only a success
                // result reaches this branch.
                if (result != null && result.isSuccess()) {
                    try {
                        // result is cleared first, so an exception while parsing the id or
                        // deleting leaves it null and no refresh follows.
                        result = null;// 删除前先把result成功的标志置为null
                        long dimId = Long.parseLong(this.dimInfo.getDimension().getId());
                        result = TmcOperateServiceHelper.execOperate("delete", "fpm_dimension", new Object[]{dimId}, OperateOption.create());
                        if (result != null && result.isSuccess()) {
                            // The transaction is left to commit only when the dimension delete
                            // returned success. Any other outcome marks it for rollback and shows
                            // the result's messages.
                            txHandle.setRollback(false);
                        } else {
                            txHandle.markRollback();
                            if (result != null) {
                                CronGenerateHelper.showMessage(this.getView(), result);
                            }
                        }
                    } catch (Exception dimensionDeleteError) {
                        txHandle.markRollback();
                        this.getView().showErrorNotification(dimensionDeleteError.getMessage());
                    }
                }
            } catch (Throwable error) {
                primaryError = error;
                throw error;
            } finally {
                if (txHandle != null) {
                    if (primaryError != null) {
                        try {
                            txHandle.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        txHandle.close();
                    }
                }

            }

            // The tree is rebuilt only when the dimension itself was deleted.
            if (result != null && result.isSuccess()) {
                this.refreshTree();
            }

        }
    }

    /**
     * Opens the dimension edit form as a modal. Closing it returns editdimclose, which forces a
     * tree refresh.
     */
    private void editDim() {
        String id = "";
        // With no cached dimension, the id comes from the focused tree node. The dimension number
        // is the text between the first "/" and the first "#" of the node id, so "r/D01#5" gives
        // "D01", and getDimensionId resolves that number within the current system.
        if (this.dimInfo.getDimension() == null) {
            TreeView treeview = (TreeView)this.getControl("treeview");
            TreeView.TreeState state = treeview.getTreeState();
            Map<String, Object> focusNode = state.getFocusNode();
            if (focusNode == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择维度", "DimensionManagerList_30", "tmc-fpm-formplugin", new Object[0]));
                return;
            }

            String dimensionId = focusNode.get("id").toString();
            id = this.getDimensionId(dimensionId.substring(dimensionId.indexOf("/") + 1, dimensionId.indexOf("#")));
        } else if (this.checkDim()) {
            this.getView().showTipNotification(ResManager.loadKDString("若需要修改维度成员信息，请在右侧列表中点击相应的维度成员编码链接进行修改。", "MemberManagerListPlugin_4", "tmc-fpm-formplugin", new Object[0]));
            return;
        }

        // Falls back to the cached dimension's id when the tree branch produced no id.
        id = StringUtils.isNotBlank(id) ? id : this.dimInfo.getDimension().getId();
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("fpm_dimension");
        baseShowParameter.setPkId(id);
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseShowParameter.setCaption(ResManager.loadKDString("维度-修改", "DimensionManagerList_27", "tmc-fpm-formplugin", new Object[0]));
        baseShowParameter.setStatus(OperationStatus.EDIT);
        baseShowParameter.setBillStatus(BillOperationStatus.EDIT);
        baseShowParameter.setCustomParam("bodysystem", this.dimInfo.getModel().getId());
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "editdimclose"));
        this.getView().showForm(baseShowParameter);
    }

    /**
     * Opens the add-dimension form unless the system has reached its limit of added dimensions.
     */
    private void addNewDim() {
        // Counts dimensions of this system whose dimensionrel is filled in, meaning not empty, not
        // a single space and not null. These are the added dimensions counted against
        // MAX_DIMENSION_CUSTOM_SIZE.
        QFilter qFilters = new QFilter("bodysystem", "=", Long.valueOf(this.dimInfo.getModel().getId()));
        qFilters.and(new QFilter("dimensionrel", "!=", ""));
        qFilters.and(new QFilter("dimensionrel", "!=", " "));
        qFilters.and(new QFilter("dimensionrel", "is not null", null));
        // The rows are loaded only to take the array length. For example, 3 matching rows against
        // a limit of 3 reaches the limit and shows the message instead of the form.
        boolean limitReached = TmcDataServiceHelper.load("fpm_dimension", "basedata", new QFilter[]{qFilters}).length >= MAX_DIMENSION_CUSTOM_SIZE;
        if (!limitReached) {
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId("fpm_dimension");
            showParameter.setCaption(ResManager.loadKDString("维度-新增", "DimensionManagerList_1", "tmc-fpm-formplugin", new Object[0]));
            showParameter.setCustomParam("bodysystem", this.dimInfo.getModel().getId());
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.ADDNEW);
            CloseCallBack closeCallBack = new CloseCallBack(this, "addDimCloseBack");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("除了预置的编报主体、期间、币种维度，当前系统最多可新增3个维度。体系内已新增3个维度，不允许再新增维度。", "DimensionManagerList_2", "tmc-fpm-formplugin", new Object[0]));
        }

    }

    /**
     * 系统导入成员
     */
    private void systemImport() {
        // With no dimension chosen, the first child of the tree root is taken as the dimension and
        // cached before anything else reads it.
        this.dimInfo = this.getDimManagerInfo();
        if(Objects.isNull(this.dimInfo.getDimension())){
            TreeNode root = getTreeModel().getRoot();
            if (root == null) return;
            String rootId = root.getChildren().get(0).getId();
            String dimensionId = getDimensionId(rootId.substring((rootId.indexOf("/") + 1), rootId.indexOf("#")));
            dimInfo.setDimension(dimensionId);
            cacheDimManagerInfo();
        }
        DimsionEnums dimEnums = DimsionEnums.getDimsionByNumber(this.dimInfo.getDimension().getNumber());
        // Builds the selector's parameters, including the member lists for the right-hand side.
        TreeDataSelectedPluginParam pluginData = getTreeDataParam(dimEnums);
        FormShowParameter showParameter = new FormShowParameter();
        String memberFrom = this.dimInfo.getDimension().getMemberFrom();
        // A dimension with no member source uses its dimension's import form. A custom dimension
        // whose members come from base info uses fpm_baseinfoimport instead, with a title naming
        // the dimension. That title overrides the default one getTreeDataParam just set.
        if (StringUtils.isEmpty(memberFrom)){
            showParameter.setFormId(dimEnums.getImportMatedata());
        }else {
            DimMemberFromEnum memberFromEnum = DimMemberFromEnum.valueOf(memberFrom);
            if (DimMemberFromEnum.BASE_INFO == memberFromEnum && DimsionEnums.CUSTOM == dimEnums) {
                showParameter.setFormId("fpm_baseinfoimport");
                pluginData.setTitle(String.format(ResManager.loadKDString("%s维度系统导入", "DimensionManagerList_34", "tmc-fpm-formplugin", new Object[0]), this.dimInfo.getDimension().getName()));
            }else {
                showParameter.setFormId(dimEnums.getImportMatedata());
            }
        }
        showParameter.setAppId("fpm");
        // The selector receives its parameters as JSON, under the parameter class's full name as
        // the key.
        showParameter.setCustomParam(TreeDataSelectedPluginParam.class.getName(), JSON.toJSONString(pluginData));
        showParameter.setCustomParam("dimensionId", this.dimInfo.getDimension().getId());
        showParameter.setCustomParam("number", this.dimInfo.getDimension().getNumber());
        showParameter.setCustomParam("bodysystem", this.dimInfo.getModel().getId());
        // Closing the form returns refreshMemberCloseBack, so closedCallBack hands the selection
        // to refreshMemberNew for saving.
        showParameter.setCloseCallBack(new CloseCallBack(this, "refreshMemberCloseBack"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 获取系统组件预设参数
     */
    private TreeDataSelectedPluginParam getTreeDataParam(DimsionEnums dimEnums) {
        // Right side of the selector: the members that already exist in this system for the
        // current dimension type.
        TreeDataSelectedPluginParam pluginData = new TreeDataSelectedPluginParam();

        QFilter rightFilter =
                (new QFilter("bodysystem", "=", Long.valueOf(this.dimInfo.getModel().getId())))
                        .and(new QFilter("dimtype", "=", this.dimInfo.getDimension().getNumber()));
        DynamicObjectCollection tMembers =
                QueryServiceHelper.query("fpm_member", String.join(",", "id", "sourceid", "enable"), new QFilter[]{rightFilter});
        List<Object> sourceIds = new ArrayList(tMembers.size());
        List<Object> memIds = new ArrayList(tMembers.size());
        // Every existing member's source id goes into the source list, but only enabled members'
        // ids go into the key list. For example, 5 members with 2 disabled give 5 source ids and 3
        // member ids.
        for (DynamicObject tMember : tMembers) {
            sourceIds.add(tMember.getLong("sourceid"));
            if (tMember.getBoolean("enable")) {
                memIds.add(tMember.getLong("id"));
            }
        }

        // Only these six dimension kinds configure the left tree. Any other kind leaves the left
        // side of pluginData unset.
        if (DimsionEnums.ORG.getNumber().equals(dimEnums.getNumber())) {
            // 组织维度从组织视图/业务单元选择
            this.updateTreeDataParamByOrg(pluginData);
        } else if (DimsionEnums.COMPANY.getNumber().equals(dimEnums.getNumber())) {
            // 公司维度从组织结构中选择
            this.updateTreeDataParamByCompany(pluginData);
        } else if (DimsionEnums.CURRENCY.getNumber().equals(dimEnums.getNumber())){
            // 币种维度从币种选择
            this.updateTreeDataParamByCurrency(pluginData);
        } else if(DimsionEnums.SETLTMENT.getNumber().equals(dimEnums.getNumber())) {
            // 结算方式维度选择对应元数据
            this.updateTreeDataParamBySettlement(pluginData);
        }else if (DimsionEnums.SUBJECT.getNumber().equals(dimEnums.getNumber())) {
            // 科目维度从资金流向选择
            this.updateTreeDataParamBySubject(pluginData);
        }else if(DimsionEnums.CUSTOM.getNumber().equals(dimEnums.getNumber())){
            // 自定义维度
            this.updateTreeDataParamByCustom(pluginData);
        }

        // 分配右侧
        pluginData.setRightTreeEntityName("fpm_member");
        // The right tree is built from fpm_member, with parent.id giving the hierarchy.
        pluginData.getRightTreeProp().setParentIdPropName("parent.id");
        pluginData.setRightPkList(memIds);
        pluginData.setRightSourcePkList(sourceIds);
        pluginData.setTitle(String.format(ResManager.loadKDString("%s成员", "DimensionManagerList_3", "tmc-fpm-formplugin", new Object[0]), dimEnums.getName()));
        return pluginData;
    }

    /**
     * 科目维度
     */
    private void updateTreeDataParamBySubject(TreeDataSelectedPluginParam pluginData) {
        // Left tree for subjects: enabled fund-flow items with status C whose ctrlstrategy is not
        // 7.
        QFilter leftQFilter = new QFilter("enable", "=", "1").and(new QFilter("status", "=", "C")).and(new QFilter("ctrlstrategy", "!=", "7"));
        // 使用体系下的编报主体
        DynamicObject bodySysManager = QueryServiceHelper.queryOne("fpm_bodysysmanage",
                String.join(",", "id", "number", "org"),
                new QFilter[]{new QFilter("id", "=", Long.valueOf(this.dimInfo.getModel().getId()))});
        // 确认是否有编报主体
        if (Objects.nonNull(bodySysManager)){
            // When the system record exists, the base-data visibility filter of its org is added.
            // A missing org becomes 0.
            Object org = bodySysManager.get("org");
            Long orgId = (org == null) ? 0L : Long.parseLong(org.toString());
            leftQFilter.and(BaseDataServiceHelper.getBaseDataFilter("cas_fundflowitem", orgId));
        }
        pluginData.setLeftTreeEntityName("cas_fundflowitem");
        pluginData.getLeftTreeProp().setParentIdPropName("parent.id");
        pluginData.getLeftTreeProp().setIdPropName("id");
        pluginData.getLeftTreeProp().setNumberPropName("number");
        pluginData.getLeftTreeProp().setNamePropName("name");
        pluginData.setLeftTreeQFilterStr(leftQFilter.toSerializedString());
        // Subjects keep their hierarchy in the selector, with SETPARENT. All six builders set the
        // original-data remove flag to false.
        pluginData.setTreeDataSelectedType(TreeDataSelectedType.SETPARENT);
        pluginData.setOriginalDataRemoveFlag(false);
    }

    /**
     * 自定义维度
     */
    private void updateTreeDataParamByCustom(TreeDataSelectedPluginParam pluginData) {
        // The left tree entity is the base data bound to the dimension through getRelBaseData. It
        // is filtered by enable and status like subjects, but without a ctrlstrategy or org
        // filter.
        QFilter leftQFilter = new QFilter("enable", "=", "1").and(new QFilter("status", "=", "C"));
        pluginData.setLeftTreeEntityName(this.dimInfo.getDimension().getRelBaseData());
        pluginData.getLeftTreeProp().setParentIdPropName("parent.id");
        pluginData.getLeftTreeProp().setIdPropName("id");
        pluginData.getLeftTreeProp().setNumberPropName("number");
        pluginData.getLeftTreeProp().setNamePropName("name");
        pluginData.setLeftTreeQFilterStr(leftQFilter.toSerializedString());
        pluginData.setTreeDataSelectedType(TreeDataSelectedType.SETPARENT);
        pluginData.setOriginalDataRemoveFlag(false);
    }

    /**
     * 结算方式维度
     */
    private void updateTreeDataParamBySettlement(TreeDataSelectedPluginParam pluginData) {
        // Settlement types come as a flat list. The parent, long-number, leaf and level property
        // names are blanked, so the selector reads only id, number and name.
        QFilter leftQFilter = new QFilter("enable", "=", "1");
        pluginData.setLeftTreeEntityName("bd_settlementtype");
        pluginData.getLeftTreeProp().setParentIdPropName("");
        pluginData.getLeftTreeProp().setLongNumberPropName("");
        pluginData.getLeftTreeProp().setIsLeafPropName("");
        pluginData.getLeftTreeProp().setLevelPropName("");
        pluginData.getLeftTreeProp().setIdPropName("id");
        pluginData.getLeftTreeProp().setNumberPropName("number");
        pluginData.getLeftTreeProp().setNamePropName("name");
        pluginData.setLeftTreeQFilterStr(leftQFilter.toSerializedString());
        pluginData.setTreeDataSelectedType(TreeDataSelectedType.NOTREESTRU);
        pluginData.setOriginalDataRemoveFlag(false);
    }

    /**
     * 币种维度
     */
    private void updateTreeDataParamByCurrency(TreeDataSelectedPluginParam pluginData) {
        // Same flat setup as settlement types, over enabled currencies.
        QFilter leftQFilter = new QFilter("enable", "=", "1");
        pluginData.setLeftTreeEntityName("bd_currency");
        pluginData.getLeftTreeProp().setParentIdPropName("");
        pluginData.getLeftTreeProp().setLongNumberPropName("");
        pluginData.getLeftTreeProp().setIsLeafPropName("");
        pluginData.getLeftTreeProp().setLevelPropName("");
        pluginData.getLeftTreeProp().setIdPropName("id");
        pluginData.getLeftTreeProp().setNumberPropName("number");
        pluginData.getLeftTreeProp().setNamePropName("name");
        pluginData.setLeftTreeQFilterStr(leftQFilter.toSerializedString());
        pluginData.setTreeDataSelectedType(TreeDataSelectedType.NOTREESTRU);
        pluginData.setOriginalDataRemoveFlag(false);
    }

    /**
     * 公司维度，去掉冻结的组织
     */
    private void updateTreeDataParamByCompany(TreeDataSelectedPluginParam pluginData) {
        // Org-structure rows are restricted to view tree type "08" and view number "08", an
        // enabled org, and a row that is not frozen.
        String viewTreetype = "08";
        String viewNumber = "08";
        QFilter qFilter = new QFilter("org.enable", "=", "1");
        qFilter.and(new QFilter("view.treetype", "=", viewTreetype));
        qFilter.and(new QFilter("view.number", "=", viewNumber));
        QFilter leftQFilter = qFilter.and(new QFilter("isfreeze", "!=", "1"));
        pluginData.setLeftTreeEntityName("bos_org_structure");
        pluginData.getLeftTreeProp().setParentIdPropName("parent.id");
        // Id, number and name come from the org reference rather than from the structure row. The
        // list is flat (NOTREESTRU) even though a parent property is named.
        pluginData.getLeftTreeProp().setIdPropName("org.id");
        pluginData.getLeftTreeProp().setNumberPropName("org.number");
        pluginData.getLeftTreeProp().setNamePropName("org.name");
        pluginData.setLeftTreeQFilterStr(leftQFilter.toSerializedString());
        pluginData.setTreeDataSelectedType(TreeDataSelectedType.NOTREESTRU);
        pluginData.setOriginalDataRemoveFlag(false);
    }

    /**
     * 组织/业务单元维度
     */
    private void updateTreeDataParamByOrg(TreeDataSelectedPluginParam pluginData) {
        // The view tree type defaults to "08". It is replaced by the fnumber of basedatabiz on the
        // system's dimension whose basedata equals the current dimension number, when that value
        // is present.
        String caporgtreetype = "08";
        DynamicObject tBasedataBiz = BusinessDataServiceHelper.loadSingle("fpm_dimension", "basedatabiz",
                new QFilter[]{ (new QFilter("bodysystem", "=", Long.valueOf(this.dimInfo.getModel().getId())))
                        .and( (new QFilter("basedata", "=",this.dimInfo.getDimension().getNumber())))
                });
        if (tBasedataBiz != null && tBasedataBiz.getDynamicObject("basedatabiz") != null && tBasedataBiz.getDynamicObject("basedatabiz").getString("fnumber") != null) {
            caporgtreetype = tBasedataBiz.getDynamicObject("basedatabiz").getString("fnumber");
        }

        // Unlike the company builder, this one has no view-number filter and keeps the hierarchy
        // with SETPARENT.
        QFilter qFilter = new QFilter("org.enable", "=", "1");
        qFilter.and(new QFilter("view.treetype", "=", caporgtreetype));
        QFilter leftQFilter = qFilter.and(new QFilter("isfreeze", "!=", "1"));
        pluginData.setLeftTreeEntityName("bos_org_structure");
        pluginData.getLeftTreeProp().setParentIdPropName("parent.id");
        pluginData.getLeftTreeProp().setIdPropName("org.id");
        pluginData.getLeftTreeProp().setNumberPropName("org.number");
        pluginData.getLeftTreeProp().setNamePropName("org.name");
        pluginData.setLeftTreeQFilterStr(leftQFilter.toSerializedString());
        pluginData.setTreeDataSelectedType(TreeDataSelectedType.SETPARENT);
        pluginData.setOriginalDataRemoveFlag(false);
    }

    /**
     * 获取选中成员的id
     *
     * @param showMsg 是否提示错误信息
     * @return 成员id数组
     */
    private Object[] getSelectedIds(boolean showMsg) {
        // Returns null rather than an empty array when nothing is selected, and the callers test
        // for null.
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() <= 0) {
            if (showMsg) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MemberManagerListPlugin_5", "tmc-fpm-formplugin", new Object[0]));
            }
            return null;
        } else {
            return selectedRows.getPrimaryKeyValues();
        }
    }

    /**
     * Opens the batch period form as a modal. Its close callback, batchaddperiod, expects a Pair
     * holding a success flag and a message.
     */
    private void batchAddDim() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fpm_period_batchadd");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("bodysystem", this.dimInfo.getModel().getId());
        showParameter.setCustomParam("dimensionId", this.dimInfo.getDimension().getId());
        showParameter.setStatus(OperationStatus.ADDNEW);
        CloseCallBack closeCallBack = new CloseCallBack(this, "batchaddperiod");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 新增维度成员
     */
    private void addNewMember(String key) {
        BaseShowParameter showParameter = new BaseShowParameter();
        // A member chosen by setMemberId becomes the parent: its id is passed along with its level
        // plus one, so a level 2 parent gives level 3.
        if (this.dimInfo.getMember() != null) {
            showParameter.setCustomParam("id", this.dimInfo.getMember().getId());
            showParameter.setCustomParam("level", String.valueOf(this.dimInfo.getMember().getLevel() + 1));
        }
        showParameter.setCustomParam("dimensionName", this.dimInfo.getDimension().getName());
        showParameter.setCustomParam("memberKey", this.dimInfo.getDimension().getMembermodel());
        showParameter.setCustomParam("bodysystem", this.dimInfo.getModel().getId());
        DimsionEnums dimsionByNumber = DimsionEnums.getDimsionByNumber(this.dimInfo.getDimension().getNumber());
        showParameter.setCustomParam("dimensionNumber", dimsionByNumber.getNumber());
        // Flags are passed as the strings "1" and "0", and addcontinue always starts at "0".
        showParameter.setCustomParam("isSysDim", this.dimInfo.getDimension().isSysDimension() ? "1" : "0");
        showParameter.setCustomParam("dimensionId", this.dimInfo.getDimension().getId());
        showParameter.setCustomParam("addcontinue", "0");
        showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionManagerList_3", "tmc-fpm-formplugin", new Object[0]), this.dimInfo.getDimension().getName()));
        // 科目成员进入独立的页面
        if (DimsionEnums.SUBJECT.getNumber().equals(this.dimInfo.getDimension().getNumber())){
            showParameter.setFormId(DimsionEnums.SUBJECT.getMetadata());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.getOpenStyle().setTargetKey("_submaintab_");
            ITreeModel tm = this.getTreeModel();
            Object node = tm.getCurrentNodeId();
            DynamicObject treeNode = null;
            // The member id is the text after the last "#" of the current tree node id.
            String nodeid = (node.toString()).substring(node.toString().lastIndexOf("#") + 1);
            // On the root node, no parent checks run and the cache entry is not written.
            if (!tm.getRoot().getId().equals(node)) {
                QFilter tQFilter = (new QFilter("bodysystem", "=", Long.valueOf(this.dimInfo.getModel().getId()))).and(new QFilter("dimtype", "=", this.dimInfo.getDimension().getNumber())).and(new QFilter("id", "=", Long.valueOf(nodeid)));
                treeNode = QueryServiceHelper.queryOne("fpm_member", "id,number,ways,name,enable",
                        new QFilter[]{tQFilter});
                if (treeNode != null) {
                    String ways = treeNode.getString("ways");
                    // A parent whose ways value is detailed reporting is a leaf subject, so no
                    // child can be added under it.
                    if (WaysEnum.DETAILED_REPORT.getValue().equals(ways)) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("%1$s科目无法新增下级科目。%2$s科目填报方式为“明细填报”，默认已是叶子节点科目。","SubjectMemberTreePlugin_02",
                                        "tmc-fpm-formplugin", new Object[0]), treeNode.getString("name"), treeNode.getString("name")));
                        return;
                    }

                    // A disabled parent subject, with enable "0", is refused as well.
                    if ("0".equals(treeNode.getString("enable"))) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s科目当前为禁用状态，暂不可新增下级科目。","SubjectMemberTreePlugin_03",
                                        "tmc-fpm-formplugin", new Object[0]), treeNode.getString("name")));
                        return;
                    }
                }

                // Puts the parent subject's id, or null when the query found nothing, into this
                // view's page cache under cache_subjectmember_id.
                this.getView().getPageCache().put("cache_subjectmember_id", treeNode == null ? null : treeNode.getString("id"));
            }

        }else {
            showParameter.setFormId("fpm_member_default");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
        }

        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCloseCallBack(new CloseCallBack(this, "refreshMemberCloseBack"));
        this.getView().showForm(showParameter);
    }

    /**
     * 新选择返回的成员
     */
    private void refreshMemberNew(ClosedCallBackEvent evt) {
        // A form closed without data needs no action.
        Object tReturnData = evt.getReturnData();
        if (Objects.isNull(tReturnData)) {
            return;
        }
        // Return data that is not a selection result only triggers a list refresh and the
        // summary-config prompt.
        if (!(tReturnData instanceof TreeDataSelectedReturnData)) {
            this.refreshMember();
            syncSummaryConfigIfNeed();
            return;
        }
        TreeDataSelectedReturnData returnData = (TreeDataSelectedReturnData) tReturnData;
        this.dimInfo = this.getDimManagerInfo();
        String memberkey = this.dimInfo.getDimension().getNumber();
        DimsionEnums dimEnums = DimsionEnums.getDimsionByNumber(memberkey);
        String metadata = dimEnums.getMetadata();
        OperationResult execOperate = null;
        // Organization members are not saved here. They are handed to a background import job, and
        // that job's close callback refreshes the list.
        if (DimsionEnums.ORG == dimEnums) {
            // 组织
            this.memberAsyncImport(returnData);
            return;
        } else {
            // Only new right-side nodes are turned into unsaved member objects, and when there are
            // none the method stops before any prompt.
            List<DynamicObject> needSaveDynamicObjectLists = nodeToDynamicObjectList(returnData);

            if(CollectionUtils.isEmpty(needSaveDynamicObjectLists)) {return;}
            // Company and subject members first run their own save operation. The generic save
            // then runs only when that succeeded or when no specific save applies, so execOperate
            // holds the result of the last operation run.
            if (DimsionEnums.COMPANY.getNumber().equals(memberkey)) {
                execOperate =
                OperationServiceHelper.executeOperate("savecompany", metadata,
                        needSaveDynamicObjectLists.toArray(new DynamicObject[0]), OperateOption.create());
            } else if (DimsionEnums.SUBJECT.getNumber().equals(memberkey)) {
                execOperate =
                OperationServiceHelper.executeOperate("savesubject", metadata,
                        needSaveDynamicObjectLists.toArray(new DynamicObject[0]), OperateOption.create());
            }
            if(execOperate == null || execOperate.isSuccess()){
                execOperate = OperationServiceHelper.executeOperate("save", metadata,
                        needSaveDynamicObjectLists.toArray(new DynamicObject[0]), OperateOption.create());
            }

            if (!execOperate.isSuccess()) {
                ValidateResultCollection tValidateResult = execOperate.getValidateResult();
                List<String> errorMsgs = new ArrayList<>();
                tValidateResult.getValidateErrors().forEach((validateResult) -> {
                    validateResult.getAllErrorInfo().forEach((errorInfo) -> {
                        // A message shaped "prefix: text" is reformatted as 【prefix】text. For
                        // example, "A01: duplicate" becomes 【A01】duplicate. Anything after a
                        // second colon is dropped.
                        String[] errMsg = errorInfo.getMessage().split(":");
                        if (errMsg.length > 1) {
                            errorMsgs.add(String.format(ResManager.loadKDString("【%1$s】%2$s", "DimensionManagerList_28", "tmc-fpm-formplugin", new Object[0]), errMsg[0], errMsg[1].trim()));
                        } else {
                            errorMsgs.add(errorInfo.getMessage());
                        }
                    });
                });

                if (errorMsgs.size() > 0) {
                    // All collected messages are shown in one box, joined by newlines.
                    this.getView().showMessage(errorMsgs.stream().reduce((a, b) -> a + "\n" + b).orElse(""));
                }
            } else {
                // Each saved member is submitted on its own through submitop.
                for(Object pkId : execOperate.getSuccessPkIds()){
                    OperationServiceHelper.executeOperate("submitop", metadata,
                            new Object[]{pkId}, OperateOption.create());
                }
                // When the global flag startmutilsync is on, the dimension is also synced through
                // syncdim_mdd.
                if (FpmGlobalConfigHelper.getBooleanConfigByKey("startmutilsync")) {
                    OperationServiceHelper.executeOperate("syncdim_mdd", "fpm_dimension",
                            new Object[]{Long.valueOf(this.dimInfo.getDimension().getId())}, OperateOption.create());
                }
                this.refreshMember();
            }
            // The summary-config prompt runs after both a failed and a successful save.
            syncSummaryConfigIfNeed();
        }
    }

    /**
     * Converts the new nodes of a selector result into unsaved member objects with preassigned
     * ids, linked to each other as parents where both are new, and sorted by level.
     */
    private List<DynamicObject> nodeToDynamicObjectList(TreeDataSelectedReturnData returnData) {
        List<DynamicObject> newMemberList = new ArrayList<>(0);
        // Nodes not flagged as new already exist as members and are skipped.
        List<TreeDataSelectedNode> tRightNodeList = returnData.getRightNodeList().stream().filter(TreeDataSelectedNode::isNew).collect(Collectors.toList());
        if (tRightNodeList.size() < 1) { return newMemberList; }
        this.dimInfo = this.getDimManagerInfo();
        String modelId = this.dimInfo.getModel().getId();
        String memberkey = this.dimInfo.getDimension().getNumber();

        DimsionEnums dimEnums = DimsionEnums.getDimsionByNumber(memberkey);
        String metadata = dimEnums.getMetadata();

        // The full system record becomes the bodysystem reference of every new member.
        DynamicObject bodysystem = BusinessDataServiceHelper.loadSingle(Long.valueOf(modelId), "fpm_bodysysmanage");
        Map<String, DynamicObject> bosOrgMap = Collections.emptyMap();
        Map<String, DynamicObject> tFundFlowMap = Collections.emptyMap();
        // 使用编报主体的组织字段作为默认值
        DynamicObject bodySysManager = null;
        // The subject dimension also loads the system's org and a map from fund-flow item id to
        // that item's direction. Org and company dimensions load their bos_org records keyed by id
        // text instead. Other dimensions load nothing extra.
        if (!DimsionEnums.ORG.getNumber().equals(memberkey)
                && !DimsionEnums.COMPANY.getNumber().equals(memberkey)) {
            if(DimsionEnums.SUBJECT.getNumber().equals(memberkey)) {
                bodySysManager = QueryServiceHelper.queryOne("fpm_bodysysmanage",
                        String.join(",", "id", "number", "org"),
                        new QFilter[]{new QFilter("id", "=", Long.valueOf(modelId))});
                // 科目维度的数据补上平台科目的正负号的继承
                DynamicObjectCollection queryResult =
                        QueryServiceHelper.query("cas_fundflowitem", "id,direction",
                                new QFilter[]{new QFilter("id", "in",
                                        tRightNodeList.stream().map((item) -> Long.valueOf(item.getId())).collect(Collectors.toList()))});
                // When two rows share an id, the later row is kept.
                tFundFlowMap =
                        queryResult.stream().collect(Collectors.toMap((item) -> {
                            return item.getString("id");
                        }, Function.identity(), (key1, key2) -> {
                            return key2;
                        }));
            }
        } else {
            DynamicObject[] bosOrgs = BusinessDataServiceHelper.load(tRightNodeList.stream().map(node -> Long.valueOf(node.getId())).toArray(), EntityMetadataCache.getDataEntityType("bos_org"));
            bosOrgMap = Arrays.stream(bosOrgs).collect(Collectors.toMap((item) -> item.getPkValue().toString(), Function.identity(), (key1, key2) -> key2));
        }
        String userId = RequestContext.get().getUserId();
        Date curTime = new Date();
        // Reserves one id per node from the member entity's table alias. This lets parents be
        // linked to their new ids before anything is saved.
        long[] newIDArr = DB.genLongIds(EntityMetadataCache.getDataEntityType(metadata).getAlias(), tRightNodeList.size());
        Deque<Long> newIdQueue = Arrays.stream(newIDArr).boxed().collect(Collectors.toCollection(LinkedList::new));
        Map<Long, Long> realIdMap = new HashMap<>(newIdQueue.size());
        for(TreeDataSelectedNode tRightNode : tRightNodeList) {
            DynamicObject treeMem = BusinessDataServiceHelper.newDynamicObject(metadata);
            // The queue holds exactly one id per node, so each poll returns the next reserved id
            // in order.
            Long realId = newIdQueue.poll();
            treeMem.set("id", realId);
            // Maps each source node id to its new member id, for relinking parents in the second
            // pass.
            realIdMap.put(Long.valueOf(tRightNode.getId()), realId);
            treeMem.set("number", tRightNode.getNumber());
            treeMem.set("name", tRightNode.getName());
            treeMem.set("fullname", tRightNode.getName());
            treeMem.set("status", BillStatusEnum.AUDIT.getValue());
            treeMem.set("creator", userId);
            treeMem.set("enable", "1");
            treeMem.set("modifier", userId);
            // masterid and sourceid both keep the id of the source record the member was created
            // from.
            treeMem.set("masterid", Long.valueOf(tRightNode.getId()));
            treeMem.set("createtime", curTime);
            treeMem.set("modifytime", curTime);
            treeMem.set("bodysystem", bodysystem);
            treeMem.set("dimtype", dimEnums.getNumber());
            treeMem.set("serial", System.nanoTime());
            // Dimensions other than org and subject, company included, are flat: each member gets
            // level 1, leaf true and the plus sum type.
            if (!DimsionEnums.ORG.getNumber().equals(memberkey)
                    && !DimsionEnums.SUBJECT.getNumber().equals(memberkey)) {
                treeMem.set("level", 1);
                treeMem.set("isleaf", true);
                treeMem.set("sumtype", MemberSumEnum.PLUS.getCode());
            } else {
                // Org and subject keep the selector's level, leaf flag and parent. parent points
                // at the source parent id for now and may be replaced in the second pass.
                treeMem.set("level", tRightNode.getLevel());
                treeMem.set("isleaf", tRightNode.isLeaf());
                if (tRightNode.getParentId() != null && tRightNode.getParentId().length() > 0) {
                    DynamicObject parent = BusinessDataServiceHelper.newDynamicObject(metadata);
                    parent.set("id", Long.valueOf(tRightNode.getParentId()));
                    treeMem.set("parent", parent);
                    treeMem.set("sourceparentid", Long.valueOf(tRightNode.getParentId()));
                }

                if (DimsionEnums.ORG.getNumber().equals(memberkey)) {
                    treeMem.set("caporg", bosOrgMap.get(tRightNode.getId()));
                }

            }

            treeMem.set("sourceid", Long.valueOf(tRightNode.getId()));
            treeMem.set("dimension", Long.valueOf(this.dimInfo.getDimension().getId()));
            if (DimsionEnums.COMPANY.getNumber().equals(memberkey)) {
                treeMem.set("relcaporg", bosOrgMap.get(tRightNode.getId()));
            } else if(DimsionEnums.SUBJECT.getNumber().equals(memberkey)) {
                treeMem.set("bodysysmanage", bodysystem);
                if (Objects.nonNull(bodySysManager)){
                    treeMem.set("org", bodySysManager.get("org"));
                }
                DynamicObject fundflowitem = tFundFlowMap.get(tRightNode.getId());
                if (fundflowitem != null) {
                    treeMem.set("flow", fundflowitem.getString("direction"));
                }
                // Leaf subjects are entered manually, while subjects with children become summary
                // items.
                if (tRightNode.isLeaf()) {
                    treeMem.set("ways", WaysEnum.MANUAL_INPUT.getValue());
                } else {
                    treeMem.set("ways", WaysEnum.SUMMARY_ITEM.getValue());
                }
            }
            newMemberList.add(treeMem);
        }
        // 处理树，设置父节点和排序
        List<DynamicObject> updateMemberList = new ArrayList<>(newMemberList.size());
        // Second pass: when a member's parent.id is the source id of another node in this batch,
        // it is swapped for that node's new id. A parent outside the batch keeps the source id.
        // For example, nodes 7 (parent 3) and 8 (parent 7) with new ids 101 and 102: member 102
        // gets parent 101, and member 101 keeps parent 3.
        for (DynamicObject newMember : newMemberList) {
            Long realId = realIdMap.get(newMember.getLong("parent.id"));
            if (realId != null) {
                DynamicObject parent = BusinessDataServiceHelper.newDynamicObject(metadata);
                parent.set("id", realId);
                newMember.set("parent", parent);
            }
            updateMemberList.add(newMember);
        }

        // Sorted by ascending level, so a parent at a lower level comes before its children. The
        // stream sort is stable, so selector order is kept within a level.
        updateMemberList = updateMemberList.stream().sorted(Comparator.comparingInt(v -> v.getInt("level")))
                .collect(Collectors.toList());
        return updateMemberList;
    }

    /**
     * 刷新成员
     */
    private void refreshMember() {
        // Button visibility is recomputed before the tree is reloaded.
        this.setBtnVissible();
        this.forceRefreshTree();
    }

    /**
     * 强制刷新左侧树，重新获取右侧列表的右侧树的过滤条件
     */
    private void forceRefreshTree() {
        // Nothing to refresh when the view has no tree list.
        if (EmptyUtil.isEmpty(getTreeListView())) {
            return;
        }
        TreeNode tRefreshTreeNode = this.getTreeModel().getRoot();
        TreeView treeview = (TreeView)this.getControl("treeview");
        // When the focus id contains "/", the root's children are reloaded first. The refresh
        // target then becomes the node whose id is the first two "/" parts of the focus id, for
        // example "a/b" for "a/b/c".
        if (treeview.getTreeState().getFocusNodeId() != null) {
            String tFocusDimNode =
                    treeview.getTreeState().getFocusNodeId();
            String[] tFocusDimNodes = tFocusDimNode.split("/");
            if (tFocusDimNodes.length > 1) {
                tRefreshTreeNode.setChildren(null);
                this.getTreeListView().getTreeView().queryTreeNodeChildren(tRefreshTreeNode.getParentid(), tRefreshTreeNode.getId());
                tRefreshTreeNode = tRefreshTreeNode.getTreeNode(tFocusDimNodes[0] + "/" + tFocusDimNodes[1], 99);
            }
        }

        // Clearing the target's children and simulating a click on it reloads its children and the
        // list on the right.
        tRefreshTreeNode.setChildren(null);
        this.getTreeListView().getTreeView().treeNodeClick(tRefreshTreeNode.getParentid(), tRefreshTreeNode.getId());
        // 设置缓存，避免左侧树结构不变前提下的树的重加载
        this.getPageCache().put(CACHE_FORCE_REFRESH_TREE_FLAG, Boolean.TRUE.toString());
    }

    /**
     * 刷新树
     */
    private void refreshTree() {
        // Nothing to refresh when the view has no tree list.
        if (EmptyUtil.isEmpty(getTreeListView())) {
            return;
        }
        // Reloads the root's children, then simulates a click on the first dimension, or on the
        // root itself when the system has no dimensions.
        TreeNode tRefreshTreeNode = this.getTreeModel().getRoot();
        tRefreshTreeNode.setChildren(null);
        this.getTreeListView().getTreeView().queryTreeNodeChildren(tRefreshTreeNode.getParentid(), tRefreshTreeNode.getId());
        List<TreeNode> rootChildren = tRefreshTreeNode.getChildren();
        if (rootChildren != null && rootChildren.size() > 0) {
            tRefreshTreeNode = rootChildren.get(0);
        }

        this.getTreeListView().getTreeView().treeNodeClick(tRefreshTreeNode.getParentid(), tRefreshTreeNode.getId());
    }

    /**
     * Routes the close callbacks of every form and job this plugin opens.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case "addDimCloseBack":
                this.refreshTree();
                break;
            case "refreshMemberCloseBack":
            // Both action ids are handled by refreshMemberNew.
            case "refreshMemberCloseBackSysImport":
                refreshMemberNew(evt);
                break;
            case "batchaddperiod":
                if (EmptyUtil.isEmpty(evt.getReturnData())) {
                    return;
                }
                // The left value of the Pair is the success flag and the right value is the
                // message to show.
                Pair<Boolean, String> returnData = (Pair<Boolean, String>)evt.getReturnData();
                if (returnData.getLeft()) {
                    this.getView().showSuccessNotification(returnData.getRight());
                } else {
                    this.getView().showTipNotification(returnData.getRight());
                }
                this.refreshMember();
                break;
            // With no break, editdimclose also runs afterMemberAsyncImport. That method returns at
            // once unless the return data is a Map.
            case "editdimclose":
                this.forceRefreshTree();
            case "memberAsyncImportCallBack":
                afterMemberAsyncImport(evt);
                break;
            default:
        }

    }

    /**
     * Reacts to tree node loads by rebuilding dimInfo from the node and making sure the tree model
     * has a system filter.
     */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        // 当前是否是强制刷新，避免了左侧树每次选择都重加载，提升了选择体验
        String forceRefreshTreeFlag = this.getPageCache().get(CACHE_FORCE_REFRESH_TREE_FLAG);
        // The flag is removed as soon as it is read, so only the one refresh that follows
        // forceRefreshTree is skipped.
        if (Boolean.TRUE.toString().equals(forceRefreshTreeFlag)) {
            this.getPageCache().remove(CACHE_FORCE_REFRESH_TREE_FLAG);
            return;
        }
        super.refreshNode(e);
        TreeView treeview = (TreeView)this.getControl("treeview");
        TreeView.TreeState state = treeview.getTreeState();
        Map<String, Object> focusNode = state.getFocusNode();
        // With no focus, only the button visibility is updated.
        if (focusNode == null) {
            this.setBtnVissible();
        } else {
            // 当前节点是否没有子节点
            boolean nodeEmpty = CollectionUtils.isEmpty(e.getChildNodes());
            // 左侧树聚焦节点是否变化
            boolean nodeChange = !e.getNodeId().toString().equals(focusNode.get("id").toString());
            // dimInfo is rebuilt only when the loaded node differs from the focused node or has no
            // children. Otherwise the cached selection stays as it is.
            if (nodeChange || nodeEmpty) {
                this.dimInfo = this.getDimManagerInfo();
                String dimensionId = e.getNodeId().toString();
                // A dimension node id carries the dimension number between "/" and "#", which
                // getDimensionId resolves to the dimension id.
                if (!this.getTreeModel().getRoot().getId().equals(dimensionId)) {
                    this.dimInfo.setDimension(this.getDimensionId(dimensionId.substring(dimensionId.indexOf("/") + 1, dimensionId.indexOf("#"))));
                } else {
                    // On the root, a new info object keeps only the system, which clears both the
                    // dimension and the member.
                    DimManagerInfo tDimManagerInfo = new DimManagerInfo();
                    if (this.dimInfo.getModel() != null) {
                        tDimManagerInfo.setModel(this.dimInfo.getModel().getId());
                    }
                    this.dimInfo = tDimManagerInfo;
                }

                this.cacheDimManagerInfo();
                // When the tree model has no filter yet, one limiting it to this system, and to
                // the dimension if one is set, is added to the list the model returns.
                List<QFilter> treeFilter = this.getTreeListView().getTreeModel().getTreeFilter();
                if (CollectionUtils.isEmpty(treeFilter)) {
                    QFilter tQFilter = new QFilter("bodysystem", "=", Long.valueOf(this.dimInfo.getModel().getId()));
                    DimensionInfo dimension = this.dimInfo.getDimension();
                    if (Objects.nonNull(dimension)) {
                        tQFilter.and(new QFilter("dimension", "=", Long.valueOf(dimension.getId())));
                    }
                    treeFilter.add(tQFilter);
                }
            }
        }
    }

    /**
     * Resolves a dimension number to its id within the current system. Returns "" when no such
     * dimension exists.
     */
    private String getDimensionId(String nodeNumber) {
        this.dimInfo = this.getDimManagerInfo();
        DynamicObject tDimension = this.queryDimension(this.dimInfo.getModel().getId(), nodeNumber);
        String tDimensionId;
        if (tDimension != null) {
            tDimensionId = tDimension.getString("id");
        } else {
            tDimensionId = "";
        }

        return tDimensionId;
    }

    /**
     * Queries at most one dimension row, by system id and dimension number.
     */
    private DynamicObject queryDimension(String bodySystemId, String nodeNumber) {
        List<QFilter> filters = new ArrayList(2);
        filters.add(new QFilter("bodysystem.id", "=", Long.valueOf(bodySystemId)));
        filters.add(new QFilter("number", "=", nodeNumber));
        String field = "id,number,name";
        return QueryServiceHelper.queryOne("fpm_dimension", field, filters.toArray(new QFilter[0]));
    }

    /**
     * Works out the dimension from the tree focus, caches it, and narrows the list columns to the
     * ones the helper lists for that dimension.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        this.dimInfo = this.getDimManagerInfo();
        TreeView treeview = (TreeView)this.getControl("treeview");
        // Without a tree control, the columns are left as the platform built them.
        if (treeview == null) {
            return;
        }
        String dimensionId = "";
        Map<String, Object> focusNode = treeview.getTreeState().getFocusNode();
        // Before the tree has any focus, the first child of the root stands in as the focused
        // node.
        if (focusNode == null) {
            TreeNode tRefreshTreeNode = this.getTreeModel().getRoot();
            List<TreeNode> rootChildren = tRefreshTreeNode.getChildren();
            if (rootChildren != null && rootChildren.size() > 0) {
                tRefreshTreeNode = rootChildren.get(0);
                dimensionId = tRefreshTreeNode.getId();
            }
        } else {
            dimensionId = treeview.getTreeState().getFocusNode().get("id").toString();
        }

        String rootId = this.getTreeModel().getRoot().getId();
        if (!rootId.equals(dimensionId)) {
            // An id without "#" is not read as a dimension node id. The method returns, leaving
            // the columns and buttons untouched.
            if (!dimensionId.contains("#")) {
                return;
            }

            this.dimInfo.setDimension(this.getDimensionId(dimensionId.substring(dimensionId.indexOf("/") + 1, dimensionId.indexOf("#"))));
        } else {
            // On the root, a new info object keeps only the system.
            DimManagerInfo tDimManagerInfo = new DimManagerInfo();
            if (this.dimInfo.getModel() != null) {
                tDimManagerInfo.setModel(this.dimInfo.getModel().getId());
            }

            this.dimInfo = tDimManagerInfo;
        }

        this.cacheDimManagerInfo();
        // 判断只有体系的情况下不需要标注列表
        if (this.dimInfo.getDimension() != null) {
            List<IListColumn> columns = args.getListColumns();
            List<IListColumn> showColumns = new ArrayList(10);
            DimensionInfo dimension = this.dimInfo.getDimension();
            String number = this.dimInfo.getDimension().getNumber();
            // 判断维度成员类别
            String memberFrom = dimension.getMemberFrom();
            // The helper's Pair holds button keys on the left and column keys on the right. A
            // custom dimension whose members come from base info uses a separate pair.
            Pair<String[], String[]> fieldByDimensionNumber = null;
            if (StringUtils.isEmpty(memberFrom)){
                fieldByDimensionNumber = MemberManagerListHelper.getFieldByDimensionNumber(number);
            }else {
                DimMemberFromEnum memberFromEnum = DimMemberFromEnum.valueOf(dimension.getMemberFrom());
                if (DimMemberFromEnum.BASE_INFO == memberFromEnum && DimsionEnums.CUSTOM == DimsionEnums.getDimsionByNumber(number)) {
                    fieldByDimensionNumber = MemberManagerListHelper.getOtherBaseInfoFieldPair();
                }else {
                    fieldByDimensionNumber = MemberManagerListHelper.getFieldByDimensionNumber(number);
                }
            }
            // 根据维度展示不同的列表列
            List<String> properties = Arrays.asList(fieldByDimensionNumber.getRight());
            // Keeps only the columns named in the helper's list, plus the sortcode column, which
            // is added for every dimension.
            columns.forEach((item) -> {
                if (properties.contains(item.getListFieldKey())) {
                    showColumns.add(item);
                }
                    // sortcode列始终展示
                    if("sortcode".equals(item.getListFieldKey())){
                        showColumns.add(item);
                    }

            });
            args.setListColumns(showColumns);
        }

        // Buttons are updated on every path that gets this far, including the root, where no
        // dimension is set.
        this.setBtnVissible();
    }

    /**
     * Stores dimInfo in the page cache as Base64 of its serialized form. Later events read it back
     * through getDimManagerInfo.
     */
    private void cacheDimManagerInfo() {
        this.getPageCache().put("dimInfo", SerializationUtils.serializeToBase64(this.dimInfo));
    }

    /**
     * Returns the field when it is set. Otherwise it returns a copy read back from the page cache,
     * or a new object, and in both of those cases the model is set from the cached "bodysystem" id
     * when present. The result is not stored in the field, so callers assign it themselves.
     */
    private DimManagerInfo getDimManagerInfo() {
        if (this.dimInfo != null) {
            return this.dimInfo;
        } else {
            String dimInfoJson = this.getPageCache().get("dimInfo");
            DimManagerInfo tDimManagerInfo;
            if (dimInfoJson != null) {
                tDimManagerInfo = (DimManagerInfo) SerializationUtils.deSerializeFromBase64(dimInfoJson);
            } else {
                tDimManagerInfo = new DimManagerInfo();
            }

            String modelId = this.getPageCache().get("bodysystem");
            if (StringUtils.isNotBlank(modelId)) {
                tDimManagerInfo.setModel(modelId);
            }

            return tDimManagerInfo;
        }
    }

    /**
     * Returns the first selected row's id both as text and as a one-element array. With no
     * selection it returns "0" and an empty array. Only the first selected row counts.
     */
    private Pair<String, Long[]> getSelectMemberId(boolean isContainSon) {
        List<Long> selectMems = new ArrayList(0);
        BillList tBillList = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection tSelectedRows = tBillList.getSelectedRows();
        String selectParentId = "0";
        if (tSelectedRows != null && tSelectedRows.size() > 0) {
            selectParentId = tSelectedRows.get(0).getPrimaryKeyValue().toString();
            long selectMemId = Long.parseLong(selectParentId);
            selectMems.add(selectMemId);
            return Pair.of(selectParentId, selectMems.toArray(new Long[0]));
        } else {
            return Pair.of(selectParentId, selectMems.toArray(new Long[0]));
        }
    }

    /**
     * 设置当前选择的用来当作新增成员的上级成员
     */
    private void setMemberId() {
        // When the first selected id is "0", the member is not changed and the previously chosen
        // member stays in place.
        this.dimInfo = this.getDimManagerInfo();
        Pair<String, Long[]> selectMemberId = this.getSelectMemberId(false);
        Long[] selectMemberIdArr = selectMemberId.getRight();
        if (selectMemberIdArr.length > 0) {
            String parentId = selectMemberId.getLeft();
            if (!"0".equals(parentId)) {
                this.dimInfo.setMember(String.valueOf(selectMemberIdArr[0]));
            }
        } else {
            // With no selection, the member is cleared, so addNewMember sends no parent id or
            // level.
            this.dimInfo.setMember(null);
        }

    }

    /**
     * Hides every button first, then shows only the ones the helper lists for the current
     * dimension.
     */
    private void setBtnVissible() {
        IFormView iFormView = this.getView();
        // The subject-member list hides its SUBJECTKEYS, and every other list hides ALLBTNKEYS,
        // each along with the separators named "sep_" plus the button key.
        if(iFormView instanceof ListView && !Objects.equals(((ListView)iFormView).getBillFormId(), "fpm_membersubject")){
            // 控制所有按钮不可见
            this.getView().setVisible(Boolean.FALSE, MemberManagerListProp.ALLBTNKEYS);
            this.getView().setVisible(Boolean.FALSE, Arrays.stream(MemberManagerListProp.ALLBTNKEYS).map((v) -> {
                return "sep_" + v;
            }).toArray(String[]::new));
        }else {
            // 控制科目所有按钮不可见
            this.getView().setVisible(Boolean.FALSE, MemberManagerListProp.SUBJECTKEYS);
            this.getView().setVisible(Boolean.FALSE, Arrays.stream(MemberManagerListProp.SUBJECTKEYS).map((v) -> {
                return "sep_" + v;
            }).toArray(String[]::new));
        }


        // With no dimension set, for example on the root, the buttons stay hidden.
        if (Objects.nonNull(dimInfo) && Objects.nonNull(dimInfo.getDimension())) {
            DimensionInfo dimension = dimInfo.getDimension();
            DimsionEnums.getDimsionByNumber(dimension.getNumber());
            String number = this.dimInfo.getDimension().getNumber();
            // 判断维度成员类别
            String memberFrom = dimension.getMemberFrom();
            String[] showButtons;
            if (StringUtils.isEmpty(memberFrom)){
                showButtons = MemberManagerListHelper.getFieldByDimensionNumber(dimension.getNumber()).getLeft();
            }else {
                DimMemberFromEnum memberFromEnum = DimMemberFromEnum.valueOf(dimension.getMemberFrom());
                if (DimMemberFromEnum.BASE_INFO == memberFromEnum && DimsionEnums.CUSTOM == DimsionEnums.getDimsionByNumber(number)) {
                    showButtons = MemberManagerListHelper.getOtherBaseInfoFieldPair().getLeft();
                }else {
                    showButtons = MemberManagerListHelper.getFieldByDimensionNumber(dimension.getNumber()).getLeft();
                }
            }
            this.getView().setVisible(Boolean.TRUE, showButtons);
            // The separator of the first shown button stays hidden. For buttons a, b and c, only
            // sep_b and sep_c are shown.
            List<String> showSeq = Arrays.stream(showButtons).map((v) -> "sep_" + v).collect(Collectors.toList());
            showSeq.remove(0);
            this.getView().setVisible(Boolean.TRUE, showSeq.toArray(new String[0]));
        }

    }

    /**
     * Prepares the form a list row opens. The caption names the member's dimension, subject
     * members open in the subject form, and closing routes back through refreshMemberCloseBack.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        DynamicObject tFpmMember = TmcDataServiceHelper.loadSingle(e.getParameter().getPkId(), EntityMetadataCache.getDataEntityType("fpm_member"));
        DimsionEnums dimtype = DimsionEnums.getDimsionByNumber(tFpmMember.getString("dimtype"));
        e.getParameter().setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionManagerList_3", "tmc-fpm-formplugin", new Object[0]), dimtype.getName()));
        if (DimsionEnums.SUBJECT.getNumber().equals(dimtype.getNumber())){
            e.getParameter().setFormId(dimtype.getMetadata());
        }
        e.getParameter().setCloseCallBack(new CloseCallBack(this, "refreshMemberCloseBack"));
    }

    /**
     * 获取选中维度的实体标识
     */
    private String getSelectDimName() {
        String dimensionNumber = this.dimInfo.getDimension().getNumber();
        DimsionEnums dimEnums = DimsionEnums.getDimsionByNumber(dimensionNumber);
        return dimEnums.getMetadata();
    }

    /**
     * 用户确认是否需要同步汇总参数
     */
    private void syncSummaryConfigIfNeed() {
        // Each missing piece, whether info, model, model id or dimension, ends the method quietly.
        this.dimInfo = this.getDimManagerInfo();
        if (EmptyUtil.isEmpty(dimInfo)) { return; }
        ModelInfo model = this.dimInfo.getModel();
        if (EmptyUtil.isEmpty(model)) { return; }
        String modelId = model.getId();
        if (EmptyUtil.isEmpty(modelId)) { return; }
        DimensionInfo dimension = this.dimInfo.getDimension();
        if (EmptyUtil.isEmpty(dimension)) { return; }
        // 当前选中的不是组织维度
        if (!Objects.equals(dimension.getNumber(), DimsionEnums.ORG.getNumber())){ return; }
        Long systemId = Long.valueOf(modelId);
        // 任意一条汇总参数是可用的即可
        DynamicObject sumConfig =
                FpmDataServiceHelper.loadSingle("fpm_summaryconfig", new QFilter[]{new QFilter("bodysys", "=", systemId).and(new QFilter("enable", "=", "1"))});
        if (EmptyUtil.isNoEmpty(sumConfig)) {
            String message =
                    String.format(ResManager.loadKDString("当前体系下存在可用状态的汇总参数记录【%1$s】，请确认本次新增编报主体新成员后，是否需要联动更新汇总参数中编报主体树信息？",
                            "MemberManagerListPlugin_6", "tmc-fpm-formplugin", new Object[0]), sumConfig.getString("name"));
            // The confirm box carries callback id syncsumconfig, which is the id confirmCallBack
            // checks before running the sync.
            this.getView().showConfirm(message, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener("syncsumconfig"));
        }
    }

    /**
     * 异步导入成员
     */
    private void memberAsyncImport(TreeDataSelectedReturnData treeDataSelectedReturnData) {
        // Builds the import job for the selected nodes and hands it to the job form, which runs it
        // and reports back through memberAsyncImportCallBack.
        this.dimInfo = this.getDimManagerInfo();
        String memberKey = this.dimInfo.getDimension().getNumber();
        String modelId = this.dimInfo.getModel().getId();
        DimsionEnums dimEnums = DimsionEnums.getDimsionByNumber(memberKey);

        JobFormInfo asyncImportJob = getMemberAsyncImportJob(treeDataSelectedReturnData, Long.valueOf(dimInfo.getDimension().getId()), dimEnums, Long.valueOf(modelId));

        JobForm.dispatch(asyncImportJob, this.getView());
    }

    /**
     * 构建异步导入任务
     *
     * @param treeDataSelectedReturnData 选择结果
     * @param dimId             维度id
     * @param dimsionEnums             维度
     * @param systemId          体系id
     * @return JobFormInfo
     */
    private JobFormInfo getMemberAsyncImportJob(
            TreeDataSelectedReturnData treeDataSelectedReturnData, Long dimId, DimsionEnums dimsionEnums, Long systemId) {
        // A realtime job that runs DimMemberImportTask under the current user, org and language,
        // and that cannot be stopped.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(this.getView().getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setTaskClassname(DimMemberImportTask.class.getName());
        jobInfo.setName(ResManager.loadKDString("系统导入调度任务", "MemberManagerListPlugin_7",
                "tmc-fpm-formplugin", new Object[0]));
        jobInfo.setCanStop(false);
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setCaption(ResManager.loadKDString("执行系统导入调度任务", "MemberManagerListPlugin_8",
                "tmc-fpm-formplugin", new Object[0]));
        // Each job gets a fresh id from GlobalIdUtil.
        jobInfo.setId(GlobalIdUtil.genStringId());
        // The six parameters fit a capacity of 8 with load factor 1.0, so the map never resizes.
        Map<String, Object> params = new HashMap<>(8, 1.0f);
        params.put("dimId", dimId);
        params.put("dimNumber", dimsionEnums.getNumber());
        // The whole selection is passed to the task as JSON, along with the page and app ids of
        // this view.
        params.put("treeDataSelectedReturnDataJson", JSON.toJSONString(treeDataSelectedReturnData));
        params.put("systemId", systemId);
        params.put("pageId", this.getView().getPageId());
        params.put("appId", this.getView().getFormShowParameter().getServiceAppId());

        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo();
        jobFormInfo.setJobInfo(jobInfo);
        // The job form may be sent to the background. Clicks on it are handled by
        // ReportImportDataClickTask, and closing it returns memberAsyncImportCallBack.
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(false);
        jobFormInfo.setClickClassName(ReportImportDataClickTask.class.getName());
        CloseCallBack closeCallBack = new CloseCallBack(this, "memberAsyncImportCallBack");
        jobFormInfo.setCloseCallBack(closeCallBack);
        return jobFormInfo;
    }

    /**
     * Reads the job form's return Map: a taskinfo JSON string whose data is itself JSON holding
     * success and errorMessages.
     */
    private void afterMemberAsyncImport(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        if (!(returnData instanceof Map) && !(returnData instanceof Map)) {
            return;
        }
        Map<String, Object> result = (Map<String, Object>)returnData;
        Object taskInfoObj = result.get("taskinfo");
        if (EmptyUtil.isEmpty(taskInfoObj)) { return; }
        String taskInfoStr = (String)taskInfoObj;
        if (EmptyUtil.isEmpty(taskInfoStr)) { return; }
        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
        // A task that has not finished yet is ignored.
        if (!taskInfo.isTaskEnd()) { return; }
        String data = taskInfo.getData();
        Map<String, Object> mapData = (Map<String, Object>)SerializationUtils.fromJsonString(data, Map.class);
        boolean success = (Boolean)mapData.get("success");
        // On failure, the task's messages are shown joined by newlines. On success, the list is
        // refreshed and the summary-config prompt may appear.
        if (!success) {
            List<String> errorMessages = (List<String>)mapData.get("errorMessages");
            if (CollectionUtils.isNotEmpty(errorMessages)) {
                this.getView().showMessage(errorMessages.stream().reduce((a, b) -> a + "\n" + b).orElse(""));
            }
        }else {
            this.refreshMember();
            this.syncSummaryConfigIfNeed();
        }
    }

    /**
     * 设置维度
     */
    private void setDimension() {
        // 如果维度为空，则设置维度信息
        if (Objects.isNull(this.dimInfo.getDimension())) {
            // The focused node is read without a null check, so callers need a focused tree node
            // before calling this.
            TreeNode root = getTreeModel().getRoot();
            TreeView treeview = (TreeView) this.getControl("treeview");
            String dimensionId = treeview.getTreeState().getFocusNode().get("id").toString();
            IFormView iFormView = this.getView();
            // On the subject-member list with the root focused, the dimension is set to the
            // subject dimension.
            if(iFormView instanceof ListView && Objects.equals(((ListView)iFormView).getBillFormId(), "fpm_membersubject") && StringUtils.equals(root.getId(), dimensionId)){
                // 编报主体，聚焦是根节点直接设置成科目
                this.dimInfo.setDimension(getDimensionId(DimsionEnums.SUBJECT.getNumber()));
            }else if(dimensionId.contains("/") && dimensionId.contains("#")){
                this.dimInfo.setDimension(getDimensionId(dimensionId.substring((dimensionId.indexOf("/") + 1), dimensionId.indexOf("#"))));
            }
        }
    }

}
