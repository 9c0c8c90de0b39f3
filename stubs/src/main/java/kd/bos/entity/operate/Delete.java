// Stand-in for the platform: the delete operation.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class Delete extends FormOperate {

    public Delete(String operateKey, IFormView view, OperateOption option) {
        super(operateKey, "delete", view, option);
    }
}
