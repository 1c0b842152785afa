/*
 * Drives the edit form for one subject dimension member. Clicking the formula field opens the
 * fpm_subjectformula modal with the chosen body system and the current expression, and closing it
 * writes the result back into the formula fields. The parent subject is carried from a save to the
 * next new through this view's page cache. A new record takes its body system and a preselected
 * parent from the parent view's page cache. The link-subject picker only lists balance-flow,
 * begin-period subject members of the same body system, and edit mode hides generation way "3" for
 * non-leaf members.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.common.enums.BeginOrEndMarkEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.FlowEnum;
import kd.tmc.fpm.common.enums.WaysEnum;

/**
 * @Description 科目维度编辑
 **/
public class SubjectMemberEditPlugin extends AbstractFormPlugin {
    /**
     * Key of the clickable formula field. The same field stores the readable description returned
     * by the formula form.
     */
    private static final String KEY_FORMULA = "formula";

    /**
     * Action id that ties the formula modal's close back to closedCallBack.
     */
    private static final String CLOSE_CALLBACK_FORMULAEDIT = "close_formulaedit";

    /**
     * Page cache key for the parent id, written on save and consumed by the next new.
     */
    private static final String CACHE_SUBJECTMEMBER_UPID = "cache_subjectmember_upid";

    /**
     * Read from the parent view's page cache, not from this view's.
     */
    private static final String CACHE_SUBJECTMEMBER_BODYSYSMANAGER = "cache_subjectmember_bodysysmanager";

    /**
     * Also read from the parent view's page cache. It holds the id of the subject to preselect as
     * parent.
     */
    private static final String CACHE_SUBJECTMEMBER_ID = "cache_subjectmember_id";

    /**
     * Despite the cache-style name, this is the model field key "bodysystem", set to the body
     * system id.
     */
    private static final String CACHE_SUBJECTMEMBER_BODYSYSMANAGER_BODYSYSTEM = "bodysystem";

