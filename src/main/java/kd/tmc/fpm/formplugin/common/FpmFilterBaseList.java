/*
 * Drives the filter panel of a list page so that the model, report-organization and currency
 * filters only offer data the user is authorized for under the currently selected model.
 * Authorized model ids, authorized organization ids and the current model id are kept in the page
 * cache as strings, so every event handler can rebuild the same state from it. filterContainerInit
 * fills the filter items once for each filter mode. A search click records the chosen model and
 * refills the items, and an F7 picker gets query filters built from the cached lists. Subclasses
 * supply the field-name prefixes, and a prefix left null switches that filter off.
 */
package kd.tmc.fpm.formplugin.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IPageCache;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.mvc.converter.DimensionPOConverter;
import kd.tmc.fpm.common.bean.UserAuthModel;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.utils.system.DefaultModelHelper;

/**
 * @Description: 列表过滤基类，按当前模型过滤模型、组织及币种
 */
public abstract class FpmFilterBaseList extends AbstractTmcListPlugin{
    /**
     * Page-cache key for the JSON list of model ids the user may see.
     */
    protected static final String AUTH_BODY_SYSTEM_IDS = "authBodySystemIds";
    /**
     * Page-cache key for the JSON list of authorized report-organization member ids.
     */
    protected static final String AUTH_MEMBER_ORG_IDS = "authMemberOrgIds";
    /**
     * Page-cache key for the current model id, stored as its string form.
     */
    protected static final String CURR_MODEL_ID = "currModelId";
    /**
     * Kept from filterContainerInit so that filterContainerSearchClick can rebuild the filter
     * items, which means a search click must come after init.
     */
    protected FilterContainerInitArgs initArgs;
    /**
     * May hold a String (from the cache or a search value) or a Long (from the default-model
     * lookup), so every reader goes through toString before use.
     */
    private Object currModelId = null;

    /**
     * 获取当前权限控制实体字段名
     *
     * @return 权限字段
     */
    protected abstract String getAuthEntityName();

    /**
     * 获取当前账簿过滤字段名
     *
     * @return 账簿字段
     */
    protected String getBodySystemProp() {
        return null;
    }

    /**
     * 获取当前报表组织过滤字段名
     *
     * @return 组织字段
     */
    protected String getReportOrgProp() {
        return null;
    }

    /**
     * 获取当前币种过滤字段名
     *
     * @return 币种字段
     */
    protected String getCurrencyProp() {
        return null;
    }

    /**
     * 是否需要检查权限管理员
     *
     * @return 是否需要
     */
    protected boolean authSystemManager() {
        return false;
    }

    protected Object getCurrModelId() {
        return currModelId;
    }

