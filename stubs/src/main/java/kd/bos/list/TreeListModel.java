// Stand-in for the platform: the tree of a tree list: its root and current node.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public class TreeListModel {

    private TreeNode root = new TreeNode();

    private Object currentNodeId = "";

    public TreeNode getRoot() {
        return root;
    }

    public void setRoot(TreeNode root) {
        this.root = root;
    }

    /** The current node's id; the root's "" when none is chosen. */
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId == null ? "" : currentNodeId;
    }

    /** The tree's own filters: the stand-in tree binds no field, so there are none; plug-ins add theirs in setFilter. */
    public List<QFilter> getListFilter() {
        return new ArrayList<>();
    }
}
