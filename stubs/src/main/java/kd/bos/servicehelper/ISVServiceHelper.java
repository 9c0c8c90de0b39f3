// Stand-in for the platform: the developer (ISV) of this environment; its id is the setting isv.id.
package kd.bos.servicehelper;

import kd.bos.entity.ISVInfo;

public class ISVServiceHelper {

    public static ISVInfo getISVInfo() {
        return new ISVInfo(System.getProperty("isv.id", "isv"));
    }
}
