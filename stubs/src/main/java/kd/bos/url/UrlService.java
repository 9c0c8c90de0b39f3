// Stand-in for the platform: the domain URL, setting domain.contextUrl or else the host's stand-in gateway.
package kd.bos.url;

import host.Gateway;
import host.Settings;

public class UrlService {

    public static String getDomainContextUrl() {
        Object url = Settings.get("domain.contextUrl");
        return url != null ? url.toString() : Gateway.url();
    }
}
