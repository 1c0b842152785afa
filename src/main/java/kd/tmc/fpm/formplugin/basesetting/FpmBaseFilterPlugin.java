/*
 * Base list plugin that manages three filter-panel fields: the body system, the dimension and the
 * currency member. filterContainerInit calls initFilterItem once for each filter mode. It tracks
 * this with the "filterMode" and "init" page-cache entries. initFilterItem caches the authorized
 * system ids, picks a default system and fills the combos for that system. filterSearchClickEvent
 * takes the system the user chose, makes it current and saves it as the default, then rebuilds the
 * combos with the saved init args. filterContainerBeforeF7Select limits lookups to the cached
 * current system. The currModelId field and the page-cache keys carry the chosen system between
 * these events. Subclasses change field names through the getter hooks.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListCache;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.dync.AbstractTmcDyncListPlugin;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.utils.system.DefaultModelHelper;

/**
 * 动态表单列表插件基类
 */
public class FpmBaseFilterPlugin extends AbstractTmcDyncListPlugin {
    /**
     * Saved by filterContainerInit so filterSearchClickEvent can call initFilterItem again; it
     * stays null until the filter container has been initialized.
     */
    private FilterContainerInitArgs initArgs; // 初始化参数
    /**
     * Holds a Long when taken from the default system and a String when taken from search input,
     * the page cache or a subclass, so readers convert with toString or instanceof.
     */
    protected Object currModelId = null;

    protected static final String FILTER_MODE = "filterMode";
    protected static final String INIT_FLAG = "init";
    protected static final String INIT_FLAG_TRUE = "true";
    protected static final String BILL_FORM_ID_KEY = "billFormId";
    protected static final String CURRENT_MODEL_ID_KEY = "currModelId";
    protected static final String DEFAULT_CURRENCY_PROPERTY = "currency";
    protected static final String DEFAULT_DIMENSION_PROPERTY = "dimension";
    protected static final String AUTH_BODY_SYSTEM_IDS = "authBodySystemIds"; // 授权可见的系统

    /**
     * 填充页面数据，由子类按需实现
     */
    protected void fillPageData() {
    }

    /**
     * 体系字段名称
     * @return 无体系字段返回null
     */
    protected String getBodySystemProp() {
        // Forms not listed return null, and the system-field branches in this class are then
        // skipped.
        String billFormId = ((IListView) getView()).getBillFormId();
        if (Arrays.asList("fpm_template", "fpm_template_analysis").contains(billFormId)) {
            return "model";
        }

        if ("fpm_matchrule".equals(billFormId)) {
            return "bodysys";
        }

        return null;
    }

    /**
     * 币别字段名称
     * @return 无币别字段返回null
     */
    protected String getCurrencyProp() {
        return DEFAULT_CURRENCY_PROPERTY;
    }

    /**
     * 维度字段名称
     * @return 无维度字段返回null
     */
    protected String getDimensionProp() {
        return DEFAULT_DIMENSION_PROPERTY;
    }

    /**
     * 当前表单绑定的业务实体名称
     * @return 未绑定返回空
     */
    protected String getEntityName() {
        return null;
    }

    public void filterContainerInit(FilterContainerInitEvent event) {
        FilterContainerInitArgs args = new FilterContainerInitArgs(event);
        this.initArgs = args;
        String filterMode = getFilterMode();
        // If the cached mode is "0" and the current mode is "1", the init flag is removed and the
        // combos are built again for the new mode.
        if (!Objects.equals(getPageCache().get(FILTER_MODE), filterMode)) {
            getPageCache().remove(INIT_FLAG);
        }
        getPageCache().put(FILTER_MODE, filterMode);
        if (getPageCache().get(INIT_FLAG) == null) {
            getPageCache().put(INIT_FLAG, INIT_FLAG_TRUE);
            initFilterItem(args);
        }
    }

