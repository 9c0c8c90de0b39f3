// Stand-in for the platform: before an operation runs; may be cancelled.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.list.ListView;

public class BeforeDoOperationEventArgs extends EventObject {

    private boolean cancel;

    public BeforeDoOperationEventArgs(AbstractOperate source) {
        super(source);
    }

    /** The rows selected in the list the operation runs on (none outside a list). */
    public ListSelectedRowCollection getListSelectedData() {
        Object view = ((AbstractOperate) getSource()).getView();
        return view instanceof ListView ? ((ListView) view).getSelectedRows() : new ListSelectedRowCollection();
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
