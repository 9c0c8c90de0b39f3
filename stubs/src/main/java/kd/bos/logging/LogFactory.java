// Stand-in for the platform: gives slf4j-backed logs.
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        Logger l = LoggerFactory.getLogger(name);
        return new Log() {
            public void debug(String msg) {
                l.debug(msg);
            }

            public void debug(String msg, Throwable t) {
                l.debug(msg, t);
            }

            public void info(String msg) {
                l.info(msg);
            }

            public void info(String msg, Throwable t) {
                l.info(msg, t);
            }

            public void info(String format, Object... args) {
                l.info(format, args);
            }

            public void warn(String msg) {
                l.warn(msg);
            }

            public void warn(String msg, Throwable t) {
                l.warn(msg, t);
            }

            public void error(String msg) {
                l.error(msg);
            }

            public void error(String msg, Throwable t) {
                l.error(msg, t);
            }

            public void error(Throwable t) {
                l.error(String.valueOf(t.getMessage()), t);
            }

            public boolean isDebugEnabled() {
                return l.isDebugEnabled();
            }
        };
    }
}
