// Stand-in for the platform: the organisation that app parameters are kept for.
package kd.bos.param;

public class ParameterOrgUtils {

    public static long getParamRootOrgId() {
        return 100000L;
    }
}
