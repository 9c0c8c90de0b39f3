// Stand-in for the platform: gives the service catalogue, holding the classes the host registers (setting mservice.services).
package kd.bos.mservice.catalog;

import host.Settings;

public class ServiceCatalogFactory {

    private static final ServiceCatalogCenter CENTER = new ServiceCatalogCenter();

    /** The catalogue, with each class that setting mservice.services names (comma-separated) registered. */
    public static ServiceCatalogCenter getCatalogCenter() {
        Object services = Settings.get("mservice.services");
        for (String name : services == null ? new String[0] : services.toString().split(",")) {
            try {
                CENTER.register(name.trim());
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("no service class " + name.trim(), e);
            }
        }
        return CENTER;
    }
}
