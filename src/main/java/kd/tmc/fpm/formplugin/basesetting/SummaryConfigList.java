/*
 * Filters the summary configuration list. On each filter pass it saves the body system id filter
 * value in its page cache, under the key the edit form reads when it creates a new record, and
 * then limits rows to the body systems the user is authorised for. Before the filter items are set
 * up, it takes the current body system from a custom parameter.
 */
package kd.tmc.fpm.formplugin.basesetting;

import com.alibaba.fastjson.JSON;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.fpm.common.helper.FpmHelper;

/**
 * 汇总配置列表插件
 * 
 */
public class SummaryConfigList extends FpmBaseFilterPlugin {
    private static final Log LOGGER = LogFactory.getLog(SummaryConfigList.class);

    @Override
    protected String getBodySystemProp() {
        return "bodysys";
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        LOGGER.info(String.format("过滤条件，%s", JSON.toJSONString(qFilters)));
        QFilter qFilterByKey = FpmHelper.getQFilterByKey(qFilters, "bodysys.id");
        // With no body system filter, null is stored; otherwise the filter value's string form is
        // stored, which may be a bracketed list that the edit form reduces to its first id.
        this.getPageCache().put("SUMMARY_CONFIG_BODY_SYS_ID_KEY", qFilterByKey != null ? qFilterByKey.getValue().toString() : null);
        LOGGER.info(String.format("getPageCache，%s", this.getPageCache().get("SUMMARY_CONFIG_BODY_SYS_ID_KEY")));
        // 只查询有权限的体系下的方案
        qFilters.add(new QFilter("bodysys.id", "in", this.getAuthBodySystemIds()));
    }

    /**
     * Sets the inherited currModelId before calling the base method, so the base method can use
     * it; a parameter such as "[7, 8]" becomes "7", and a blank parameter leaves currModelId
     * unchanged.
     */
    @Override
    protected void initFilterItem(FilterContainerInitArgs args) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter != null) {
            String modelId = (String) formShowParameter.getCustomParam("SUMMARY_CONFIG_BODY_SYS_ID_KEY");
            if (StringUtils.isNotBlank(modelId)) {
                if(modelId.indexOf("[") != -1){
                    String[] modelIdArr = modelId.replace("[", "").replace("]", "").split(",");
                    currModelId = modelIdArr[0].trim();
                } else{
                    currModelId = modelId;
                }
            }
        }
        super.initFilterItem(args);
    }
}