    /**
     * 初始化过滤面板中的选择框值，包括体系/维度/币别
     */
    protected void initFilterItem(FilterContainerInitArgs args) {
        String systemProp = getBodySystemProp();
        String currencyProp = getCurrencyProp();
        String dimensionProp = getDimensionProp();
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        // Authorized systems are loaded only when the panel actually has a system field.
        FilterColumn systemColumn = filterColumns.stream().filter(f -> systemProp != null && f.getFieldName().startsWith(systemProp)).findFirst().orElse(null);
        if (systemColumn != null) {
            // Must run before the combos are built, because initModelItemsList and the default
            // value read what initAuthSystems stores.
            this.initAuthSystems();
        }
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        boolean lookUp = listShowParameter.isLookUp();
        for (FilterColumn f : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn filterColumn = (CommonFilterColumn) f;
            String fieldName = filterColumn.getFieldName();
            if (systemProp != null && fieldName.startsWith(systemProp)) {
                if (this.currModelId != null) {
                    // In an f7 view that already has a current system, the method returns at once,
                    // so that system's combo and every later dimension or currency column are left
                    // as they are.
                    if (Objects.equals(getView().getFormShowParameter().getCustomParam("viewtype"), "f7")) {
                        return;
                    }
                    //f7不取默认值，查询条件才设置默认值
                    if (!lookUp) {
                        filterColumn.setDefaultValue(currModelId.toString());
                    }
                }
                // The system combo is always replaced with the authorized systems, whether or not
                // a current system exists.
                filterColumn.setComboItems(initModelItemsList());
                continue;
            }
            if (fieldName.startsWith(dimensionProp)) {
                filterColumn.setDefaultValue("");
                List<QFilter> qFilterList = new ArrayList<>(2);
                qFilterList.add(new QFilter("enable", "=", "1"));
                if (this.currModelId != null) {
                    // Dimensions are limited to enabled rows of the current system; a String id is
                    // converted to Long first.
                    qFilterList.add(new QFilter(String.join(".", "bodysystem", "id"), "=", currModelId instanceof String ? Long.valueOf((String) this.currModelId) : this.currModelId));
                    filterColumn.setComboItems(initDimItemsList(qFilterList.toArray(new QFilter[0])));
                } else {
                    // With no current system the combo is emptied and the method returns, leaving
                    // any later columns untouched.
                    filterColumn.setComboItems(new ArrayList<>());
                    return;
                }
                continue;
            }
            if (fieldName.startsWith(currencyProp)) {
                filterColumn.setDefaultValue("");
                List<QFilter> qFilterList = new ArrayList<>(2);
                qFilterList.add(new QFilter("enable", "=", "1"));
                if (this.currModelId != null) {
                    // Currency choices are the enabled members of the current system whose
                    // dimension type is the currency type.
                    qFilterList.add(new QFilter("bodysystem.id", "=", Long.valueOf(this.currModelId.toString())));
                    qFilterList.add(new QFilter("dimtype", "=", DimsionEnums.CURRENCY.getNumber()));
                    filterColumn.setComboItems(initMemberItemsList(qFilterList.toArray(new QFilter[0])));
                } else {
                    filterColumn.setComboItems(new ArrayList<>());
                    return;
                }
            }
        }
    }

    private void initAuthSystems() {
        // The authorized ids are stored as JSON so that getAuthBodySystemIds can read them in
        // later requests.
        List<Long> authModelIdList = ModelHelper.getAuthModelId();
        getPageCache().put(AUTH_BODY_SYSTEM_IDS, SerializationUtils.toJsonString(authModelIdList));
        Long systemId = DefaultModelHelper.getDefaultSystemIfExist(authModelIdList);
        // The saved default system is used only when no current system is set yet, so an id placed
        // in currModelId earlier, as a subclass does from a custom param, is kept.
        if (EmptyUtil.isNoEmpty(systemId) && EmptyUtil.isEmpty(this.currModelId)) {
            this.currModelId = systemId;
            getPageCache().put(CURRENT_MODEL_ID_KEY, currModelId.toString());
        }
    }

