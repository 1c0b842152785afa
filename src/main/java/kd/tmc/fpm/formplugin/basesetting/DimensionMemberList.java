/*
 * List plugin for dimension members. setFilter records in the page cache which body system the
 * user filtered on, and it always limits the list to the systems in ModelHelper.getAuthModelId.
 * beforeDoOperation reads that cache to refuse "new" until a system is chosen, so creating a
 * record depends on setFilter having run first. It also cancels any operation of type "importdata"
 * and points the user to the entry import instead.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.tmc.fpm.common.helper.ModelHelper;

/**
 * 维度成员列表插件
 */
public class DimensionMemberList extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (operateKey.equals("new")) { //新增
            String modelId = getPageCache().get("KEY_MODEL_ID");
            if (StringUtils.isEmpty(modelId)) {
                getView().showTipNotification(ResManager.loadKDString("请选择体系过滤条件。", "DimensionMemberList_0", "tmc-fpm-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
        //屏蔽基础资料【导入】操作
        if (Objects.equals("importdata", operate.getType())) {
            args.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("请使用标准的单据体【导入】操作功能进行维度成员映射关系的导入。", "DimensionMemberList_1", "tmc-fpm-formplugin", new Object[0]));
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();

        // The first filter whose property starts with "bodysysmanage" is taken as the system
        // choice. For example, "bodysysmanage.id = 1001" caches "1001".
        Optional<QFilter> first = qFilters.stream().filter(i -> i.getProperty().startsWith("bodysysmanage")).findFirst();
        if (first.isPresent()) {
            QFilter qFilter = first.get();
            // 将体系id缓存
            getPageCache().put("KEY_MODEL_ID", qFilter.getValue().toString());
        } else {
            // 未指定体系条件，则清空缓存
            getPageCache().put("KEY_MODEL_ID", null);
        }

        List<Long> modelIdList = ModelHelper.getAuthModelId();
        // The access filter is added after the search above, so it is never mistaken for a
        // user-chosen system condition.
        qFilters.add(new QFilter("bodysysmanage.id", "in", modelIdList));
    }
}
