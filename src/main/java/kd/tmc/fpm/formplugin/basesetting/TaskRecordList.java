/*
 * Shows task records without the filter container. The container's conditions are removed from
 * every filter pass through LinkSearchSubFormHelper, the container is hidden before binding, and
 * the view is refreshed after the "executetask" operation.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;
import kd.tmc.fpm.formplugin.helper.LinkSearchSubFormHelper;

/**
 * 任务记录列表插件
 * 
 */
public class TaskRecordList extends AbstractTmcListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 移除过滤容器中的过滤条件

        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        LinkSearchSubFormHelper.removeListFilterContainerFilters(formShowParameter, e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 隐藏过滤容器
        LinkSearchSubFormHelper.hideControl(this.getView(), "filtercontainerap");
    }

    /**
     * The refresh runs after "executetask" whether or not that operation succeeded.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // 执行任务后，刷新页面
        if(Objects.equals(operateKey, "executetask")) {
            this.getView().updateView();
        }
    }
}
