// Stand-in for the host platform's split container (kd.bos): records which panels are hidden or collapsed.
package kd.bos.form.control;

public class SplitContainer extends Control {

    public void hidePanel(SplitDirection direction, boolean hide) {
        send("hidePanel " + direction + " " + hide);
    }

    public void setCollapse(String panelKey, boolean collapse) {
        send("collapse " + panelKey + " " + collapse);
    }
}