    /**
     * The "init" flag in the page cache makes initFilterItem run once per filter mode. For
     * example, with cached mode "0" and a new mode "1", the flag is removed and the items are
     * built again for that mode.
     */
    public void filterContainerInit(FilterContainerInitArgs args) {
        this.initArgs = args;
        String filterMode = getFilterMode();
        // 在不同 filterMode 下，需要重新初始化，获取不同的系统以及组织
        if (!Objects.equals(getPageCache().get("filterMode"), filterMode)) {
            getPageCache().remove("init");
        }
        getPageCache().put("filterMode", filterMode);
        if (getPageCache().get("init") == null) {
            getPageCache().put("init", "true");
            this.initFilterItem(args);
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        IPageCache pageCache = this.getPageCache();
        // Reloaded from the cache on every picker open, because the field can be stale in this
        // event.
        currModelId = pageCache.get(CURR_MODEL_ID);

        String systemProp = getBodySystemProp();
        String reportOrgProp = getReportOrgProp();
        String currencyProp = getCurrencyProp();
        // 账簿校验
        if (systemProp != null && fieldName.startsWith(systemProp)) {
            QFilter filter = new QFilter("id", QCP.in, getAuthBodySystemIds());
            args.getQfilters().add(filter);
            return;
        }

        // 组织校验，如果当前没有选中模型，那就都看不见数据，备注: 这里只是过滤，搜索的时候才记录筛选的现有模型id
        if (reportOrgProp != null && fieldName.startsWith(reportOrgProp)) {
            // Organization members are limited to authorized ids, enabled members, the current
            // model and the ORG dimension type.
            List<QFilter> qFilterList = new ArrayList<>(2);
            // 如果当前没有选中模型，那就都看不见数据
            if (EmptyUtil.isEmpty(currModelId)) {
                qFilterList.add(new QFilter("bodysystem", QCP.equals, -1));
            } else {
                // 新增模型的过滤
                qFilterList.add(new QFilter("id", QCP.in, getAuthMemberOrgIds()));
                qFilterList.add(new QFilter("enable", QCP.equals, "1"));
                // Long.valueOf needs a numeric model id and throws NumberFormatException
                // otherwise.
                qFilterList.add(new QFilter("bodysystem", QCP.equals, Long.valueOf(currModelId.toString())));
                qFilterList.add(new QFilter("dimtype", QCP.equals, DimsionEnums.ORG.getNumber()));
            }
            // 报表组织
            args.getQfilters().clear();
            args.getQfilters().addAll(qFilterList);
            return;
        }

        // 币种校验，如果当前没有选中模型，那就都看不见数据，备注: 这里只是过滤，搜索的时候才记录筛选的现有模型id
        if (currencyProp != null && fieldName.startsWith(currencyProp)) {
            // The currency branch appends to the existing filters instead of replacing them, and
            // it does not apply the authorized-organization list.
            List<QFilter> qFilterList = new ArrayList<>(10);
            // 如果当前没有选中模型，那就都看不见数据
            if (EmptyUtil.isEmpty(currModelId)) {
                qFilterList.add(new QFilter("bodysystem", QCP.equals, -1));
            } else {
                qFilterList.add(new QFilter("enable", QCP.equals, "1"));
                qFilterList.add(new QFilter("bodysystem", QCP.equals, Long.valueOf(currModelId.toString())));
                qFilterList.add(new QFilter("dimtype", QCP.equals, DimsionEnums.CURRENCY.getNumber()));
            }
            args.getQfilters().addAll(qFilterList);
        }
    }

    /**
     * The "customfilter" entry is absent when no custom conditions are set, so the null check
     * skips model tracking in that case. The filter items are still rebuilt.
     */
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        Map<String, List<Map<String, List<Object>>>> filterValue = args.getFilterValues();
        List<Map<String, List<Object>>> customFilterList = filterValue.get("customfilter");
        if (customFilterList != null) {
            this.customSearchClickFilter(customFilterList);
        }

        // 重新刷新过滤项数据
        this.initFilterItem(initArgs);
    }

    /**
     * 获取当前授权的模型组织
     *
     * @return 授权的原报表组织id集合
     */
    protected List<Long> getAuthMemberOrgIds() {
        // When nothing is cached, an empty list is returned, so any "id in" filter built from it
        // matches no rows.
        String orgIds = getPageCache().get(AUTH_MEMBER_ORG_IDS);
        return EmptyUtil.isNoEmpty(orgIds) ? SerializationUtils.fromJsonString(orgIds, List.class) : new ArrayList<>(10);
    }

    /**
     * 获取当前授权的账簿
     *
     * @return 授权的账簿id集合
     */
    protected List<Long> getAuthBodySystemIds() {
        // Same fallback as the organization list: an empty cache gives an empty list, and the
        // model picker shows nothing.
        String systemIds = getPageCache().get(AUTH_BODY_SYSTEM_IDS);
        return EmptyUtil.isNoEmpty(systemIds) ? SerializationUtils.fromJsonString(systemIds, List.class) : new ArrayList<>(10);
    }

