/*
 * Pre-save step of a supplement bill batch import that turns each row's dimension references from
 * names or numbers into member ids. beforeSave loads the fund plan system named by the first row.
 * It builds one map from dimension number to non-custom dimension and one from bill property to
 * custom dimension. Each row then goes through setMemberValue, which calls replaceNumberById for
 * the header report org and for each entry field. A row whose conversion throws is logged as
 * failed and dropped from the list, so only converted rows go on to save.
 */
package kd.tmc.fpm.formplugin.suppplement;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.mvc.controller.IFundSystemController;
import kd.tmc.fpm.business.mvc.controller.impl.IFundSystemControllerImpl;
import kd.tmc.fpm.business.service.dimension.ICustomDimSeqService;
import kd.tmc.fpm.business.service.dimension.impl.CustomDimSeqServiceImpl;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.property.SupplementBillProp;

public class SupplementBillImport extends BatchImportPlugin {

    /**
     * Created on first use by getOrCreateSystemController and reused for later loads on this
     * instance.
     */
    private IFundSystemController fundSystemController;

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        // Only the first row's system is read, and it is applied to every row, so billdatas must
        // hold at least one row. A missing or unknown system throws out of beforeSave rather than
        // being logged against one row.
        FundPlanSystem fundPlanSystem = getFundSystem(billdatas.get(0));

        // Collectors.toMap throws IllegalStateException if two non-custom dimensions share a
        // number.
        Map<String, Dimension> dimensionMap = fundPlanSystem.getDimList().stream()
                .filter(dimension -> !dimension.getDimType().isCustomDim())
                .collect(Collectors.toMap(t -> t.getNumber(), Function.identity()));

