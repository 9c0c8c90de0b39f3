package kd.bos.openapi.common.spi;

/**
 * The charging (billing) side of the module.
 */
public interface OpenApiBillService {

    /**
     * Whether charging is enabled.
     */
    boolean getBillEnabled();
}