    /**
     * 当前子单据模型编码搜索添加自定义条件
     *
     * @param customFilterList 自定义控件条件里的过滤
     */
    protected void customSearchClickFilter(List<Map<String, List<Object>>> customFilterList) {
        // 1.先获取当前选中的模型的过滤条件
        boolean systemIsChanged = Boolean.FALSE;
        // The cached model id is read once before the loop, so every condition is compared with
        // the model that was active before this search.
        String systemCache = getPageCache().get(CURR_MODEL_ID);
        for (Map<String, List<Object>> map : customFilterList) {
            // Only the first FieldName and Value are read. Each condition map must contain both
            // keys, or get returns null and size() throws.
            String fieldName = map.get("FieldName").size() > 0 ? map.get("FieldName").get(0).toString() : "";
            String value = map.get("Value").size() > 0 ? map.get("Value").get(0).toString() : "";
            if (getBodySystemProp() != null && fieldName.startsWith(getBodySystemProp()) && EmptyUtil.isNoEmpty(value)) {
                if (!Objects.equals(value, systemCache)) {
                    systemIsChanged = Boolean.TRUE;
                }
                // 记录当前筛选的现有模型id,没得话用以初始化组织的id
                currModelId = value;
                getPageCache().put(CURR_MODEL_ID, currModelId.toString());
                DefaultModelHelper.save(Long.valueOf(value));
            }
        }
        // 更换了筛选模型，需要将过滤的现有组织清空
        if (systemIsChanged) {
            //  过滤报表组织
            customFilterList.removeIf(t -> getReportOrgProp() != null && t.get("FieldName").size() > 0 && t.get("FieldName").get(0).toString().startsWith(getReportOrgProp()));
        }
    }

    /**
     * 根据配置初始化当前需要设置过滤条件的属性
     *
     * @param args 初始化参数
     */
    protected void initFilterItem(FilterContainerInitArgs args) {
        // Authorization is loaded only when a model column exists and no model is chosen yet.
        // After a search has set the model, the cached authorized lists are reused as they are.
        String systemProp = getBodySystemProp();
        String reportOrgProp = getReportOrgProp();
        String currencyProp = getCurrencyProp();
        // 需要过滤的模型以及数据进行分开处理
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        FilterColumn systemColumn = filterColumns.stream().filter(f -> systemProp != null && f.getFieldName().startsWith(systemProp)).findFirst().orElse(null);
        // 模型为空, 给模型以及组织过滤条件
        if (systemColumn != null && EmptyUtil.isEmpty(currModelId)) {
            // 是否需要进一步检查权限管理员信息
            if (authSystemManager()) {
                this.initAuthSystems();
            } else {
                this.initAuthSystemAndOrgMembers();
            }
        }

        // 过滤条件信息
        for (FilterColumn filterColumn : filterColumns) {
            // Every common filter column is cast to CommonFilterColumn, so another column type
            // would throw ClassCastException here.
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if (systemProp != null && fieldName.startsWith(systemProp)) {
                this.initBodySystemFilter(commonFilterColumn);
            } else if (reportOrgProp != null && fieldName.startsWith(reportOrgProp)) {
                this.initReportOrgFilter(commonFilterColumn);
            } else if (currencyProp != null && fieldName.startsWith(currencyProp)) {
                this.initCurrencyFilter(commonFilterColumn);
            }
        }
    }

    /**
     * 初始化默认的授权模型以及其下的有权限查看的 可用组织
     */
    private void initAuthSystemAndOrgMembers() {
        // 当前权限信息(过滤选中单据/子单据上边数据信息)
        UserAuthModel authModel = ModelHelper.getAuthScopeModel(this.getView().getFormShowParameter().getAppId(), this.getAuthEntityName());
        IPageCache pageCache = getPageCache();
        List<Long> systemIds = authModel.getSystemIds();
        List<Long> reportOrgIds = authModel.getOrgIds();
        pageCache.put(AUTH_BODY_SYSTEM_IDS, SerializationUtils.toJsonString(systemIds));
        pageCache.put(AUTH_MEMBER_ORG_IDS, SerializationUtils.toJsonString(reportOrgIds));
        // 如果模型的权限id不为空,就赋值给当前模型
        if (!systemIds.isEmpty()) {
            this.currModelId = DefaultModelHelper.getDefaultSystemIfExist(systemIds);
            pageCache.put(CURR_MODEL_ID, currModelId.toString());
        }

    }

