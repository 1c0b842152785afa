/*
 * Holds a plan report template: its page, row and column dimensions, its settings, report types,
 * statistics templates, users, layout and account settings, mostly as plain accessors. A few
 * methods derive values from these. getAllTemplateDim joins the three dimension lists and feeds
 * getCurrencyMemberIdList. getReportPeriods and getRemarkFieldList walk reportTypeList.
 * getDataStartRow and getTotalRow place the data rows below the column headers, using templateType
 * and colDimList. The lists start empty; setters keep the caller's list itself, and getters return
 * the live list, so changes made through either side reach the template.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A plan report template (fpm_template).
 */
public class ReportTemplate implements Serializable {

    private Long id;
    private List<TemplateDim> pageDimList = new ArrayList<>();
    private List<TemplateDim> rowDimList = new ArrayList<>();
    /**
     * On a non-detail template its size is the number of header rows, and on a detail template the
     * isTotalRow flags of its dimensions decide getTotalRow.
     */
    private List<TemplateDim> colDimList = new ArrayList<>();
    private Long systemId;
    private String number;
    private String multiLanguageName;
    /**
     * Only TemplateType.DETAIL is tested here: it fixes the header to one row in getDataStartRow
     * and is the only type for which getTotalRow can return 1.
     */
    private kd.tmc.fpm.business.domain.enums.TemplateType templateType;
    private boolean mainTable;
    private String startLocation;
    private int maxLineCount;
    private kd.tmc.fpm.business.domain.enums.AmountUnit amountUnit;
    private boolean enable;
    private boolean detailIncludeSum;
    private String description;
    private Long creatorId;
    private boolean release;
    private java.util.Date effectiveDate;
    private kd.tmc.fpm.business.domain.enums.TemplateUseType templateUse;
    /**
     * Templates of this same class, held as a plain list; no method here walks into them.
     */
    private List<ReportTemplate> statAnalysisTemplateList = new ArrayList<>();
    /**
     * getReportPeriods reads it for the ids and getRemarkFieldList for the auxiliary columns; both
     * walk it in list order.
     */
    private List<TemplateReportType> reportTypeList = new ArrayList<>();
    private kd.tmc.fpm.business.domain.enums.TemplateSmartGetValSetType smartGetValSetType;
    private List<Long> userIdList = new ArrayList<>();
    private TemplateLayout dimLayout;
    private List<TemplateAccountSetting> accountSettings = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * This is the live list, so members added here also show up in later getAllTemplateDim
     * results.
     */
    public List<TemplateDim> getPageDimList() {
        return pageDimList;
    }

    public List<TemplateDim> getRowDimList() {
        return rowDimList;
    }

    public List<TemplateDim> getColDimList() {
        return colDimList;
    }

