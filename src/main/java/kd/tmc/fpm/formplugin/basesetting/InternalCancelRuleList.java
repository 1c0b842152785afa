/*
 * Caches the body-system filter chosen on the list page and limits the rows to body systems the
 * user is authorised for. Before the filter panel is built, it also reads a body-system id passed
 * in by the opener and stores it in currModelId for the base filter plugin.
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

public class InternalCancelRuleList extends FpmBaseFilterPlugin {

    private static final Log LOGGER = LogFactory.getLog(InternalCancelRuleList.class);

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
        // The cached text is null when there is no bodysys.id filter, so getValue is only called
        // on a filter that was found.
        this.getPageCache().put("INTERNAL_CANCEL_RULE_BODY_SYS_ID_KEY", qFilterByKey != null ? qFilterByKey.getValue().toString() : null);
        LOGGER.info(String.format("getPageCache，%s", this.getPageCache().get("INTERNAL_CANCEL_RULE_BODY_SYS_ID_KEY")));
        // The authorisation condition is added only after caching, so the cached value holds just
        // the user's own selection.
        qFilters.add(new QFilter("bodysys.id", "in", getAuthBodySystemIds()));
    }

    @Override
    protected void initFilterItem(FilterContainerInitArgs args) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter != null) {
            String modelId = (String) formShowParameter.getCustomParam("INTERNAL_CANCEL_RULE_BODY_SYS_ID_KEY");
            if (StringUtils.isNotBlank(modelId)) {
                // A value such as "[101, 102]" becomes "101, 102", is split on commas, and only
                // the first trimmed id "101" is kept; a plain "101" is used unchanged.
                if (modelId.indexOf("[") != -1) {
                    modelId = modelId.replace("[", "");
                    modelId = modelId.replace("]", "");
                    String[] modelIdArr = modelId.split(",");
                    currModelId = modelIdArr[0].trim();
                } else {
                    currModelId = modelId;
                }
            }
        }
        // Runs last so the base class already sees the currModelId set above.
        super.initFilterItem(args);
    }
}
