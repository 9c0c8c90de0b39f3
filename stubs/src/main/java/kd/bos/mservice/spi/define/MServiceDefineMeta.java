// Stand-in for the platform: a registered micro-service class and its service methods.
package kd.bos.mservice.spi.define;

import java.util.ArrayList;
import java.util.List;

public class MServiceDefineMeta {

    /** A service method of the class. */
    public static class MethodDefine {
        private final String serviceMethodName;

        public MethodDefine(String serviceMethodName) {
            this.serviceMethodName = serviceMethodName;
        }

        public String getServiceMethodName() {
            return serviceMethodName;
        }
    }

    private final List<MethodDefine> methods = new ArrayList<>();

    public List<MethodDefine> getMethods() {
        return methods;
    }
}
