/*
 * Prepares a new execute-time configuration opened from a parent view. It reads the body-system id
 * from the parent's page cache under MATCH_RULE_BODY_SYS_ID_KEY. Only when no fpm_executetime
 * record exists yet for that body system does it set the bill id to that id and continue with the
 * base class's new-data handling. The class annotation names fpm_executetime with lock id
 * {billId}. doAction tells the user that someone else is creating the configuration and that the
 * page will close, with the answer handled by the "mutxCallBack" callback.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.formplugin.dync.AbstractTmcDynBillPlugin;
import kd.tmc.fpm.formplugin.dync.DynBillMutexLock;

/**
 * 匹配规则互斥
 */
@DynBillMutexLock(entityName = "fpm_executetime", lockId = "{billId}")
public class MatchRuleMutexPlugin extends AbstractTmcDynBillPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {

        IFormView parentView = getView().getParentView();

        if (Objects.nonNull(parentView)) {
            String systemId = parentView.getPageCache().get("MATCH_RULE_BODY_SYS_ID_KEY");
            if (Objects.isNull(systemId)) {
                return;
            }

            // A bracketed list such as "[7, 8]" is reduced to its first id, "7".
            if (systemId.contains("[")) {
                systemId = systemId.replace("[", "");
                systemId = systemId.replace("]", "");
                String[] modelIdArr = systemId.split(",");
                systemId = modelIdArr[0].trim();
            }

            // Long.parseLong throws NumberFormatException when the remaining text is not a number,
            // for example when it is empty.
            QFilter qFilter = new QFilter("bodysys", "=", Long.parseLong(systemId));
            List<Object> idList = QueryServiceHelper.queryPrimaryKeys("fpm_executetime", new QFilter[]{qFilter}, null, -1);

            // When a record already exists, neither the bill id nor the base class's
            // afterCreateNewData is applied.
            if (CollectionUtils.isEmpty(idList)) {
                setBillId(systemId);
                super.afterCreateNewData(e);
            }
        }
    }

    @Override
    protected void doAction() {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("mutxCallBack", this);

        getView().showConfirm(ResManager.loadKDString("当前有用户正在新建执行时机配置，页面将关闭。", "AbstractTmcDynBillPlugin_1", "tmc-fpm-formplugin", new Object[0]), MessageBoxOptions.OK, confirmCallBacks);
    }
}
