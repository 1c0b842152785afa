/*
 * Drives the subject member edit form. For a new member, it prefills the parent and flow from a
 * subject id that the parent view leaves in its page cache. In edit mode it limits the "ways"
 * choices for non-leaf members and shows which end-period subjects link to this one. The formula
 * button opens a modal formula editor, and its close callback writes the expression back. After
 * "save", the parent id is kept in the page cache so the next "new" can restore the parent and its
 * flow. F7 listeners registered in registerListener filter the "linksubject" and "parent" lookups.
 * After a link subject is chosen, they reject one that another member already links.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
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
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.PeriodDirection;
import kd.tmc.fpm.common.enums.BeginOrEndMarkEnum;
import kd.tmc.fpm.common.enums.FlowEnum;
import kd.tmc.fpm.common.enums.WaysEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 成员编辑
 */
public class MemberSubjectEditPlugin extends AbstractFormPlugin {

    @Override
    public void initialize() {
        super.initialize();
        // Both controls get click listeners, but click() acts only on "formula".
        this.addClickListeners("formula", "flow");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The F7 listeners capture the model's data entity, which they read when a lookup opens.
        initF7();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView parentView = this.getView().getParentView();
        // Without a parent view nothing is prefilled, and no cache entry is removed.
        if (null == parentView) {
            return;
        }
        // The parent view stores the selected subject's id under this key for the new member to
        // use as its parent.
        String subjectId = this.getView().getParentView().getPageCache().get("cache_subjectmember_id");
        if (null != subjectId) {
            // 获取父级科目
            DynamicObject parentSubject = QueryServiceHelper.queryOne("fpm_member", "id,flow", new QFilter[]{new QFilter("id", "=", Long.parseLong(subjectId))});
            if (Objects.nonNull(parentSubject)) {
                // 带出父级科目流向
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "flow", parentSubject.getString("flow"));
                // 带出父级科目上级
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "parent", Long.parseLong(subjectId));
            }
        }
        // The entry is cleared whether or not it was used, so a later new form does not reuse the
        // old id.
        this.getView().getParentView().getPageCache().remove("cache_subjectmember_id");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();
        // The status name is compared as text; only editing an existing member adjusts the combo.
        if (opStatus.toString().equals("EDIT")) {
            boolean isleaf = (boolean) getModel().getValue("isleaf");
            if (!isleaf) {
                ComboEdit waysCombo = this.getControl("ways");
                final WaysEnum[] waysEnums = WaysEnum.values();
                // Capacity is one less than the enum size because one value is left out.
                List<ComboItem> items = new ArrayList<>(waysEnums.length - 1);
                for (WaysEnum ways : waysEnums) {
                    // A non-leaf member is offered every way except DETAILED_REPORT.
                    if (!ways.getValue().equals(WaysEnum.DETAILED_REPORT.getValue())) {
                        items.add(new ComboItem(new LocaleString(ways.getName()), ways.getValue()));
                    }
                }
                waysCombo.setComboItems(items);
            }
            // 回显期初科目
            this.initLinkEndSubject();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("formula".equals(key)) {
            FormShowParameter parameter = new FormShowParameter();
            // 模态显示
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("fpm_subjectformula");
            // bodysysmanage must be filled before the formula form opens, because its
            // primary key is sent as "model".
            DynamicObject bodySys = (DynamicObject) this.getModel().getValue("bodysysmanage");
            if (null == bodySys) {
                this.getView().showErrorNotification(ResManager
                        .loadKDString("请先选择体系", "MemberSubjectEditPlugin_1", "tmc-fpm-formplugin"));
                return;
            }
            Object modelId = bodySys.getPkValue();
            // "formulavalue_tag" holds the expression and "formula" holds its readable
            // description; both go to the editor.
            Object express = this.getModel().getValue("formulavalue_tag");
            Object expressDesc = this.getModel().getValue("formula");
            Object subjectId = this.getModel().getValue("id");
            // 将该参数放入customParam
            parameter.setCustomParams(new HashMap<String, Object>() {
                private static final long serialVersionUID = 1L;

                {
                    put("model", modelId);
                    put("id", subjectId);
                    put("express", express);
                    put("expressDesc", expressDesc);
                }
            });
            // 设置弹出页面标识
            parameter.setCloseCallBack(new CloseCallBack(this, "close_formulaedit"));
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent ccevt) {
        super.closedCallBack(ccevt);
        String actionId = ccevt.getActionId();
        // 返回取数公式配置界面
        if ("close_formulaedit".equals(actionId)) {
            Map<String, String> returnData = (Map<String, String>) ccevt.getReturnData();
            // When the editor returns no data, the formula fields stay unchanged.
            if (null == returnData) return;
            String descript = returnData.get("expressiondesc");
            // A description over 1000 characters is cut to its first 997: a 1200-character text
            // keeps 997.
            this.getModel().setValue("formula", descript.length() > 1000 ? descript.substring(0, 997) : descript);
            // The same expression is written to both the stored field and the tag field that the
            // next editor opening reads.
            this.getModel().setValue("formulavalue", returnData.get("expression"));
            this.getModel().setValue("formulavalue_tag", returnData.get("expression"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        switch (opKey) {
            case "save":
                // 保存时，将上级ID缓存
                DynamicObject parentMember = (DynamicObject) this.getModel().getValue("parent");
                this.getView().getPageCache()
                        .put("cache_subjectmember_upid",
                                Optional.ofNullable(parentMember).map(o -> o.getString("id"))
                                        .orElseGet(() -> null));
                break;
            case "new":
                // 新增保存后保留上级
                String subjectId = this.getView().getPageCache().get("cache_subjectmember_upid");
                Optional.ofNullable(subjectId).ifPresent(o -> {
                    // Setting the id lets the model resolve the parent into a DynamicObject whose
                    // flow can be read; the resolved object is then assigned back.
                    this.getModel().setValue("parent", o);
                    DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
                    if (null != parent) {
                        // 带出父级科目流向
                        this.getModel().setValue("flow", parent.getString("flow"));
                    }
                    this.getModel().setValue("parent", parent);
                });
                // The cache entry is removed after use, so only the first "new" after a save
                // inherits the parent.
                this.getPageCache().remove("cache_subjectmember_upid");
                break;
        }
    }

    /**
     * 回显 - 期初科目
     */
    private void initLinkEndSubject() {
        // Shows, for a beginning-period subject, every member whose "linksubject" points at it, in
        // "linkendsubject". It stops early when the entity type has no "beginorendmark" property,
        // when the mark is not a beginning one, or when nothing links to it. If two end subjects
        // link here, both ids are shown.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        boolean containBeginMarkProp = dataEntity.getDataEntityType().getProperties().containsKey("beginorendmark");
        if (!containBeginMarkProp) {
            return;
        }
        String beginMarkStr = dataEntity.getString("beginorendmark");
        // 期初/期末标识
        PeriodDirection beginMark = (PeriodDirection) ITypeEnum.getByNumber(beginMarkStr, PeriodDirection.class);
        if (Objects.isNull(beginMark) || !beginMark.isBeginning()) {
            return;
        }
        long subjectId = dataEntity.getLong("id");
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("fpm_member", new QFilter[]{new QFilter("linksubject.id", "=", subjectId)}, null, -1);
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        // Primary keys are turned into Long through their string form before being set as a
        // multi-value field.
        List<Long> pkValues = ids.stream().map(item -> Long.parseLong(item.toString())).collect(Collectors.toList());
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "linkendsubject", pkValues.toArray(new Long[0]));
    }

    private void initF7() {
        IDataModel model = this.getModel();
        DynamicObject subjectMember = model.getDataEntity();
        // 关联期初科目
        BasedataEdit linkSubjectEdit = this.getControl("linksubject");
        linkSubjectEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            final ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Candidate link subjects are balance-flow, beginning-period members of the same
            // dimension type and body system.
            QFilter filter = new QFilter("flow", "=", FlowEnum.BALANCE.getValue());
            filter.and("beginorendmark", "=", BeginOrEndMarkEnum.BEGIN_PERIOD.getValue());
            filter.and("dimtype", "=", model.getValue("dimtype"));
            filter.and("bodysystem", "=", subjectMember.getDynamicObject("bodysystem").getPkValue());
            showParameter.getListFilterParameter().setFilter(filter);
        });

        // 父类ID
        BasedataEdit linkParentEdit = this.getControl("parent");
        linkParentEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // A flow must be chosen first; otherwise the lookup is cancelled with an error.
            String flow = subjectMember.getString("flow");
            if (StringUtils.isBlank(flow)) {
                this.getView().showErrorNotification(ResManager
                        .loadKDString("请先选择流向", "MemberSubjectEditPlugin_0", "tmc-fpm-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            final ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Parent candidates are enabled members with the same flow whose "ways" is not "3".
            QFilter filter = new QFilter("enable", "=", "1");
            filter.and("ways", "!=", "3");
            filter.and("flow", "=", flow);
            showParameter.getListFilterParameter().setFilter(filter);
        });

        // 关联期初科目
        linkSubjectEdit.addAfterF7SelectListener(afterF7SelectEvent -> {

            // The id comes from the first selected row, or else from the typed input; it stays
            // null when neither is present.
            Long subjectId = null;
            final ListSelectedRowCollection listSelectedRowCollection = afterF7SelectEvent.getListSelectedRowCollection();
            if (CollectionUtils.isNotEmpty(listSelectedRowCollection)) {
                final ListSelectedRow listSelectedRow = listSelectedRowCollection.get(0);
                subjectId = Long.parseLong(listSelectedRow.getPrimaryKeyValue().toString());
            } else if (Objects.nonNull(afterF7SelectEvent.getInputValue())) {
                subjectId = Long.parseLong(afterF7SelectEvent.getInputValue().toString());
            }
            String prop = String.join(",", "number", "name", "linksubject.number", "linksubject.name");
            // Looks for a member in the same body system that already links the chosen beginning
            // subject.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("fpm_member", prop, new QFilter[]{
                    new QFilter("linksubject", "=", subjectId),
                    new QFilter("bodysysmanage", "=", subjectMember.getDynamicObject("bodysystem").getPkValue())
            });
            if (Objects.nonNull(dynamicObject)) {
                String repeatNumber = dynamicObject.getString("number");
                String number = subjectMember.getString("number");
                // A match with the same number is this member itself and is allowed. If subject B
                // is already linked by member X and this member is Y, the error names B and X and
                // the field is cleared.
                if (!StringUtils.equals(repeatNumber, number)) {
                    String msg = ResManager
                            .loadKDString("保存失败，期初科目“%1$s”已被“%2$s”关联，系统限制同一个期初科目仅允许被一个期末计划科目关联，请确认相关配置。",
                                    "SubjectMemberEditPlugin_05", "tmc-fpm-formplugin", new Object[0]);
                    // Each name is number and name joined with no separator.
                    String beginName = dynamicObject.getString("linksubject.number") + dynamicObject.getString("linksubject.name");
                    String endName = repeatNumber + dynamicObject.getString("name");
                    this.getView().showErrorNotification(String.format(msg, beginName, endName));
                    this.getView().getModel().setValue("linksubject", null);
                }
            }
        });
    }
}
