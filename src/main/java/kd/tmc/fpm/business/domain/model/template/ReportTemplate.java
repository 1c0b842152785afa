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
    private List<TemplateDim> colDimList = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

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
        List<TemplateDim> all = new ArrayList<>(pageDimList);
        all.addAll(rowDimList);
        all.addAll(colDimList);
        return all;
    }
}
