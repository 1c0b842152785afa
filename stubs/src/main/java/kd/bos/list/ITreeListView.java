// Stand-in for the host platform's tree list view (kd.bos): the left tree of a list page and the list it filters.
package kd.bos.list;

import kd.bos.form.control.TreeView;

public interface ITreeListView {

    TreeView getTreeView();

    ITreeModel getTreeModel();

    /** Reloads the list. */
    void refresh();
}
