// Stand-in for the platform: the key of an app's parameters (the stand-in keeps one set of parameters).
package kd.bos.entity.param;

public class AppParam {

    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
    }
}
