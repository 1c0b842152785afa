// Stand-in for the host platform's padding style (kd.bos).
package kd.bos.metadata.form;

public class Padding {

    private String left;

    public void setLeft(String left) {
        this.left = left;
    }

    @Override
    public String toString() {
        return "padding-left " + left;
    }
}
