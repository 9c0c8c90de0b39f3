/*
 * A mutable bean that DefaultOpenApiBillService fills from the system parameters and the
 * statistics and returns as the billing figures.
 */
package kd.bos.openapi.common.model;

import java.util.Date;

/**
 * The licence and billing figures of the charging bill: calls licensed, calls billed, and the licence's dates.
 */
public class OpenApiBillModel {

    /**
     * 0 when no licence count is set.
     */
    private long licenseCnt;

    private long billCnt;

    private Date licenseDateFm;

    /**
     * Null when unset. The billed count includes this whole day, because calls before the next
     * day's midnight are counted.
     */
    private Date licenseDateTo;

    public long getLicenseCnt() {
        return licenseCnt;
    }

    public void setLicenseCnt(long licenseCnt) {
        this.licenseCnt = licenseCnt;
    }

    public long getBillCnt() {
        return billCnt;
    }

    public void setBillCnt(long billCnt) {
        this.billCnt = billCnt;
    }

    public Date getLicenseDateFm() {
        return licenseDateFm;
    }

    public void setLicenseDateFm(Date licenseDateFm) {
        this.licenseDateFm = licenseDateFm;
    }

    public Date getLicenseDateTo() {
        return licenseDateTo;
    }

    public void setLicenseDateTo(Date licenseDateTo) {
        this.licenseDateTo = licenseDateTo;
    }
}