    public void filterSearchClickEvent(SearchClickEvent event) {
        Map<String, List<Map<String, List<Object>>>> filterValue = event.getFilterValues();
        List<Map<String, List<Object>>> customFilterList = filterValue.getOrDefault("customfilter", Collections.emptyList());
        String systemProp = getBodySystemProp();
        boolean systemIsChanged = Boolean.FALSE;
        String systemCache = getPageCache().get(CURRENT_MODEL_ID_KEY);
        for (Map<String, List<Object>> map : customFilterList) {
            // Only the first entry of the FieldName and Value lists is read; an empty list gives
            // "".
            String fieldName = map.get("FieldName").size() > 0 ? map.get("FieldName").get(0).toString() : "";
            String value = map.get("Value").size() > 0 ? map.get("Value").get(0).toString() : "";
            if (systemProp != null && fieldName.startsWith(systemProp)) {
                if (EmptyUtil.isNoEmpty(value)) {
                    // A change is detected by comparing with the id cached before this search; for
                    // example, cached "101" and chosen "102" marks the system as changed.
                    if (!Objects.equals(value, systemCache)) {
                        systemIsChanged = Boolean.TRUE;
                    }
                    this.currModelId = value;
                    getPageCache().put(CURRENT_MODEL_ID_KEY, this.currModelId.toString());
                    // Saves the chosen system as the default, which initAuthSystems later picks up
                    // through getDefaultSystemIfExist.
                    DefaultModelHelper.save(Long.valueOf(value));
                }
            }
        }

        if (systemIsChanged) {
            // Dimension conditions from the previous system are removed from the list before it is
            // applied.
            customFilterList.removeIf(t -> t.get("FieldName").size() > 0 && t.get("FieldName").get(0).toString().startsWith(getDimensionProp()));
        }
        // Rebuilds the combos from the args saved in filterContainerInit, so they reflect the
        // system just chosen.
        initFilterItem(this.initArgs);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String systemProp = getBodySystemProp();
        String currencyProp = getCurrencyProp();
        String dimensionProp = getDimensionProp();
        // F7 filters use the cached current system; when none is cached, "-1" is used so the Long
        // conversions below still get a number.
        this.currModelId = getPageCache().get(CURRENT_MODEL_ID_KEY);
        if (currModelId == null || StringUtils.isEmpty(currModelId.toString())) {
            this.currModelId = "-1";
        }
        String fieldName = args.getFieldName();
        if (systemProp != null && fieldName.startsWith(systemProp)) {
            // The system F7 only offers authorized systems.
            args.getQfilters().addAll(Collections.singleton(new QFilter("id", "in", this.getAuthBodySystemIds())));
        }
        if (fieldName.startsWith(dimensionProp)) {
            List<QFilter> qFilterList = new ArrayList<>(2);
            qFilterList.add(new QFilter("enable", "=", "1"));
            qFilterList.add(new QFilter(String.join(".", "bodysystem", "id"), "=", currModelId instanceof String ? Long.valueOf((String) this.currModelId) : this.currModelId));
            args.getQfilters().addAll(qFilterList);
        }
        if (fieldName.startsWith(currencyProp)) {
            List<QFilter> qFilterList = new ArrayList<>(2);
            qFilterList.add(new QFilter("enable", "=", "1"));
            // Uses "bodysystem" here, while initFilterItem filters currency members on
            // "bodysystem.id".
            qFilterList.add(new QFilter("bodysystem", "=", Long.valueOf(currModelId.toString())));
            qFilterList.add(new QFilter("dimtype", "=", DimsionEnums.CURRENCY.getNumber()));
            args.getQfilters().addAll(qFilterList);
        }
    }

    /**
     * 初始化体系下拉列表数据
     */
    protected List<ComboItem> initModelItemsList() {
        String selectFields = String.join(",", "id", "name");
        // Authorized systems are listed in order of their number; with no cached ids the in-list
        // is empty.
        DynamicObjectCollection objColl = QueryServiceHelper.query("fpm_bodysysmanage", selectFields, new QFilter("id", "in", this.getAuthBodySystemIds()).toArray(), "number");
        return createComboItems(objColl);
    }

    /**
     * 初始化维度下拉列表数据
     */
    private List<ComboItem> initDimItemsList(QFilter[] qFilterArr) {
        String selectFields = String.join(",", "id", "name", "basedata");
        DynamicObjectCollection objColl = QueryServiceHelper.query("fpm_dimension", selectFields, qFilterArr);
        // Hook where subclasses can narrow the dimensions; by default every queried row is kept.
        List<DynamicObject> finalDataList = filterDimItemsList(objColl);
        return createComboItems(finalDataList);
    }

    /**
     * 初始化币别成员下拉列表数据
     */
    protected List<ComboItem> initMemberItemsList(QFilter[] qFilterArr) {
        String selectFields = String.join(",", "id", "name");
        DynamicObjectCollection objColl = QueryServiceHelper.query("fpm_member", selectFields, qFilterArr);
        return createComboItems(objColl);
    }

    /**
     * 初始化下拉列表数据
     */
    protected List<ComboItem> createComboItems(List<DynamicObject> objColl) {
        List<ComboItem> items = new ArrayList<>(objColl.size());
        for (DynamicObject obj : objColl) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(obj.getString("name")));
            // The value is the id as text, which matches the string default that initFilterItem
            // sets from currModelId.
            item.setValue(obj.getString("id"));
            items.add(item);
        }
        return items;
    }

    /**
     * 过滤维度下拉列表数据，默认不过滤
     */
    protected List<DynamicObject> filterDimItemsList(List<DynamicObject> dbDataList) {
        return dbDataList;
    }

    protected String getFilterMode() {
        ListCache listCache = new ListCache(getPageCache());
        // Falls back to -1 when the list cache has no filter mode, so the cached comparison value
        // becomes "-1".
        Integer filterMode = listCache.getFilterMode().orElse(-1);
        return String.valueOf(filterMode);
    }

    protected List<Long> getAuthBodySystemIds() {
        String systemIds = getPageCache().get(AUTH_BODY_SYSTEM_IDS);
        // With no cached ids, a fresh empty list is returned, so IN filters built from it carry no
        // ids.
        return EmptyUtil.isNoEmpty(systemIds) ? (List) SerializationUtils.fromJsonString(systemIds, List.class) : new ArrayList<>(10);
    }
}
