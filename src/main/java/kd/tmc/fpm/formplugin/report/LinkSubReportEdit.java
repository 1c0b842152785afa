package kd.tmc.fpm.formplugin.report;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 联查（本次打开）宿主页面插件：页签关闭时移除其打开记录。
 */
public class LinkSubReportEdit extends AbstractFormPlugin {

    /**
     * A closed tab's action id is its key in the "pageids" cache ("formId_reportPk", see LinkSearchSubFormHelper);
     * the entry is removed so the bill can be opened again.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String pageIdsJsonStr = this.getPageCache().get("pageids");
        if (StringUtils.isBlank(pageIdsJsonStr)) {
            return;
        }
        Map<String, String> pageIds = SerializationUtils.fromJsonString(pageIdsJsonStr, Map.class);
        if (pageIds.remove(closedCallBackEvent.getActionId()) != null) {
            this.getPageCache().put("pageids", SerializationUtils.toJsonString(pageIds));
        }
    }
}
