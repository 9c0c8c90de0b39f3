// Stand-in for the platform: the delete operation.
package kd.bos.entity.operate;

import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class Delete extends FormOperate {

    public Delete(String operateKey, IFormView view) {
        super(operateKey, "delete", view);
    }
}
