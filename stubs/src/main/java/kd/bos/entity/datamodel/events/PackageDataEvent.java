// Stand-in for the platform: a report's rows are being packed for display; keys named here show no link.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.Set;

public class PackageDataEvent extends EventObject {

    private final Set<String> noLinkKey;

    public PackageDataEvent(Object source, Set<String> noLinkKey) {
        super(source);
        this.noLinkKey = noLinkKey;
    }

    public Set<String> getNoLinkKey() {
        return noLinkKey;
    }
}
