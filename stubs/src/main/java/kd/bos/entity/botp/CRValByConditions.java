// Stand-in for the host platform's value-by-conditions setting (kd.bos): values chosen by conditions, and its description.
package kd.bos.entity.botp;

import java.io.Serializable;

public class CRValByConditions implements Serializable {

    private String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
