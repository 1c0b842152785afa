/*
 * Opens the modal member-tree picker for one dimension of a system. It builds a member filter from
 * the system, the dimension type (and the dimension id for custom dimensions) and optionally the
 * enabled flag. The filter goes to the picker as a serialized QFilter, together with the
 * preselected ids, inside a JSON TreeDataSelectedPluginParam. The close callback is keyed by the
 * caller's key, so the calling plugin's closedCallBack receives the picked nodes under that action
 * id. Parameters arrive through MemberTreeCustomParam, built with its Builder.
 */
package kd.tmc.fpm.formplugin.helper;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.common.bean.TreeDataSelectedPluginParam;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.TreeDataSelectedCascadeType;
import kd.tmc.fpm.common.enums.TreeDataSelectedType;

/**
 * 维度成员选择：以树形选择界面选取体系某维度的成员，选择结果经关闭回调（回调标识为控件标识）交回插件。
 */
public class DimMemberHelper {

    /** 成员树选择界面 */
    public static final String MEMBER_TREE_FORM = "fpm_treedataselected";

    /**
     * A positional shortcut that builds the parameter object and delegates. It never sets
     * filterDisable, so disabled members are included.
     */
    public static void buildMemberTreeCustomF7(DimsionEnums dimEnum, Long modelId, AbstractFormPlugin plugin, String key,
                                               List<Object> selectedIds, TreeDataSelectedCascadeType cascadeType,
                                               TreeDataSelectedType selectedType, Long dimensionId) {
        buildMemberTreeCustomF7(memberTreeCustomParamBuilder().modelId(modelId).dimensionId(dimensionId).plugin(plugin)
                .dimensionEnum(dimEnum).key(key).treeDataSelectedCascadeType(cascadeType).treeDataSelectedType(selectedType)
                .selectedIds(selectedIds).build());
    }

    /**
     * 打开成员树：体系内该维度的成员，filterDisable时只含可用成员；已选成员在右侧。
     */
    public static void buildMemberTreeCustomF7(MemberTreeCustomParam param) {
        // Every query is limited to the given system.
        QFilter filter = new QFilter("bodysystem", "=", param.modelId);
        // 成员的维度类型即维度的基础资料类型（自定义维度共用Custom，再按维度id区分），无维度id时用预置维度的编码
        DynamicObject dimension = param.dimensionId == null || param.dimensionId == 0L ? null
                : QueryServiceHelper.queryOne("fpm_dimension", "id,basedata", new QFilter("id", "=", param.dimensionId).toArray());
        // With no dimension id, or a zero id, or an id that no fpm_dimension row matches, the
        // dimension type falls back to the enum's number. That is why dimensionEnum must always be
        // set: it also supplies the title and the entity names below.
        filter.and(new QFilter("dimtype", "=", dimension == null ? param.dimensionEnum.getNumber() : dimension.getString("basedata")));
        // Custom dimensions all share one dimension type, so only the extra dimension-id condition
        // keeps, for example, the members of custom dimension 2 apart from those of custom
        // dimension 1.
        if (dimension != null && DimsionEnums.CUSTOM == DimsionEnums.getDimsionByNumber(dimension.getString("basedata"))) {
            filter.and(new QFilter("dimension", "=", param.dimensionId));
        }
        // When filterDisable is true, only members whose enable field is "1" are offered.
        if (param.filterDisable) {
            filter.and(new QFilter("enable", "=", "1"));
        }
        TreeDataSelectedPluginParam pluginData = new TreeDataSelectedPluginParam();
        pluginData.setTitle(param.dimensionEnum.getName());
        pluginData.setLeftTreeEntityName(param.dimensionEnum.getMetadata());
        pluginData.setLeftTreeQFilterStr(filter.toSerializedString());
        pluginData.setRightTreeEntityName(param.dimensionEnum.getMetadata());
        // The selected ids are copied, so the picker gets its own list. Null becomes an empty
        // list, which opens with nothing on the right.
        pluginData.setRightPkList(param.selectedIds == null ? new ArrayList<>() : new ArrayList<>(param.selectedIds));
        // When no selection type is given, the default of TreeDataSelectedPluginParam is kept.
        if (param.treeDataSelectedType != null) {
            pluginData.setTreeDataSelectedType(param.treeDataSelectedType);
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(MEMBER_TREE_FORM);
        showParameter.setAppId("fpm");
        // The picker reads these custom parameters under the class names as keys. The cascade type
        // is passed by its enum name and only when one was given.
        showParameter.setCustomParam(TreeDataSelectedPluginParam.class.getName(), JSON.toJSONString(pluginData));
        if (param.treeDataSelectedCascadeType != null) {
            showParameter.setCustomParam(TreeDataSelectedCascadeType.class.getName(), param.treeDataSelectedCascadeType.name());
        }
        // The close callback goes to the calling plugin with the given key as its action id. The
        // key is how the caller tells which control the result belongs to.
        showParameter.setCloseCallBack(new CloseCallBack(param.plugin, param.key));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        param.plugin.getView().showForm(showParameter);
    }

    public static MemberTreeCustomParam.Builder memberTreeCustomParamBuilder() {
        return new MemberTreeCustomParam.Builder();
    }

    /** 成员树选择的参数 */
    public static class MemberTreeCustomParam {
        /**
         * Fields are set only through the Builder.
         */
        private DimsionEnums dimensionEnum;
        private Long modelId;
        private Long dimensionId;
        private AbstractFormPlugin plugin;
        private String key;
        private List<Object> selectedIds;
        private TreeDataSelectedCascadeType treeDataSelectedCascadeType;
        private TreeDataSelectedType treeDataSelectedType;
        /**
         * When true, only enabled members are listed. It defaults to false.
         */
        private boolean filterDisable;

        public static class Builder {
            /**
             * Each Builder wraps one parameter object and build returns that same object. Calling
             * a setter after build changes the object already returned.
             */
            private final MemberTreeCustomParam param = new MemberTreeCustomParam();

            public Builder dimensionEnum(DimsionEnums dimensionEnum) {
                param.dimensionEnum = dimensionEnum;
                return this;
            }

            public Builder modelId(Long modelId) {
                param.modelId = modelId;
                return this;
            }

            public Builder dimensionId(Long dimensionId) {
                param.dimensionId = dimensionId;
                return this;
            }

            public Builder plugin(AbstractFormPlugin plugin) {
                param.plugin = plugin;
                return this;
            }

            public Builder key(String key) {
                param.key = key;
                return this;
            }

            public Builder selectedIds(List<Object> selectedIds) {
                param.selectedIds = selectedIds;
                return this;
            }

            public Builder treeDataSelectedCascadeType(TreeDataSelectedCascadeType type) {
                param.treeDataSelectedCascadeType = type;
                return this;
            }

            public Builder treeDataSelectedType(TreeDataSelectedType type) {
                param.treeDataSelectedType = type;
                return this;
            }

            public Builder filterDisable(boolean filterDisable) {
                param.filterDisable = filterDisable;
                return this;
            }

            public MemberTreeCustomParam build() {
                return param;
            }
        }
    }
}
