package kd.bos.openapi.common.spi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.model.OpenApiBillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The billing figures from the module's own data: the billed calls the daily statistics (type 7) count. The licence
 * comes from the platform's licence service, which the stand-in platform does not have: it grants none, so there are
 * 0 licensed calls and no licence dates.
 */
class DefaultOpenApiBillService implements OpenApiBillService {

    static final DefaultOpenApiBillService INSTANCE = new DefaultOpenApiBillService();

    private OpenApiBillModel cached;

    @Override
    public boolean getBillEnabled() {
        return Boolean.parseBoolean(System.getProperty("openapi.bill.enable", "false"));
    }

    @Override
    public synchronized OpenApiBillModel getBillModelFromCache(boolean reload) {
        if (cached == null || reload) {
            cached = count();
        }
        return cached;
    }

    private static OpenApiBillModel count() {
        OpenApiBillModel model = new OpenApiBillModel();
        QFilter[] filters = {new QFilter("type", "=", 7)};
        long billed = 0;
        for (DynamicObject row : QueryServiceHelper.query("openapi_statdata", "billcnt", filters)) {
            billed += row.getLong("billcnt");
        }
        model.setBillCnt(billed);
        return model;
    }
}