    /**
     * 初始化默认的授权模型,需要检查当前用户是否是权限管理员
     */
    private void initAuthSystems() {
        // 当前权限信息(过滤选中单据/子单据上边数据信息)
        UserAuthModel authModel = ModelHelper.getAuthScopeModelWithCheckManager(this.getView().getFormShowParameter().getAppId(), this.getAuthEntityName());
        IPageCache pageCache = getPageCache();
        List<Long> systemIds = authModel.getSystemIds();
        List<Long> reportOrgIds = authModel.getOrgIds();
        pageCache.put(AUTH_BODY_SYSTEM_IDS, SerializationUtils.toJsonString(systemIds));
        pageCache.put(AUTH_MEMBER_ORG_IDS, SerializationUtils.toJsonString(reportOrgIds));
        // 当前模型为空时使用默认模型
        Long systemId = DefaultModelHelper.getDefaultSystemIfExist(systemIds);
        // The default model replaces currModelId only while currModelId is still empty, so an
        // existing selection is kept.
        if (EmptyUtil.isNoEmpty(systemId) && EmptyUtil.isEmpty(currModelId)) {
            this.currModelId = systemId;
            getPageCache().put(CURR_MODEL_ID, currModelId.toString());
        }
    }

    /**
     * 初始化模型过滤项，默认显示当前模型（F7 视图下不处理）
     *
     * @param commonFilterColumn 筛选条件
     */
    protected void initBodySystemFilter(CommonFilterColumn commonFilterColumn) {
        // In an F7 view the combo items and the default value are left as they are.
        if (Objects.equals(this.getView().getFormShowParameter().getCustomParam("viewtype"), "f7")) {
            return;
        }
        // 初始化所有的模型系统
        commonFilterColumn.setDefaultValue(currModelId != null ? currModelId.toString() : "");
        // The model combo lists the authorized models, ordered by number, and defaults to the
        // current model or to blank.
        DynamicObjectCollection objColl = QueryServiceHelper.query("fpm_bodysysmanage", "id,name", new QFilter("id", QCP.in, getAuthBodySystemIds()).toArray(), "number");
        commonFilterColumn.setComboItems(this.createComboItems(objColl));
    }

    /**
     * 初始化组织过滤项，为当前模型下有权限的原报表组织（F7 视图下不处理）
     *
     * @param commonFilterColumn 筛选条件
     */
    protected void initReportOrgFilter(CommonFilterColumn commonFilterColumn) {
        if (Objects.equals(this.getView().getFormShowParameter().getCustomParam("viewtype"), "f7")) {
            return;
        }
        // 现有模型对应的所有原报表组织
        commonFilterColumn.setDefaultValue("");
        // With no model there are no organization choices. The organization and currency checks
        // test for null, while initFilterItem tests for emptiness.
        if (currModelId == null) {
            commonFilterColumn.setComboItems(new ArrayList<>(0));
        } else {
            // 过滤条件(加上模型的过滤)
            QFilter qFilter = new QFilter("id", QCP.in, getAuthMemberOrgIds()).and("bodysystem", QCP.equals, Long.valueOf(currModelId.toString()));
            DynamicObjectCollection objColl = QueryServiceHelper.query("fpm_member", "id,name", qFilter.toArray());
            commonFilterColumn.setComboItems(this.createComboItems(objColl));
        }
    }

    /**
     * 初始化币别过滤项，为当前模型下启用的币别（F7 视图下不处理）
     *
     * @param commonFilterColumn 筛选条件
     */
    protected void initCurrencyFilter(CommonFilterColumn commonFilterColumn) {
        if (Objects.equals(this.getView().getFormShowParameter().getCustomParam("viewtype"), "f7")) {
            return;
        }
        // 现有模型对应的所有启用币别
        commonFilterColumn.setDefaultValue("");
        if (currModelId == null) {
            commonFilterColumn.setComboItems(new ArrayList<>(0));
        } else {
            // 过滤条件(加上模型的过滤)
            QFilter qFilter = new QFilter("enable", QCP.equals, "1").and("dimtype", QCP.equals, DimsionEnums.CURRENCY.getNumber()).and("bodysystem", QCP.equals, Long.valueOf(currModelId.toString()));
            DynamicObjectCollection objColl = QueryServiceHelper.query("fpm_member", "id,name", qFilter.toArray());
            commonFilterColumn.setComboItems(this.createComboItems(objColl));
        }
    }

