/*
 * List plugin for the execution-timing records (fpm_executetime), built on the shared filter base
 * with "bodysys" as the system field. When filters are applied, it caches the chosen system id in
 * the page cache and limits rows to authorized systems. The "new" operation reads that cached id
 * and is cancelled when no system is chosen or a record already exists for it. When rows are
 * fetched, any row with a blank number gets one from the coding rule, and that number is saved
 * back to the database.
 */
package kd.tmc.fpm.formplugin.basesetting;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.helper.FpmHelper;

public class ExecuteTimeList extends FpmBaseFilterPlugin {

    private static final Log LOGGER = LogFactory.getLog(ExecuteTimeList.class);

    @Override
    protected String getBodySystemProp() {
        // Forces the base class to treat "bodysys" as the system field for filter setup, F7
        // restriction and search handling, whatever the bill form id is.
        return "bodysys";
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // The list is changed in place, so the condition added at the end of this method takes
        // part in the list query.
        List<QFilter> qFilters = e.getQFilters();
        LOGGER.info(String.format("过滤条件，%s", JSON.toJSONString(qFilters)));
        // A multi-value filter can print as a list such as "[101, 102]", which is why readers of
        // the cached value strip brackets; with no bodysys.id filter, null is cached and a later
        // "new" is refused.
        QFilter qFilterByKey = FpmHelper.getQFilterByKey(qFilters, "bodysys.id");
        getPageCache().put("MATCH_RULE_BODY_SYS_ID_KEY", (qFilterByKey != null) ? qFilterByKey.getValue().toString() : null);
        LOGGER.info(String.format("getPageCache，%s", getPageCache().get("MATCH_RULE_BODY_SYS_ID_KEY")));

        // The authorized ids come from the page cache; if initAuthSystems has not stored any, the
        // list is empty.
        qFilters.add(new QFilter("bodysys.id", "in",this.getAuthBodySystemIds()));
    }

    /**
     * 初始化切换体系下拉字段的值
     */
    @Override
    protected void initFilterItem(FilterContainerInitArgs args) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //初始化界面的体系索引
        if (formShowParameter != null) {
            String modelId = (String) formShowParameter.getCustomParam("MATCH_RULE_BODY_SYS_ID_KEY");
            // The custom param may be one id or a bracketed list; the first entry is used, so
            // "[101, 102]" becomes "101".
            if (StringUtils.isNotBlank(modelId)) {
                if (modelId.indexOf("[") != -1) {
                    String[] modelIdArr = modelId.replace("[", "").replace("]", "").split(",");
                    this.currModelId = modelIdArr[0].trim();
                } else {
                    this.currModelId = modelId;
                }
            }
        }
        //执行过滤器初始化
        super.initFilterItem(args);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        switch (operateKey) {
            case "new":
                //获取选择的体系Id
                String modelId = getPageCache().get("MATCH_RULE_BODY_SYS_ID_KEY");
                if (StringUtils.isBlank(modelId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "ExecuteTimeList_1", "tmc-fpm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                if (modelId.contains("[")) {
                    String[] modelIdArr = modelId.replace("[", "").replace("]", "").split(",");
                    modelId = modelIdArr[0].trim();
                }
                // Long.parseLong throws if the cached text is not numeric after trimming.
                QFilter qFilter = new QFilter("bodysys", "=", Long.parseLong(modelId));
                List<Object> idList = QueryServiceHelper.queryPrimaryKeys("fpm_executetime", new QFilter[]{qFilter}, "modifytime", -1);
                // One record per system is enforced here: any existing key for the system cancels
                // the new operation.
                if (!CollectionUtils.isEmpty(idList)) {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("当前体系已存在“控制执行时机配置”记录。请点击列表中对应记录的编码进行维护。", "ExecuteTimeList_0", "tmc-fpm-formplugin", new Object[0]));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // A custom provider lets every page of list data pass through the number backfill below.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection data = super.getData(start, limit);
                if (CollectionUtils.isEmpty(data)) {
                    return data;
                }

                // 缺失的FPM编码补齐
                List<DynamicObject> dynamicObjectList = new ArrayList<>(16);
                Map<Object, String> map = new HashMap<>(16);
                for (DynamicObject dynamicObject : data) {
                    String number = dynamicObject.getString("number");
                    // Rows that already have a number are skipped, so each row is numbered at most
                    // once.
                    if (StringUtils.isNotBlank(number)) {
                        continue;
                    }

                    // 获取编码
                    DynamicObject newDynamicObject = TmcDataServiceHelper.newDynamicObject("fpm_executetime");
                    newDynamicObject.set("bodysys", dynamicObject.get("bodysys"));
                    String generateNumber = CodeRuleHelper.generateNumber("fpm_executetime", newDynamicObject, null, null);
                    // When the rule returns a blank number, the row stays unnumbered and is tried
                    // again on the next load.
                    if (StringUtils.isNotBlank(generateNumber)) {
                        dynamicObject.set("number", generateNumber);
                        dynamicObjectList.add(dynamicObject);
                        // The map keyed by primary key carries each new number over to the
                        // reloaded entities below.
                        map.put(dynamicObject.getPkValue(), generateNumber);
                    }
                }
                if (CollectionUtils.isEmpty(dynamicObjectList)) {
                    return data;
                }

                Set<Object> collect = dynamicObjectList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
                String selectFields = String.join(",", "id", "number");
                // The list rows are display data, so the stored entities are loaded by id with
                // only id and number, then updated and saved; later loads then see a number and
                // skip them.
                DynamicObject[] load = TmcDataServiceHelper.load("fpm_executetime", selectFields, new QFilter[]{new QFilter("id", "in", collect)});
                for (DynamicObject dynamicObject : load) {
                    dynamicObject.set("number", map.get(dynamicObject.getPkValue()));
                }
                SaveServiceHelper.save(load);
                return data;
            }
        });
    }
}
