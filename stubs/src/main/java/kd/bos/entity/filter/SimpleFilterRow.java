// Stand-in for the host platform's filter row (kd.bos): a field path, a comparison and a value.
package kd.bos.entity.filter;

import java.io.Serializable;

public class SimpleFilterRow implements Serializable {

    private String fieldName;
    private String compareType;
    private String value;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