        Map<String, Dimension> propCustomDimensionMap = getCustomDimensionMap(fundPlanSystem);
        Iterator<ImportBillData> iterator = billdatas.iterator();
        while (iterator.hasNext()) {
            String message = null;
            ImportBillData rowData = iterator.next();
            JSONObject data = rowData.getData();
            try {
                setMemberValue(data, dimensionMap, propCustomDimensionMap);
            } catch (Exception exc) {
                // An exception with no message, such as a bare NullPointerException, is logged by
                // its toString, so the failure text is not empty.
                message = StringUtils.isNotEmpty(exc.getMessage()) ? exc.getMessage() : exc.toString();
            } finally {
                if (StringUtils.isNotEmpty(message)) {
                    logger.log(rowData.getStartIndex(), message).fail();
                    // Removing through the iterator keeps the loop valid and keeps the failed row
                    // out of the save; values already rewritten in that row are dropped with it.
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Maps each custom dimension to the supplement bill property of the storage slot it occupies.
     * loadCustomDimSeqMap gives the slot number by dimension id, and
     * SUPPLEMENT_BILL_CUSTOM_PROP_MAP turns that slot into the property name used as the key.
     */
    private Map<String, Dimension> getCustomDimensionMap(FundPlanSystem fundPlanSystem) {
        ICustomDimSeqService iCustomDimSeqService = FpmServiceFactory.getBizService(ICustomDimSeqService.class);
        // 自定义维度槽位
        Map<Long, Integer> customDimSeqMap = iCustomDimSeqService.loadCustomDimSeqMap(fundPlanSystem.getId());
        List<Dimension> customDimensionList = fundPlanSystem.getDimList().stream()
                .filter(dimension -> dimension.getDimType().isCustomDim())
                .collect(Collectors.toList());
        Map<String, Dimension> propCustomDimensionMap = new HashMap<>(3);
        for (Dimension dimension : customDimensionList) {
            Integer storeSeq = customDimSeqMap.get(dimension.getId());
            String prop = CustomDimSeqServiceImpl.SUPPLEMENT_BILL_CUSTOM_PROP_MAP.get(storeSeq);
            propCustomDimensionMap.put(prop, dimension);
        }
        return propCustomDimensionMap;
    }

    private FundPlanSystem getFundSystem(ImportBillData importBillData) {
        JSONObject jsonObject = importBillData.getData();
        Map<String, Object> system = (Map<String, Object>) jsonObject.get("system");
        if (system == null) {
            throw new KDBizException(ResManager.loadKDString("体系为必要字段，请填写正确的体系", "SupplementBillImport_0", "tmc-fpm-formplugin", new Object[0]));
        }
        Object importprop = system.get("importprop");
        Object filterValue;
        QFilter qFilter;
        // Only importprop "name" matches by name; any other value, including a missing one,
        // matches by number.
        if ("name".equals(importprop)) {
            filterValue = system.get("name");
            qFilter = new QFilter("name", "=", filterValue);
        } else {
            filterValue = system.get("number");
            qFilter = new QFilter("number", "=", filterValue);
        }
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("fpm_bodysysmanage", new QFilter[]{qFilter}, null, -1);
        if (ids.size() == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("导入失败，系统中不存在编码或名称为%s的体系记录，请确认。", "SupplementBillImport_1", "tmc-fpm-formplugin", new Object[0]), filterValue));
        }
        // When several systems match, the first primary key returned is used.
        return getOrCreateSystemController().loadSystem((Long) ids.get(0));
    }

    /**
     * Rewrites in place the header reportorg and, for each entry row, every field listed in
     * ENTRY_IMPORT_PROP_DIM_TYPE_MAP (looked up by dimension number) or CUSTOMER_LIST (looked up
     * by property). Fields absent from the row are skipped, and the first unresolved value throws
     * and ends processing of that row.
     */
    private void setMemberValue(Map<String, Object> importData,
                                Map<String, Dimension> dimensionMap,
                                Map<String, Dimension> propCustomDimensionMap) {
        // 表头报表组织
        Map<String, Object> orgMap = (Map<String, Object>) importData.get("reportorg");
        replaceNumberById(orgMap, dimensionMap.get(DimsionEnums.ORG.getNumber()));
        JSONArray jsonArray = (JSONArray) importData.get("entryentity");
        for (Object entryMember : jsonArray) {
            Map<String, Object> entryMap = (Map<String, Object>) entryMember;
            for (Map.Entry<String, String> entry : SupplementBillProp.ENTRY_IMPORT_PROP_DIM_TYPE_MAP.entrySet()) {
                String prop = entry.getKey();
                if (!entryMap.containsKey(prop)) {
                    continue;
                }
                String dimensionNumber = entry.getValue();
                Dimension dimension = dimensionMap.get(dimensionNumber);
                Map<String, Object> objectMap = (Map<String, Object>) entryMap.get(prop);
                replaceNumberById(objectMap, dimension);
            }
            for (String customProp : SupplementBillProp.CUSTOMER_LIST) {
                if (!entryMap.containsKey(customProp)) {
                    continue;
                }
                // A custom property with no dimension in the current system gives a null
                // dimension, so replaceNumberById fails and beforeSave rejects the row.
                Dimension dimension = propCustomDimensionMap.get(customProp);
                Map<String, Object> objectMap = (Map<String, Object>) entryMap.get(customProp);
                replaceNumberById(objectMap, dimension);
            }

        }

    }

    /**
     * Values already given by id are left as they are. Otherwise importprop is switched to id, and
     * the id of the first member in getAllDimMemberList order whose name or number equals the
     * given text exactly is written under id. For example, {importprop: number, number: A01}
     * becomes {importprop: id, number: A01, id: <that member's id>}. No match throws with the text
     * and the dimension name.
     */
    private void replaceNumberById(Map<String, Object> importData, Dimension dimension) {
        String importProp = (String) importData.get("importprop");
        if ("id".equals(importProp)) {
            return;
        }
        importData.put("importprop", "id");
        String filterValue;
        if ("name".equals(importProp)) {
            filterValue = (String) importData.get("name");
            Optional<DimMember> findByName = dimension.getAllDimMemberList().stream().filter(dimMember -> dimMember.getName().equals(filterValue))
                    .findFirst();
            if (findByName.isPresent()) {
                DimMember dimMember = findByName.get();
                importData.put("id", dimMember.getId());
                return;
            }
        } else {
            filterValue = (String) importData.get("number");
            Optional<DimMember> findByNumber = dimension.getAllDimMemberList().stream().filter(dimMember -> dimMember.getNumber().equals(filterValue))
                    .findFirst();
            if (findByNumber.isPresent()) {
                DimMember dimMember = findByNumber.get();
                importData.put("id", dimMember.getId());
                return;
            }
        }
        throw new KDBizException(String.format(ResManager.loadKDString("导入失败，对应体系下不存在编码或名称为%1$s的%2$s成员信息，请确认。", "SupplementBillImport_2", "tmc-fpm-formplugin", new Object[0]), filterValue, dimension.getName()));
    }
    
    /**
     * Lazily creates the controller, so the plugin builds it only when a system is loaded.
     */
    private IFundSystemController getOrCreateSystemController() {
        if (null == fundSystemController) {
            fundSystemController = new IFundSystemControllerImpl();
        }
        return fundSystemController;
    }

}