    @Override
    public void initialize() {
        super.initialize();
        // 注册公式点击监听
        this.addClickListeners(KEY_FORMULA);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Attaching the F7 filter here means the link-subject listener is in place before the user
        // can open the picker.
        initF7();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 查看公式，弹出录入窗
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (KEY_FORMULA.equals(key)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("fpm_subjectformula");
            // 这里变量为了在匿名方法中使用
            DynamicObject bodySysManage = (DynamicObject) getModel().getValue("bodysysmanage");
            // The formula form needs a model id, so without a body system the modal is not opened
            // at all.
            if (null == bodySysManage) {
                getView().showErrorNotification(ResManager.loadKDString("请选择对应的体系。", "SubjectMemberEditPlugin_01", "tmc-fpm-formplugin", new Object[0]));
                return;
            }
            Object modelId = bodySysManage.getPkValue();
            Object express = getModel().getValue("formulavalue_tag");
            Object expressDesc = getModel().getValue(KEY_FORMULA);
            Object subjectId = getModel().getValue("id");
            // Hands the formula form the body system id, the subject id, the stored expression and
            // its description.
            parameter.setCustomParams(new HashMap<String, Object>() {
                {
                    put("model", modelId);
                    put("id", subjectId);
                    put("express", express);
                    put("expressDesc", expressDesc);
                }
            });
            parameter.setCloseCallBack(new CloseCallBack(this, CLOSE_CALLBACK_FORMULAEDIT));
            getView().showForm(parameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent ccevt) {
        super.closedCallBack(ccevt);
        String actionId = ccevt.getActionId();
        if (CLOSE_CALLBACK_FORMULAEDIT.equals(actionId)) {
            Map<String, String> returnData = (Map<String, String>) ccevt.getReturnData();
            // A null return means the modal closed without handing back data, so the fields are
            // left unchanged.
            if (null == returnData) {
                return;
            }
            String descript = returnData.get("expressiondesc");
            // Descriptions longer than 1000 characters are cut. A 1200-character text keeps its
            // first 997 characters, while one of exactly 1000 is kept whole.
            getModel().setValue(KEY_FORMULA, (descript.length() > 1000) ? descript.substring(0, 997) : descript);
            getModel().setValue("formulavalue", returnData.get("expression"));
            // The expression is also written to formulavalue_tag because click reads that field
            // back as "express" when the editor is reopened.
            getModel().setValue("formulavalue_tag", returnData.get("expression"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final String opKey = afterDoOperationEventArgs.getOperateKey();
        switch (opKey) {
            // 缓存当前所选的上级科目
            case "save": {
                DynamicObject parentMember = (DynamicObject) getModel().getValue("parent");
                // An empty parent caches null, so the following new sets no parent.
                getView().getPageCache().put(CACHE_SUBJECTMEMBER_UPID,
                        Optional.ofNullable(parentMember).map(o -> o.getString("id")).orElseGet(() -> null));
                break;
            }
            case "new": {
                // 当指定上级新增时使用缓存数据指定上级科目的值
                String subjectId = getView().getPageCache().get(CACHE_SUBJECTMEMBER_UPID);
                // The parent is set from the cached id string. The entry is then removed so later
                // news without a save start with no parent.
                Optional.ofNullable(subjectId).ifPresent(
                        o -> getModel().setValue("parent", o)
                );
                getPageCache().remove(CACHE_SUBJECTMEMBER_UPID);
                break;
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //如果是新增数据从父窗体获取体系管理id设置为当前组织
        IFormView parentView = getView().getParentView();
        // A form opened without a parent view has no cache to prefill from.
        if (null == parentView) {
            return;
        }
        String strbodySysManageId = parentView.getPageCache().get(CACHE_SUBJECTMEMBER_BODYSYSMANAGER);
        // A missing or blank id only shows an error and leaves the body system, org and parent
        // unset.
        if (null == strbodySysManageId || strbodySysManageId.trim().isEmpty()) {
            getView().showErrorNotification(ResManager.loadKDString("请选择对应的体系。", "SubjectMemberEditPlugin_01", "tmc-fpm-formplugin", new Object[0]));
            return;
        }

        // The value "empty" becomes 0L; anything else goes through Long.parseLong, so "1001" gives
        // 1001L.
        Long bodySysManageId = (!Objects.equals(strbodySysManageId, "empty")) && (!StringUtils.isEmpty(strbodySysManageId)) ? Long.parseLong(strbodySysManageId) : 0L;

        getModel().setValue(CACHE_SUBJECTMEMBER_BODYSYSMANAGER_BODYSYSTEM, bodySysManageId);
        getModel().setValue("bodysysmanage", bodySysManageId);
        // The org is copied from the body system record. If no row matches, as with id 0, org
        // stays unset.
        DynamicObject bodySysManager = QueryServiceHelper.queryOne("fpm_bodysysmanage", "id,number,org", new QFilter[]{new QFilter("id", "=", bodySysManageId)});
        if (Objects.nonNull(bodySysManager)) {
            Object org = bodySysManager.get("org");
            getModel().setValue("org", org);
        }

        //初始化上级科目
        String subjectId = (String) getView().getParentView().getPageCache().get(CACHE_SUBJECTMEMBER_ID);
        // The child inherits the flow of the preselected parent subject.
        if (null != subjectId) {
            getModel().setValue("parent", subjectId);
            DynamicObject parentSubject = (DynamicObject) getModel().getValue("parent");
            String flow = parentSubject.getString("flow");
            getModel().setValue("flow", flow);
        }
        // Removed after use so the next new from the same parent view does not reuse this parent.
        getView().getParentView().getPageCache().remove(CACHE_SUBJECTMEMBER_ID);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus opStatus = getView().getFormShowParameter().getStatus();
        // Only edit status trims the combo. New records keep every way.
        if (opStatus.toString().equals("EDIT")) {
            boolean isleaf = (Boolean) getModel().getValue("isleaf");
            //兜底 编辑态下非叶子节点不可选择生成方式3
            if (!isleaf) {
                ComboEdit waysCombo = (ComboEdit) this.getControl("ways");
                WaysEnum[] waysEnums = WaysEnum.values();
                // Capacity is one less than the enum count because one value is left out.
                List<ComboItem> items = new ArrayList<>(waysEnums.length - 1);
                for (WaysEnum ways : waysEnums) {
                    if (!ways.getValue().equals("3")) {
                        items.add(new ComboItem(new LocaleString(ways.getName()), ways.getValue()));
                    }
                }
                waysCombo.setComboItems(items);
            }
        }
    }

    private void initF7() {
        IDataModel model = this.getModel();
        BasedataEdit linkSubjectEdit = getControl("linksubject");
        linkSubjectEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The filter is built when the picker opens, so bodysystem.id reflects the model at
            // that moment.
            QFilter filter = new QFilter("flow", "=", FlowEnum.BALANCE.getValue());
            filter.and("beginorendmark", "=", BeginOrEndMarkEnum.BEGIN_PERIOD.getValue());
            filter.and("dimtype", "=", DimsionEnums.SUBJECT.getNumber());
            DynamicObject subjectMember = model.getDataEntity();
            filter.and("bodysystem.id", "=", subjectMember.getLong("bodysystem.id"));
            showParameter.getListFilterParameter().setFilter(filter);
        });
    }
}
