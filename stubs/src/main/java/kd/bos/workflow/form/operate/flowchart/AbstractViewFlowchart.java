// Stand-in for the host platform's approval flowchart viewer (kd.bos): records which bill's flowchart is asked for.
package kd.bos.workflow.form.operate.flowchart;

import kd.bos.form.IFormView;
import kd.bos.runner.Out;

public class AbstractViewFlowchart {

    private Long billId;
    private String billIdField;
    private String entityName;

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public void setBillIdField(String billIdField) {
        this.billIdField = billIdField;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void showFlowchart(IFormView view) {
        Out.line("view: flowchart " + entityName + " " + billIdField + "=" + billId);
    }
}
