// Stand-in for the platform: the base of list plug-ins with a tree ("treeview") on the left.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.TreeView;
import kd.bos.list.TreeListModel;

public abstract class StandardTreeListPlugin extends AbstractListPlugin {

    private final TreeListModel treeModel = new TreeListModel();

    public TreeListModel getTreeModel() {
        return treeModel;
    }

    @Override
    public void initialize() {
        super.initialize();
        initTreeToolbar(new EventObject(getView()));
    }

    public void initTreeToolbar(EventObject e) {
    }

    /** A clicked node becomes the current node before the plug-in's own listeners hear the click. */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tree = getView().getControl("treeview");
        tree.addTreeNodeClickListener(evt -> treeModel.setCurrentNodeId(evt.getNodeId()));
    }
}
