/*
 * Converts the template design form's data object into the template model and its parts.
 * convertManageDataToTemplate builds the whole template from the same form fields that
 * convertToBaseInfoModel reads for the base info alone, and calls the layout, report type, page
 * dim, column dim and account setting converters. The layout, setting and base info converters are
 * public for separate use. Reference fields are read through idOf, which accepts a loaded object
 * or a raw id, and multi-select fields through ids, which reads each row's fbasedataid.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.TemplateConsultSeatType;
import kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType;
import kd.tmc.fpm.business.domain.enums.TemplateReferencePosType;
import kd.tmc.fpm.business.domain.enums.TemplateSmartGetValSetType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.common.enums.DetailDimTypeEnum;
import kd.tmc.fpm.common.enums.DimensionMemberScopeEnum;
import kd.tmc.fpm.common.enums.TemplateDimBDTypeEnum;

/**
 * 模板设计界面数据（与fpm_template同字段）与模板模型的转换。
 */
public class TemplateVOConverter {

    private TemplateVOConverter() {
    }

    /** 界面数据转模板：基本信息、编报类型、维度布局、页维度、明细列维度、科目设置。 */
    public static ReportTemplate convertManageDataToTemplate(DynamicObject data) {
        ReportTemplate template = new ReportTemplate();
        // A form not yet saved has id 0, which becomes null, as for a new template.
        long id = data.getLong("id");
        template.setId(id == 0L ? null : id);
        // The fund plan system is the form's model field, and it stays null when unset.
        template.setSystemId(idOf(data, "model"));
        template.setNumber(data.getString("number"));
        template.setMultiLanguageName(data.getString("name"));
        template.setTemplateType(TemplateType.getByNumber(data.getString("templatetype")));
        template.setMainTable(data.getBoolean("ismaintable"));
        template.setStartLocation(data.getString("startcell"));
        template.setMaxLineCount(data.getInt("maxnum"));
        template.setAmountUnit(AmountUnit.getByNumber(data.getString("amountunit")));
        template.setEnable(data.getBoolean("enable"));
        template.setDetailIncludeSum(data.getBoolean("isincludesum"));
        template.setDescription(data.getString("comment"));
        template.setCreatorId(idOf(data, "creator"));
        template.setRelease(data.getBoolean("releasestatus"));
        template.setEffectiveDate(data.getDate("effectivedate"));
        template.setTemplateUse(ITypeEnum.getByNumber(data.getString("templateuses"), TemplateUseType.class));
        template.setSmartGetValSetType(TemplateSmartGetValSetType.getByNumber(data.getString("smartgetvalset")));
        template.setUserIdList(ids(data.getDynamicObjectCollection("user")));
        // Statistics and analysis templates are carried as templates that have only an id; their
        // other fields stay unset.
        template.setStatAnalysisTemplateList(ids(data.getDynamicObjectCollection("statanalysistemplate")).stream().map(tplId -> {
            ReportTemplate analysis = new ReportTemplate();
            analysis.setId(tplId);
            return analysis;
        }).collect(Collectors.toList()));
        template.setReportTypeList(convertReportTypes(data.getDynamicObjectCollection("reporttypeentry")));
        // The layout also takes the main-dimension rows of dimsettingentry.
        template.setDimLayout(convertToDimLayoutModel(data));
        template.setPageDimList(convertPageDims(data.getDynamicObjectCollection("pagedimentry")));
        template.setColDimList(convertColDims(data.getDynamicObjectCollection("colentry")));
        template.setAccountSettings(convertSetting(data));
        return template;
    }

    /** 科目设置（字段accountsettings中的JSON）。 */
    public static List<TemplateAccountSetting> convertSetting(DynamicObject data) {
        String json = data.getString("accountsettings");
        // Blank or missing JSON gives an empty list; otherwise fastjson parses the array, and
        // malformed JSON throws.
        if (json == null || json.trim().isEmpty()) {
            return new ArrayList<>();
        }
        return JSON.parseArray(json, TemplateAccountSetting.class);
    }

