/*
 * Sets the view status on each bill opened from this list, after the base handling, so records
 * open read-only rather than editable.
 */
package kd.bos.openapi.form.plugin.async;

import kd.bos.bill.OperationStatus;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public class OpenApiMsgQueueListPlugin extends AbstractListPlugin {

	@Override
	public void beforeShowBill(final BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		e.getParameter().setStatus(OperationStatus.VIEW);
	}
}
