// Stand-in for the host platform's tree entry grid (kd.bos).
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {

    private boolean collapse = true;

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
        send("collapse " + collapse);
    }

    public boolean isCollapse() {
        return collapse;
    }
}
