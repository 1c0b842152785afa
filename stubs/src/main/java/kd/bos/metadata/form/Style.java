// Stand-in for the host platform's control style (kd.bos).
package kd.bos.metadata.form;

public class Style {

    private Padding padding;

    public void setPadding(Padding padding) {
        this.padding = padding;
    }

    @Override
    public String toString() {
        return String.valueOf(padding);
    }
}