    public static TemplateBaseInfo convertToBaseInfoModel(DynamicObject data) {
        TemplateBaseInfo baseInfo = new TemplateBaseInfo();
        // A missing system becomes 0 here, while convertManageDataToTemplate keeps it null.
        Long systemId = idOf(data, "model");
        baseInfo.setSystemId(systemId == null ? 0L : systemId);
        baseInfo.setNumber(data.getString("number"));
        // The name is kept as the raw field value; TemplateManageController turns it into a string
        // with toString.
        baseInfo.setName(data.get("name"));
        baseInfo.setTemplateType(TemplateType.getByNumber(data.getString("templatetype")));
        baseInfo.setTemplateUses(ITypeEnum.getByNumber(data.getString("templateuses"), TemplateUseType.class));
        baseInfo.setMainTable(data.getBoolean("ismaintable"));
        baseInfo.setStartLocation(data.getString("startcell"));
        baseInfo.setMaxLineCount(data.getInt("maxnum"));
        baseInfo.setAmountUnit(AmountUnit.getByNumber(data.getString("amountunit")));
        baseInfo.setEnable(data.getBoolean("enable"));
        baseInfo.setDetailIncludeSum(data.getBoolean("isincludesum"));
        baseInfo.setDescription(data.getString("comment"));
        baseInfo.setEffectiveDate(data.getDate("effectivedate"));
        baseInfo.setSmartGetValSetType(TemplateSmartGetValSetType.getByNumber(data.getString("smartgetvalset")));
        baseInfo.setReportTypeList(convertReportTypes(data.getDynamicObjectCollection("reporttypeentry")));
        return baseInfo;
    }

    /** 维度布局（layoutentry，及dimsettingentry的主维度行）。 */
    public static TemplateLayout convertToDimLayoutModel(DynamicObject data) {
        TemplateLayout layout = new TemplateLayout();
        for (DynamicObject row : data.getDynamicObjectCollection("layoutentry")) {
            TemplateLayout.LayoutInfo info = new TemplateLayout.LayoutInfo();
            info.setDimensionId(idOf(row, "layoutdim"));
            info.setDimLocation(DimLocation.getByNumber(row.getString("dimtype")));
            info.setLevel(row.getInt("dimlevel"));
            info.setExpand(row.getBoolean("isopen"));
            info.setIncludeSum(row.getBoolean("iscontaintotal"));
            info.setExpandMembers(ids(row.getDynamicObjectCollection("expandmember")));
            // The form stores a hide flag, so visibility is its negation.
            info.setVisible(!row.getBoolean("dimhide"));
            String scope = row.getString("memberscope");
            // The memberscope value is matched against the DimensionMemberScopeEnum values and
            // mapped by constant name to TemplateDimMemScopeType; a blank or unmatched value gives
            // null.
            info.setScopeType(scope == null || scope.isEmpty() ? null : Arrays.stream(DimensionMemberScopeEnum.values())
                    .filter(item -> item.getValue().equals(scope))
                    .map(item -> TemplateDimMemScopeType.valueOf(item.name())).findFirst().orElse(null));
            info.setFilterDim(row.getBoolean("filterdim"));
            info.setDefaultFilter(ids(row.getDynamicObjectCollection("defaultfilter")));
            layout.getDimLayoutInfoList().add(info);
        }
        // 分析、统计模板的主维度设置（dimsettingentry）同为布局行
        for (DynamicObject row : data.getDynamicObjectCollection("dimsettingentry")) {
            // Rows of any other kind are skipped, so only dimension rows become layout rows.
            if (!TemplateDimBDTypeEnum.DIM.getValue().equals(row.getString("dimbdtype"))) {
                continue;
            }
            // Unlike layoutentry rows, these rows set no include-sum flag and no member scope.
            TemplateLayout.LayoutInfo info = new TemplateLayout.LayoutInfo();
            info.setDimensionId(idOf(row, "dimbd"));
            info.setDimLocation(DimLocation.getByNumber(row.getString("type")));
            info.setLevel(row.getInt("level"));
            info.setExpand(row.getBoolean("isopen"));
            info.setVisible(!row.getBoolean("ishide"));
            info.setFilterDim(row.getBoolean("dimfilterdim"));
            info.setExpandMembers(ids(row.getDynamicObjectCollection("plantemplatemember")));
            info.setDefaultFilter(ids(row.getDynamicObjectCollection("defaultfilter")));
            layout.getDimLayoutInfoList().add(info);
        }
        return layout;
    }

