/*
 * Opens each alarm log record from the list in view status instead of edit status.
 */
package kd.bos.openapi.form.plugin.msgalarm;

import kd.bos.bill.OperationStatus;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public class OpenApiAlarmLogListPlugin extends AbstractListPlugin {
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        e.getParameter().setStatus(OperationStatus.VIEW);
    }
}