    /** Page, row and column dimensions, in that order. */
    public List<TemplateDim> getAllTemplateDim() {
        // A new list, so the additions below leave pageDimList unchanged; rows follow the page
        // dimensions and columns follow the rows.
        List<TemplateDim> all = new ArrayList<>(pageDimList);
        all.addAll(rowDimList);
        all.addAll(colDimList);
        return all;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getMultiLanguageName() {
        return multiLanguageName;
    }

    public void setMultiLanguageName(String multiLanguageName) {
        this.multiLanguageName = multiLanguageName;
    }

    public kd.tmc.fpm.business.domain.enums.TemplateType getTemplateType() {
        return templateType;
    }

    public void setTemplateType(kd.tmc.fpm.business.domain.enums.TemplateType templateType) {
        this.templateType = templateType;
    }

    public boolean isMainTable() {
        return mainTable;
    }

    public void setMainTable(boolean mainTable) {
        this.mainTable = mainTable;
    }

    public String getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(String startLocation) {
        this.startLocation = startLocation;
    }

    public int getMaxLineCount() {
        return maxLineCount;
    }

    public void setMaxLineCount(int maxLineCount) {
        this.maxLineCount = maxLineCount;
    }

    public kd.tmc.fpm.business.domain.enums.AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(kd.tmc.fpm.business.domain.enums.AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isDetailIncludeSum() {
        return detailIncludeSum;
    }

    public void setDetailIncludeSum(boolean detailIncludeSum) {
        this.detailIncludeSum = detailIncludeSum;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public boolean isRelease() {
        return release;
    }

    public void setRelease(boolean release) {
        this.release = release;
    }

    public java.util.Date getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(java.util.Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public kd.tmc.fpm.business.domain.enums.TemplateUseType getTemplateUse() {
        return templateUse;
    }

    public void setTemplateUse(kd.tmc.fpm.business.domain.enums.TemplateUseType templateUse) {
        this.templateUse = templateUse;
    }

    public List<ReportTemplate> getStatAnalysisTemplateList() {
        return statAnalysisTemplateList;
    }

    /**
     * Keeps the given list itself; later changes by the caller are seen here.
     */
    public void setStatAnalysisTemplateList(List<ReportTemplate> statAnalysisTemplateList) {
        this.statAnalysisTemplateList = statAnalysisTemplateList;
    }

    public List<TemplateReportType> getReportTypeList() {
        return reportTypeList;
    }

    /**
     * Callers should pass a non-null list, because getReportPeriods and getRemarkFieldList iterate
     * it directly.
     */
    public void setReportTypeList(List<TemplateReportType> reportTypeList) {
        this.reportTypeList = reportTypeList;
    }

    public kd.tmc.fpm.business.domain.enums.TemplateSmartGetValSetType getSmartGetValSetType() {
        return smartGetValSetType;
    }

    public void setSmartGetValSetType(kd.tmc.fpm.business.domain.enums.TemplateSmartGetValSetType smartGetValSetType) {
        this.smartGetValSetType = smartGetValSetType;
    }

    public List<Long> getUserIdList() {
        return userIdList;
    }

    public void setUserIdList(List<Long> userIdList) {
        this.userIdList = userIdList;
    }

    public TemplateLayout getDimLayout() {
        return dimLayout;
    }

    public void setDimLayout(TemplateLayout dimLayout) {
        this.dimLayout = dimLayout;
    }

    public List<TemplateAccountSetting> getAccountSettings() {
        return accountSettings;
    }

    public void setAccountSettings(List<TemplateAccountSetting> accountSettings) {
        this.accountSettings = accountSettings;
    }

    /** The ids of the report types the template applies to. */
    public List<Long> getReportPeriods() {
        // One id per report type, in list order and with duplicates kept; an empty reportTypeList
        // gives an empty list.
        List<Long> ids = new ArrayList<>(reportTypeList.size());
        for (TemplateReportType reportType : reportTypeList) {
            ids.add(reportType.getReportTypeId());
        }
        return ids;
    }

    /** The member scope of the template's currency dimension (empty: any currency). */
    public List<Long> getCurrencyMemberIdList() {
        List<Long> ids = new ArrayList<>();
        // Scans page, row and column dimensions, so a currency dimension counts wherever it sits
        // in the layout.
        for (TemplateDim dim : getAllTemplateDim()) {
            // Dimensions with no type are skipped rather than asked isCurrencyDim.
            if (dim.getDimType() != null && dim.getDimType().isCurrencyDim()) {
                // Scopes are appended, not merged. For example, a page currency dimension with
                // scope [1, 2] and a column one with [2, 3] give [1, 2, 2, 3].
                ids.addAll(dim.getMemberScope());
            }
        }
        return ids;
    }

    /**
     * Like the other list setters, it keeps the caller's list, which getAllTemplateDim then copies
     * from on each call.
     */
    public void setPageDimList(List<TemplateDim> pageDimList) {
        this.pageDimList = pageDimList;
    }

    public void setRowDimList(List<TemplateDim> rowDimList) {
        this.rowDimList = rowDimList;
    }

    public void setColDimList(List<TemplateDim> colDimList) {
        this.colDimList = colDimList;
    }

    /**
     * The first sheet row below the column headers: one header row per column dimension (detail periods, when the
     * report period has them, take the place of their period in the same row).
     */
    public int getDataStartRow(boolean hasDetailPeriod) {
        // a detail template heads its columns in one row
        return templateType == kd.tmc.fpm.business.domain.enums.TemplateType.DETAIL ? 1 : colDimList.size();
    }

    /**
     * Rows between the column headers and the data rows that hold totals: one on a detail template with a column that
     * adds up a total row, else none.
     */
    public int getTotalRow() {
        // For example, a DETAIL template with one column dimension flagged as a total row gives 1,
        // a DETAIL template with no flagged or no column dimensions gives 0 (anyMatch on an empty
        // stream is false), and any other type gives 0.
        return templateType == kd.tmc.fpm.business.domain.enums.TemplateType.DETAIL
                && colDimList.stream().anyMatch(TemplateDim::isTotalRow) ? 1 : 0;
    }

    /** The remark columns of the template's report types: auxiliary columns without a use type. */
    public List<AuxiliaryField> getRemarkFieldList() {
        List<AuxiliaryField> remarks = new ArrayList<>();
        for (TemplateReportType type : reportTypeList) {
            // Fields are taken report type by report type, so a field listed under two report
            // types appears twice.
            for (AuxiliaryField field : type.getAuxiliaryFieldList()) {
                // A null use type is the only test, so every field that has a use type is left
                // out.
                if (field.getUseType() == null) {
                    remarks.add(field);
                }
            }
        }
        return remarks;
    }
}
