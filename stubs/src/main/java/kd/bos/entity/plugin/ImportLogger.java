// Stand-in for the host platform's import log (kd.bos): messages by import row; a failed row is printed.
package kd.bos.entity.plugin;

import kd.bos.runner.Out;

public class ImportLogger {

    private Integer rowIndex;
    private String message;
    private int total;

    public ImportLogger log(Integer rowIndex, String message) {
        this.rowIndex = rowIndex;
        this.message = message;
        return this;
    }

    public ImportLogger fail() {
        Out.line("import row " + rowIndex + " failed: " + message);
        return this;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
