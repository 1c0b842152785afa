// Stand-in for the host platform's tree node (kd.bos): parent id, id, text and its open/expand flags.
package kd.bos.entity.tree;

public class TreeNode {

    private final String parentid;
    private final String id;
    private final String text;
    private boolean isOpened;
    private boolean expend;

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public void setExpend(boolean expend) {
        this.expend = expend;
    }

    @Override
    public String toString() {
        return parentid + " > " + id + " " + text + (isOpened ? " opened" : "") + (expend ? " expend" : "");
    }
}