    private static List<TemplateReportType> convertReportTypes(DynamicObjectCollection rows) {
        List<TemplateReportType> types = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            TemplateReportType type = new TemplateReportType();
            Long reportTypeId = idOf(row, "e_reporttype");
            // A missing report type becomes 0.
            type.setReportTypeId(reportTypeId == null ? 0L : reportTypeId);
            String refPos = row.getString("refrencepos");
            // refrencepos holds numbers joined by commas, each mapped to a reference position
            // type, so two numbers give a two-item list; a blank value leaves the list unset.
            if (refPos != null && !refPos.isEmpty()) {
                type.setReferencePosTypeS(Arrays.stream(refPos.split(",")).map(TemplateReferencePosType::getByNumber)
                        .collect(Collectors.toList()));
            }
            type.setReferencePosIds(ids(row.getDynamicObjectCollection("newreferencepos")));
            type.setAuxiliaryFieldIds(ids(row.getDynamicObjectCollection("auxiliaryfield")));
            type.setConsultSeatType(ITypeEnum.getByNumber(row.getString("consultseat"), TemplateConsultSeatType.class));
            // The reference report type is read from e_refrenceorg and is 0 when empty.
            Long refOrg = idOf(row, "e_refrenceorg");
            type.setReferenceReportTypeId(refOrg == null ? 0L : refOrg);
            type.setPeriodNum(row.getInt("periodnum"));
            types.add(type);
        }
        return types;
    }

    private static List<TemplateDim> convertPageDims(DynamicObjectCollection rows) {
        List<TemplateDim> dims = new ArrayList<>(rows.size());
        // The sequence follows entry order, starting at 0.
        int seq = 0;
        for (DynamicObject row : rows) {
            // The name and type need the loaded page dimension object; when the field holds no
            // object, both stay null.
            DynamicObject dimension = row.getDynamicObject("pagedim");
            TemplateDim dim = new TemplateDim();
            dim.setDimensionId(idOf(row, "pagedim"));
            dim.setDimensionName(dimension == null ? null : dimension.getString("name"));
            dim.setDimType(dimension == null ? null : DimensionType.getDimsionByNumber(dimension.getString("basedata")));
            dim.setLocation(DimLocation.PAGE);
            dim.setSequence(seq++);
            dim.setMemberScope(ids(row.getDynamicObjectCollection("pagedimmember")));
            dim.setDefaultDisplayMember(idOf(row, "defaultdisplaymember"));
            dims.add(dim);
        }
        return dims;
    }

    /** 明细模板的列维度（colentry）：维度或明细字段。 */
    private static List<TemplateDim> convertColDims(DynamicObjectCollection rows) {
        List<TemplateDim> dims = new ArrayList<>(rows.size());
        int seq = 0;
        for (DynamicObject row : rows) {
            DynamicObject dimension = row.getDynamicObject("dimbd");
            // DETAILPLAN rows are detail fields and get DETAILDIM whatever their base data is.
            boolean detail = TemplateDimBDTypeEnum.DETAILPLAN.getValue().equals(row.getString("dimbdtype"));
            TemplateDim dim = new TemplateDim();
            dim.setDimensionId(idOf(row, "dimbd"));
            dim.setDimensionName(dimension == null ? null : dimension.getString("name"));
            dim.setDimType(detail ? DimensionType.DETAILDIM
                    : dimension == null ? null : DimensionType.getDimsionByNumber(dimension.getString("basedata")));
            // A detail field that is neither a plan amount nor basedata gets no data type.
            if (detail && dimension != null) {
                // 计划金额字段为金额，数据类型为基础资料的明细字段为基础资料
                dim.setDetailDataType(DetailDimTypeEnum.PLAN_AMOUNT.getValue().equals(dimension.getString("detaildimtype"))
                        ? DetailDataType.AMOUNT : "basedata".equals(dimension.getString("datatype")) ? DetailDataType.BASEDATA : null);
            }
            dim.setLocation(DimLocation.COL);
            dim.setSequence(seq++);
            dim.setVisible(row.getBoolean("colselect"));
            dim.setExpand(row.getBoolean("expand"));
            // Expanded columns take their members from expandmemberids, and other columns from
            // colmember.
            dim.setMemberScope(ids(row.getDynamicObjectCollection(row.getBoolean("expand") ? "expandmemberids" : "colmember")));
            dim.setSubjectFlowTotal(row.getBoolean("subjectflowtotal"));
            dim.setTotalRow(row.getBoolean("totalrow"));
            dims.add(dim);
        }
        return dims;
    }

    /**
     * A loaded object yields its id, any other value is parsed from its string form, and null
     * stays null; for example, a raw value 15 gives 15L.
     */
    private static Long idOf(DynamicObject data, String field) {
        Object value = data.get(field);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null ? null : Long.valueOf(value.toString());
    }

    /** 多选基础资料的id。 */
    private static List<Long> ids(DynamicObjectCollection rows) {
        List<Long> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Long id = idOf(row, "fbasedataid");
            // Rows with an empty fbasedataid are left out, so the list can be shorter than the
            // rows.
            if (id != null) {
                ids.add(id);
            }
        }
        return ids;
    }
}