    /**
     * 构造字段的下拉项
     *
     * @param objColl 应该对应id, name两个字段
     * @return 下拉项
     */
    protected List<ComboItem> createComboItems(DynamicObjectCollection objColl) {
        // Each row becomes one item with the name as caption and the id as value, in query order.
        List<ComboItem> items = new ArrayList<>(10);
        for (DynamicObject obj : objColl) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(obj.getString("name")));
            item.setValue(obj.getString("id"));
            items.add(item);
        }
        return items;
    }

    /**
     * 获取当前可用的过滤模式
     *
     * @return filterMode
     */
    protected String getFilterMode() {
        // Gives the list's filter mode as a string, "0" when none is set. filterContainerInit
        // compares this string to detect a mode change.
        return String.valueOf(new ListCache(getPageCache()).getFilterMode().orElse(0));
    }

    /**
     * 查找用户可见的组织，如果选中了父级，则默认加入子集
     *
     * @param authMemberOrgIds 用户可见
     * @param systemId         当前模型
     * @return 所有可查看的组织节点（含子级）
     */
    protected List<DimMember> loadOrgWithAllChild(List<Long> authMemberOrgIds, Long systemId) {
        // The set guards against duplicates. Each organization is added once, whether it reaches
        // the list as an authorized member or as a child.
        List<DimMember> result = new ArrayList<>(authMemberOrgIds.size());
        Set<Long> allOrgId = new HashSet<>(authMemberOrgIds.size());
        QFilter qFilter = new QFilter("bodysystem", QCP.equals, systemId);
        qFilter.and("number", QCP.equals, DimsionEnums.ORG.getNumber());
        // Looks up the ORG dimension of the given model. If there is none, the result is empty,
        // and only the first key is used.
        List<Object> dimensionIds = QueryServiceHelper.queryPrimaryKeys("fpm_dimension", qFilter.toArray(), null, -1);
        if (dimensionIds.size() == 0) {
            return result;
        }
        Dimension dimension = getDimension((Long) dimensionIds.get(0));
        for (Long orgId : authMemberOrgIds) {
            // 找到所有的组织成员对象主数据
            DimMember member = dimension.getDimMemberByDimId(DimMember.class, orgId);
            // Authorized ids that are not members of this dimension are skipped.
            if (member == null) {
                continue;
            }
            if (allOrgId.add(orgId)) {
                result.add(member);
            }
            // 未单独授权的子级随父级一并加入
            List<DimMember> allChildMember = member.getAllChildMember();
            allChildMember.forEach(e -> {
                // Children that are authorized in their own right are skipped here and added when
                // their own id is reached. For example, with authorized ids [A, C] and A's
                // children B and C, the loop adds A, then B, then C, giving [A, B, C].
                if (!authMemberOrgIds.contains(e.getId()) && allOrgId.add(e.getId())) {
                    result.add(e);
                }
            });
        }
        return result;
    }

    private Dimension getDimension(Long dimensionId) {
        // The dimension's "basedata" value picks the DimsionEnums entry, and that entry's metadata
        // entity holds the member rows.
        DynamicObject mainDimension = TmcDataServiceHelper.loadSingle(dimensionId, "fpm_dimension");
        String dimensionType = mainDimension.getString("basedata");
        DimsionEnums dimensionEnum = DimsionEnums.getDimsionByNumber(dimensionType);
        // Member rows are limited to this dimension and to the model it belongs to. They are then
        // loaded in full and turned into a Dimension domain object.
        QFilter dimFilter = new QFilter("dimension", QCP.equals, mainDimension.getPkValue()).and("bodysystem", QCP.equals, mainDimension.getLong("bodysystem.id"));
        List<Object> memIds = QueryServiceHelper.queryPrimaryKeys(dimensionEnum.getMetadata(), dimFilter.toArray(), null, -1);
        DynamicObject[] memberArr = TmcDataServiceHelper.load(memIds.toArray(), EntityMetadataCache.getDataEntityType(dimensionEnum.getMetadata()));
        return DimensionPOConverter.convertToMainDimension(mainDimension, Arrays.asList(memberArr));
    }
}
