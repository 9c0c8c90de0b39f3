// Stand-in for the platform: gives the service catalogue.
package kd.bos.mservice.catalog;

public class ServiceCatalogFactory {

    private static final ServiceCatalogCenter CENTER = new ServiceCatalogCenter();

    public static ServiceCatalogCenter getCatalogCenter() {
        return CENTER;
    }
}
