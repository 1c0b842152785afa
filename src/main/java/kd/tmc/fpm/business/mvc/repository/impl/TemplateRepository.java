/*
 * Maps report templates to and from the fpm_template entity. load and loadBak convert a stored row
 * through TemplateVOConverter, and loadTemplateBak then fills in the filter dimensions from the
 * template's system. save writes a template back field by field. It first reloads the existing row
 * by id or creates a new one, then rebuilds every entry collection from the template so removed
 * items disappear. Each referenced id becomes a loaded base data object via ref and multi, and the
 * generated id is finally copied back onto the template.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.mvc.converter.TemplateVOConverter;
import kd.tmc.fpm.business.mvc.converter.utils.TypeEnumUtil;
import kd.tmc.fpm.common.enums.TemplateDimBDTypeEnum;

/**
 * 模板读写：模板行与设计界面同字段。
 */
public class TemplateRepository implements kd.tmc.fpm.business.mvc.repository.ITemplateRepository {

    /**
     * Entity of stored templates; also the target entity of the stat analysis template references,
     * which point at other rows of this same entity.
     */
    private static final String ENTITY = "fpm_template";

    /**
     * A null id yields null without any query; a found row goes straight to the converter, with
     * none of the system completion done in loadTemplateBak.
     */
    @Override
    public ReportTemplate load(Long templateId) {
        DynamicObject row = templateId == null ? null : BusinessDataServiceHelper.loadSingle(templateId, ENTITY);
        return row == null ? null : TemplateVOConverter.convertManageDataToTemplate(row);
    }

    /**
     * Completion needs a system id, so a backup without one is returned exactly as loaded, and a
     * missing backup as null.
     */
    @Override
    public ReportTemplate loadTemplateBak(Long templateBakId) {
        ReportTemplate template = loadBak(templateBakId);
        if (template != null && template.getSystemId() != null) {
            // callers read the filter dimensions of the row and column layout, as a report's template has them
            ReportRepository.completeTemplate(template, new ReportRepository().loadSystem(template.getSystemId()));
        }
        return template;
    }

    /** The backed-up template as stored, its layout not yet laid out into row and column dimensions. */
    ReportTemplate loadBak(Long templateBakId) {
        DynamicObject row = templateBakId == null ? null : BusinessDataServiceHelper.loadSingle(templateBakId, "fpm_template_bak");
        return row == null ? null : TemplateVOConverter.convertManageDataToTemplate(row);
    }

