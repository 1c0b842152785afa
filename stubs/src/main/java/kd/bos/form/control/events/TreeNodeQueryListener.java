// Stand-in for the host platform's tree node expansion listener (kd.bos): a node is opened and its children are asked for.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {

    default void queryTreeNodeChildren(TreeNodeEvent e) {
    }
}
