// Stand-in for the platform: runs an operation on stored records by their primary keys.
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;

public class OperationServiceHelper {

    /** The stand-in knows the delete operation; a key it does not find fails. */
    public static OperationResult executeOperate(String operationKey, String entity, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        if (!"delete".equals(operationKey)) {
            result.setSuccess(false);
            result.setMessage("unknown operation " + operationKey);
            return result;
        }
        for (Object pk : pks) {
            if (pk != null && Store.delete(entity, new QFilter("id", "=", pk)) > 0) {
                result.getSuccessPkIds().add(pk);
            }
        }
        result.setSuccess(result.getSuccessPkIds().size() == pks.length);
        return result;
    }
}
