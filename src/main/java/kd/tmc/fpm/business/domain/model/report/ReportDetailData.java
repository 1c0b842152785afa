package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One detail record of a detail report (a row of the report's detaildimentry): the data row it belongs to (maindataid)
 * and its values by entry field (member fields such as subjectmem, detail fields such as businesspartner, and planamt).
 */
public class ReportDetailData implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long mainDataId;
    private final Map<String, Object> values = new LinkedHashMap<>();
    /** The fields edited on the page and not saved yet. */
    private final java.util.Set<String> editedFields = new java.util.LinkedHashSet<>();
    /** Deleted on the page: its sheet row is cleared, and saving removes its row. */
    private boolean deleted;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getMainDataId() {
        return mainDataId;
    }

    public void setMainDataId(Long mainDataId) {
        this.mainDataId = mainDataId;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public java.util.Set<String> getEditedFields() {
        return editedFields;
    }

    public boolean isDirty() {
        return deleted || !editedFields.isEmpty();
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
