// Stand-in for the platform: a tree control; it keeps its nodes and focus and fires node clicks at once.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {

    /** What the tree shows as chosen: the focused node's id, parentid and text. */
    public static class TreeState {
        private final Map<String, Object> focusNode = new LinkedHashMap<>();

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }
    }

    private final List<TreeNode> nodes = new ArrayList<>();

    private final List<TreeNodeClickListener> listeners = new ArrayList<>();

    private final List<String> shown = new ArrayList<>();

    private final TreeState state = new TreeState();

    private TreeNode checked;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void deleteAllNodes() {
        nodes.clear();
        shown.clear();
        state.focusNode.clear();
        checked = null;
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    /** The node of that id among the tree's nodes, or null. */
    public TreeNode find(String id) {
        for (TreeNode n : nodes) {
            TreeNode hit = find(n, id);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    /** The parent id a click on the node sends: its own, else the node it is shown under ("" for a top node). */
    public String parentIdOf(TreeNode node) {
        if (node.getParentid() != null) {
            return node.getParentid();
        }
        for (TreeNode top : nodes) {
            TreeNode holder = holder(top, node);
            if (holder != null) {
                return holder.getId();
            }
        }
        return "";
    }

    private static TreeNode holder(TreeNode n, TreeNode child) {
        for (TreeNode c : n.getChildren() == null ? new ArrayList<TreeNode>() : n.getChildren()) {
            TreeNode hit = c == child ? n : holder(c, child);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    private static TreeNode find(TreeNode n, String id) {
        if (n == null || id == null) {
            return null;
        }
        if (id.equals(n.getId())) {
            return n;
        }
        if (n.getChildren() != null) {
            for (TreeNode c : n.getChildren()) {
                TreeNode hit = find(c, id);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    /** Focuses the tree's node of the given node's id (the given node itself when the tree lacks it). */
    public void focusNode(TreeNode node) {
        TreeNode real = find(node.getId());
        TreeNode n = real != null ? real : node;
        state.focusNode.clear();
        state.focusNode.put("id", n.getId());
        state.focusNode.put("parentid", n.getParentid());
        state.focusNode.put("text", n.getText());
    }

    /** Clicks a node: the listeners hear it now. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(listeners)) {
            l.treeNodeClick(e);
        }
    }

    /** Expands a node. */
    public void showNode(String nodeId) {
        shown.add(nodeId);
    }

    public void checkNode(TreeNode node) {
        checked = node;
    }

    public TreeState getTreeState() {
        return state;
    }

    @Override
    public String describe() {
        StringBuilder s = new StringBuilder("tree");
        if (state.focusNode.get("id") != null) {
            s.append(", focus ").append(state.focusNode.get("id"));
        }
        for (TreeNode n : nodes) {
            print(s, n, 2);
        }
        return s.toString();
    }

    private void print(StringBuilder s, TreeNode n, int depth) {
        s.append('\n');
        for (int i = 0; i < depth; i++) {
            s.append("  ");
        }
        if (n == null) {
            s.append("(null)");
            return;
        }
        s.append(n.getId()).append(" \"").append(n.getText()).append('"');
        if (n.getChildren() != null) {
            for (TreeNode c : n.getChildren()) {
                print(s, c, depth + 1);
            }
        }
    }
}
