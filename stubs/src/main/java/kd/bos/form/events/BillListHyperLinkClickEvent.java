// Stand-in for the platform: a hyperlink cell of a bill list was clicked.
package kd.bos.form.events;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;

public class BillListHyperLinkClickEvent extends HyperLinkClickEvent {

    private final ListSelectedRow currentRow;

    public BillListHyperLinkClickEvent(Object source, String fieldName, int rowIndex, DynamicObject rowData) {
        super(source, fieldName, rowIndex, rowData);
        this.currentRow = new ListSelectedRow(host.Store.toId(rowData.getPkValue()));
    }

    public ListSelectedRow getCurrentRow() {
        return currentRow;
    }
}
