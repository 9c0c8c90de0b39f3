// Stand-in for the platform: runs a pooled task; here at once in the caller's thread, its failure only logged.
package kd.bos.threads;

import org.slf4j.LoggerFactory;

public class ThreadPools {

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            LoggerFactory.getLogger(ThreadPools.class).error("task " + name + " failed", e);
        }
    }
}
