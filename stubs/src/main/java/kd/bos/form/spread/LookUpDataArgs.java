// Stand-in for the host platform's spreadsheet lookup request (kd.bos): text typed into an F7 cell at row r, column c.
package kd.bos.form.spread;

public class LookUpDataArgs {

    private final int r;
    private final int c;
    private final String value;

    public LookUpDataArgs(int r, int c, String value) {
        this.r = r;
        this.c = c;
        this.value = value;
    }

    public int getR() {
        return r;
    }

    public int getC() {
        return c;
    }

    public String getValue() {
        return value;
    }
}
