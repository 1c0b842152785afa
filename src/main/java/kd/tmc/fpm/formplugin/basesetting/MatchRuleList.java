/*
 * List plugin for match rules. setFilter stores the selected body-system filter value in the page
 * cache under MATCH_RULE_BODY_SYS_ID_KEY and limits rows to the model ids from
 * ModelHelper.getAuthModelId. beforeDoOperation reads that cached value to block "new" and
 * "controlconfig" when no body system has been picked. For "controlconfig" it then opens the
 * fpm_executetime list in a new tab and passes the cached value on. Both toolbar checks depend on
 * setFilter having filled the cache first.
 */
package kd.tmc.fpm.formplugin.basesetting;

import com.alibaba.fastjson.JSON;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.fpm.common.helper.FpmHelper;
import kd.tmc.fpm.common.helper.ModelHelper;

/**
 * 匹配规则列表
 */
public class MatchRuleList extends AbstractListPlugin {

    private final static Log logger = LogFactory.getLog(MatchRuleList.class);

    private final static String MATCH_RULE_LIST_TOOLBAR_NEW = "new";

    private final static String MATCH_RULE_LIST_TOOLBAR_CONTROLCONFIG = "controlconfig";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        logger.info(String.format("过滤条件，%s", JSON.toJSONString(qFilters)));
        QFilter qFilterByKey = FpmHelper.getQFilterByKey(qFilters, "bodysys.id");
        // Null is stored when no bodysys.id filter exists, and checkBodySysIfNeedCancel treats
        // that as no selection.
        this.getPageCache().put("MATCH_RULE_BODY_SYS_ID_KEY", qFilterByKey != null ? qFilterByKey.getValue().toString() : null);
        logger.info(String.format("getPageCache，%s", this.getPageCache().get("MATCH_RULE_BODY_SYS_ID_KEY")));
        List<Long> modelIdList = ModelHelper.getAuthModelId();
        // Appended after caching, so this authorisation condition never reaches the cached value.
        qFilters.add(new QFilter("bodysys.id", "in", modelIdList));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Any other operation key passes through without checks.
        switch (operateKey) {
            case MATCH_RULE_LIST_TOOLBAR_NEW:
                checkBodySysIfNeedCancel(args);
                break;
            case MATCH_RULE_LIST_TOOLBAR_CONTROLCONFIG:
                openControlConfigForm(args);
                break;
            default:
                break;
        }
    }

    /**
     * 打开执行时机配置列表
     *
     * @param args 事件对象
     */
    private void openControlConfigForm(BeforeDoOperationEventArgs args) {

        // Uses the same "no body system" check as "new"; when that check cancels, no form is
        // opened.
        checkBodySysIfNeedCancel(args);
        if (args.isCancel()) {
            return;
        }
        ListShowParameter listShowParameter = new ListShowParameter();
        //执行时机配置单据标识
        listShowParameter.setBillFormId("fpm_executetime");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        String bodySys = this.getPageCache().get("MATCH_RULE_BODY_SYS_ID_KEY");
        // The raw cached text is forwarded, so it may still contain the brackets of a multi-value
        // filter.
        listShowParameter.getCustomParams().put("MATCH_RULE_BODY_SYS_ID_KEY", bodySys);
        this.getView().showForm(listShowParameter);
        // The operation is cancelled after showForm, so the list page does nothing further once
        // the new tab is open.
        args.setCancel(true);
    }

    /**
     * 未选择体系时提示并取消操作
     *
     * @param beforeDoOperationEventArgs 事件对象
     */
    private void checkBodySysIfNeedCancel(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        String modelId = this.getPageCache().get("MATCH_RULE_BODY_SYS_ID_KEY");
        // isEmpty covers both a null cache entry and an empty string.
        if (StringUtils.isEmpty(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系过滤条件。", "MatchRuleList_0", "tmc-fpm-formplugin", new Object[0]));
            beforeDoOperationEventArgs.setCancel(true);
        }
    }
}
