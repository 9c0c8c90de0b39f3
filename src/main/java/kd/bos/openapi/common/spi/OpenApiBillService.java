package kd.bos.openapi.common.spi;

import kd.bos.openapi.common.model.OpenApiBillModel;

/**
 * The charging (billing) side of the module.
 */
public interface OpenApiBillService {

    /**
     * Whether charging is enabled.
     */
    boolean getBillEnabled();

    /**
     * The licence and billing figures; reload counts them again, else the last ones counted are given.
     */
    OpenApiBillModel getBillModelFromCache(boolean reload);
}
