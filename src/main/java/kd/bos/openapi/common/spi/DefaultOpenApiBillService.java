/*
 * Charging is switched on by a system property. The figures are counted on first use and then kept
 * in one shared model until a caller asks to reload. Counting reads the licence parameters through
 * OpenApiDataService and sums the billcnt column of the matching openapi_statdata rows.
 */
package kd.bos.openapi.common.spi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.model.OpenApiBillModel;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The billing figures from the module's own data: the licence as the system parameters hold it (license_cnt,
 * license_datefm and license_dateto, dates as yyyy-MM-dd) and the billed calls the daily statistics (type 7) count
 * within the licence's days. No licence set gives 0 licensed calls and no dates.
 */
class DefaultOpenApiBillService implements OpenApiBillService {

    static final DefaultOpenApiBillService INSTANCE = new DefaultOpenApiBillService();

    /**
     * Shared between callers and only read or written inside the synchronized method.
     */
    private OpenApiBillModel cached;

    @Override
    public boolean getBillEnabled() {
        // Unset gives false, and any value other than true, in any case, also reads as false.
        return Boolean.parseBoolean(System.getProperty("openapi.bill.enable", "false"));
    }

    @Override
    public synchronized OpenApiBillModel getBillModelFromCache(boolean reload) {
        // The first call counts even without reload; later calls reuse the same model object
        // unless reload is true.
        if (cached == null || reload) {
            cached = count();
        }
        return cached;
    }

    private static OpenApiBillModel count() {
        OpenApiDataServiceFactory.OpenApiDataService data = OpenApiDataServiceFactory.getOpenApiDataService();
        OpenApiBillModel model = new OpenApiBillModel();
        String cnt = data.getSysParameter("license_cnt", "");
        // A count that is not a whole number throws NumberFormatException.
        model.setLicenseCnt(StringUtil.isEmpty(cnt.trim()) ? 0L : Long.parseLong(cnt.trim()));
        model.setLicenseDateFm(date(data.getSysParameter("license_datefm", "")));
        model.setLicenseDateTo(date(data.getSysParameter("license_dateto", "")));
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("type", "=", 7));
        if (model.getLicenseDateFm() != null) {
            // The time column is compared with the epoch milliseconds of the licence start day at
            // local midnight.
            filters.add(new QFilter("time", ">=", model.getLicenseDateFm().getTime()));
        }
        if (model.getLicenseDateTo() != null) {
            // The bound is the day after the licence end and is exclusive, so calls on the whole
            // last day are counted.
            filters.add(new QFilter("time", "<", DateUtil.getDateAdd(model.getLicenseDateTo(), java.util.Calendar.DATE, 1).getTime()));
        }
        long billed = 0;
        // No matching rows leave the total at 0.
        for (DynamicObject row : QueryServiceHelper.query("openapi_statdata", "billcnt", filters.toArray(new QFilter[0]))) {
            billed += row.getLong("billcnt");
        }
        model.setBillCnt(billed);
        return model;
    }

    private static Date date(String text) {
        if (StringUtil.isEmpty(text.trim())) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a licence date: " + text, e);
        }
    }
}
