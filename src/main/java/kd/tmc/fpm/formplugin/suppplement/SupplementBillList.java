/*
 * List plugin for supplement bills that narrows rows to permitted report orgs and shapes columns
 * to the selected fund plan system. The three getters give the base list the entity name and the
 * system and org property names. setFilter records the chosen system and org ids in the page cache
 * and appends the permission filter. beforeCreateListColumns loads the system whose id is cached
 * under currModelId, renames dimension columns after that system's dimensions and removes columns
 * for dimensions it lacks.
 */
package kd.tmc.fpm.formplugin.suppplement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.controller.IFundSystemController;
import kd.tmc.fpm.business.mvc.controller.impl.IFundSystemControllerImpl;
import kd.tmc.fpm.business.service.dimension.ICustomDimSeqService;
import kd.tmc.fpm.business.service.dimension.impl.CustomDimSeqServiceImpl;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.property.SupplementBillProp;
import kd.tmc.fpm.formplugin.common.FpmFilterBaseList;

public class SupplementBillList extends FpmFilterBaseList {

    private IFundSystemController fundSystemController;

    @Override
    protected String getAuthEntityName() {
        return "fpm_supplement_bill";
    }

    @Override
    protected String getBodySystemProp() {
        return "system";
    }

    @Override
    protected String getReportOrgProp() {
        return "reportorg";
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        List<QFilter> qFilters = e.getQFilters();
        // Only the first filter whose property starts with system is looked at, and its value is
        // cached only when it filters on system.id itself.
        Optional<QFilter> optionalQFilter = qFilters.stream().filter(i -> i.getProperty().startsWith("system")).findFirst();
        if (optionalQFilter.isPresent()) {
            QFilter systemFilter = optionalQFilter.get();
            String property = systemFilter.getProperty();
            if ("system.id".equals(property)) {
                getPageCache().put("LIST_SELECTED_SYSTEM_CACHE_KEY", systemFilter.getValue().toString());
            }
        }

        Optional<QFilter> orgOptionalQFilter = qFilters.stream().filter(i -> i.getProperty().startsWith("reportorg")).findFirst();
        if (orgOptionalQFilter.isPresent()) {
            QFilter orgQFilter = orgOptionalQFilter.get();
            String property = orgQFilter.getProperty();
            if ("reportorg.id".equals(property)) {
                Object value = orgQFilter.getValue();
                // An empty org value is not written, so any org id cached earlier stays.
                if(EmptyUtil.isNoEmpty(value)){
                    getPageCache().put("LIST_SELECTED_ORG_CACHE_KEY", value.toString());
                }
            }
        }
        // Added on every call, whatever the user picked, so only rows whose reportorg is in
        // getAuthMemberOrgIds are listed.
        qFilters.add(new QFilter("reportorg", "in", getAuthMemberOrgIds()));
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);

        // With no currModelId in the page cache, the columns stay as the parent built them.
        Object currentSystemId = getPageCache().get("currModelId");
        if (currentSystemId == null) {
            return;
        }
        FundPlanSystem fundPlanSystem = getOrCreateSystemController().loadSystem(Long.parseLong(currentSystemId.toString()));

        List<Dimension> dimList = fundPlanSystem.getDimList();
        Optional<Dimension> companyDimOptional = dimList.stream()
                .filter(dimension -> dimension.getDimType().isCompany())
                .findAny();
        Optional<Dimension> settlementDimOptional = dimList.stream()
                .filter(dimension -> dimension.getDimType().isSettlementType())
                .findAny();

        // Collectors.toMap throws IllegalStateException if two detail dimensions share a number.
        Map<String, Dimension> detailDimensionMap = dimList.stream()
                .filter(dimension -> dimension.getDimType().isDetailDim())
                .collect(Collectors.toMap(Dimension::getNumber, Function.identity()));

        ICustomDimSeqService iCustomDimSeqService = FpmServiceFactory.getBizService(ICustomDimSeqService.class);
        // 自定义维度槽位
        Map<Long, Integer> customDimSeqMap = iCustomDimSeqService.loadCustomDimSeqMap(fundPlanSystem.getId());
        // Copied so removals do not touch the shared constant. It starts with every custom
        // property, and each one a custom dimension occupies is struck off, leaving only unused
        // slots for removal below.
        List<String> customPropListNeedRemove =
                new ArrayList<>(SupplementBillProp.CUSTOMER_LIST);
        List<Dimension> customDimensionList = fundPlanSystem.getDimList().stream()
                .filter(dimension -> dimension.getDimType().isCustomDim())
                .collect(Collectors.toList());
        for (Dimension dimension : customDimensionList) {
            Integer storeSeq = customDimSeqMap.get(dimension.getId());
            String prop = CustomDimSeqServiceImpl.SUPPLEMENT_BILL_CUSTOM_PROP_MAP.get(storeSeq);
            // The column key is the slot property plus .name, so property p gives p.name, and that
            // column's caption becomes the dimension's name.
            String columnProp = String.join(".", prop, "name");
            IListColumn listColumn = args.getListColumn(columnProp);
            listColumn.setCaption(new LocaleString(dimension.getName()));
            customPropListNeedRemove.remove(prop);

        }

        for (Map.Entry<String, String> entry :
                SupplementBillProp.ENTRY_DETAIL_DIMENSION_NUMBER_MAP_FOR_LIST.entrySet()) {
            String prop = entry.getKey();
            String dimensionNumber = entry.getValue();
            // Detail columns whose dimension the system lacks keep their caption.
            if (!detailDimensionMap.containsKey(dimensionNumber)) {
                continue;
            }
            Dimension dimension = detailDimensionMap.get(dimensionNumber);
            IListColumn listColumn = args.getListColumn(prop);
            listColumn.setCaption(new LocaleString(dimension.getName()));
        }

        // Removal matches by key prefix, so every column whose key starts with settlement goes
        // when the system has no settlement-type dimension; company columns follow the same rule.
        if (!settlementDimOptional.isPresent()) {
            args.getListColumns().removeIf(listColumn -> listColumn.getListFieldKey().startsWith("settlement"));
        }
        if (!companyDimOptional.isPresent()) {
            args.getListColumns().removeIf(listColumn -> listColumn.getListFieldKey().startsWith("company"));
        }
        // Each leftover custom slot loses every column whose key begins with its property.
        for (String prop : customPropListNeedRemove) {
            args.getListColumns().removeIf(listColumn -> listColumn.getListFieldKey().startsWith(prop));
        }
    }

    /**
     * Built on the first call and reused for this plugin instance.
     */
    private IFundSystemController getOrCreateSystemController() {
        if (null == fundSystemController) {
            fundSystemController = new IFundSystemControllerImpl();
        }
        return fundSystemController;
    }
}