    /**
     * Every list that is iterated or streamed below must not be null; getDimLayout alone is
     * checked first. Enum-valued fields are stored as their number, or null when unset.
     */
    @Override
    public void save(ReportTemplate template) {
        // A template without an id, or whose lookup returns no row, is written as a new row.
        DynamicObject row = template.getId() == null ? null : BusinessDataServiceHelper.loadSingle(template.getId(), ENTITY);
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        }
        // Reference fields hold loaded base data objects, not bare ids, so each reference set here
        // costs one lookup.
        row.set("model", ref("fpm_bodysysmanage", template.getSystemId()));
        row.set("number", template.getNumber());
        row.set("name", template.getMultiLanguageName());
        row.set("templatetype", template.getTemplateType() == null ? null : template.getTemplateType().getNumber());
        row.set("ismaintable", template.isMainTable());
        row.set("startcell", template.getStartLocation());
        row.set("maxnum", template.getMaxLineCount());
        row.set("amountunit", template.getAmountUnit() == null ? null : template.getAmountUnit().getNumber());
        row.set("enable", template.isEnable());
        row.set("isincludesum", template.isDetailIncludeSum());
        row.set("comment", template.getDescription());
        row.set("creator", ref("bos_user", template.getCreatorId()));
        row.set("releasestatus", template.isRelease());
        row.set("effectivedate", template.getEffectiveDate());
        row.set("templateuses", TypeEnumUtil.getNumberOrDefault(template.getTemplateUse()));
        row.set("smartgetvalset", template.getSmartGetValSetType() == null ? null : template.getSmartGetValSetType().getNumber());
        multi(row.getDynamicObjectCollection("user"), "bos_user", template.getUserIdList());
        // Templates without an id map to null and are dropped by multi, so unsaved stat analysis
        // templates are not linked.
        multi(row.getDynamicObjectCollection("statanalysistemplate"), ENTITY,
                template.getStatAnalysisTemplateList().stream().map(ReportTemplate::getId).collect(Collectors.toList()));
        DynamicObjectCollection reportTypes = row.getDynamicObjectCollection("reporttypeentry");
        // Each entry collection is cleared and recreated on every save, so the stored entries
        // mirror the template's lists; nothing is merged.
        reportTypes.clear();
        for (TemplateReportType type : template.getReportTypeList()) {
            DynamicObject entry = reportTypes.addNew();
            entry.set("e_reporttype", ref("fpm_orgreporttype", type.getReportTypeId()));
            // Reference position types are joined into one string of their numbers. For example,
            // types numbered A and B become "A,B", and an empty list stores an empty string.
            entry.set("refrencepos", type.getReferencePosTypeS().stream().map(item -> item.getNumber()).collect(Collectors.joining(",")));
            multi(entry.getDynamicObjectCollection("newreferencepos"), "fpm_member", type.getReferencePosIds());
            multi(entry.getDynamicObjectCollection("auxiliaryfield"), "fpm_auxiliaryfields", type.getAuxiliaryFieldIds());
            entry.set("consultseat", TypeEnumUtil.getNumberOrDefault(type.getConsultSeatType()));
            entry.set("e_refrenceorg", ref("fpm_orgreporttype", type.getReferenceReportTypeId()));
            entry.set("periodnum", type.getPeriodNum());
        }
        DynamicObjectCollection layoutRows = row.getDynamicObjectCollection("layoutentry");
        layoutRows.clear();
        // A template without a layout leaves the layout entries empty after the clear above.
        if (template.getDimLayout() != null) {
            for (TemplateLayout.LayoutInfo info : template.getDimLayout().getDimLayoutInfoList()) {
                DynamicObject entry = layoutRows.addNew();
                entry.set("layoutdim", ref("fpm_dimension", info.getDimensionId()));
                entry.set("dimtype", info.getDimLocation() == null ? null : info.getDimLocation().getNumber());
                entry.set("dimlevel", info.getLevel());
                entry.set("isopen", info.isExpand());
                entry.set("iscontaintotal", info.isIncludeSum());
                multi(entry.getDynamicObjectCollection("expandmember"), "fpm_member", info.getExpandMembers());
                // Stored inverted: the entity keeps a hide flag while the model keeps visibility.
                entry.set("dimhide", !info.isVisible());
                entry.set("memberscope", TypeEnumUtil.getNumberOrDefault(info.getScopeType()));
                entry.set("filterdim", info.isFilterDim());
                multi(entry.getDynamicObjectCollection("defaultfilter"), "fpm_member", info.getDefaultFilter());
            }
        }
        DynamicObjectCollection pageRows = row.getDynamicObjectCollection("pagedimentry");
        pageRows.clear();
        for (TemplateDim dim : template.getPageDimList()) {
            DynamicObject entry = pageRows.addNew();
            entry.set("pagedim", ref("fpm_dimension", dim.getDimensionId()));
            multi(entry.getDynamicObjectCollection("pagedimmember"), "fpm_member", dim.getMemberScope());
            entry.set("defaultdisplaymember", ref("fpm_member", dim.getDefaultDisplayMember()));
        }
        DynamicObjectCollection colRows = row.getDynamicObjectCollection("colentry");
        colRows.clear();
        for (TemplateDim dim : template.getColDimList()) {
            DynamicObject entry = colRows.addNew();
            // The chosen enum value is both the stored base data type and the entity that the
            // dimension id is loaded from. A detail dimension therefore resolves against the
            // DETAILPLAN entity and a plain one against the DIM entity.
            String bdType = (dim.isDetailDim() ? TemplateDimBDTypeEnum.DETAILPLAN : TemplateDimBDTypeEnum.DIM).getValue();
            entry.set("dimbdtype", bdType);
            entry.set("dimbd", ref(bdType, dim.getDimensionId()));
            entry.set("colselect", dim.isVisible());
            entry.set("expand", dim.isExpand());
            // An expanded column puts its member scope into expandmemberids, otherwise into
            // colmember; only the chosen collection is cleared and refilled.
            multi(entry.getDynamicObjectCollection(dim.isExpand() ? "expandmemberids" : "colmember"), "fpm_member", dim.getMemberScope());
            entry.set("subjectflowtotal", dim.isSubjectFlowTotal());
            entry.set("totalrow", dim.isTotalRow());
        }
        DynamicObjectCollection subjectRows = row.getDynamicObjectCollection("subjecttentry");
        subjectRows.clear();
        for (TemplateAccountSetting setting : template.getAccountSettings()) {
            // Each top-level setting is written before its children, in the order
            // getAllChildSetting returns them. A setting whose account member id is null or zero
            // gets no subject row.
            for (TemplateAccountSetting item : Stream.concat(Stream.of(setting), setting.getAllChildSetting().stream()).collect(Collectors.toList())) {
                DynamicObject subject = ref("fpm_member", item.getAccountMemId());
                if (subject != null) {
                    subjectRows.addNew().set("subject", subject);
                }
            }
        }
        multi(row.getDynamicObjectCollection("currencymember"), "fpm_member", template.getCurrencyMemberIdList());
        // The whole setting list is also stored as fastjson text; an empty list stores null rather
        // than "[]".
        row.set("accountsettings", template.getAccountSettings().isEmpty() ? null : JSON.toJSONString(template.getAccountSettings()));
        SaveServiceHelper.save(new DynamicObject[]{row});
        // Copying the id back makes a second save of the same object update this row instead of
        // inserting another.
        template.setId(row.getLong("id"));
    }

    /**
     * Null and zero both mean no reference and skip the query; any other id costs one loadSingle
     * call.
     */
    private static DynamicObject ref(String entity, Long id) {
        return id == null || id == 0L ? null : BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /**
     * Replaces a multi-select base data collection. Each id becomes a sub-row whose fbasedataid
     * holds the loaded object, null and zero ids are skipped, and duplicate ids are written twice.
     * A null list throws NullPointerException.
     */
    private static void multi(DynamicObjectCollection rows, String entity, List<Long> ids) {
        rows.clear();
        for (Long id : ids) {
            DynamicObject target = ref(entity, id);
            if (target != null) {
                rows.addNew().set("fbasedataid", target);
            }
        }
    }
}
