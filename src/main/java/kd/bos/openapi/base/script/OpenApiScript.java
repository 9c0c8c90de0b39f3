/*
 * Compiles JavaScript once so that it can be run many times, each run in a Rhino context made by
 * one shared factory. That factory interprets the script and checks the clock every 10000
 * instructions. eval stores a per-run deadline as a context thread-local and removes it in
 * finally. compile and eval each enter and exit their own context. toJava then converts the result
 * into plain Java values.
 */
package kd.bos.openapi.base.script;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * A script of the module, JavaScript run by the Rhino engine in a scope with the standard objects
 * only. eval() stops with an error once the timeout (milliseconds) has passed.
 */
public class OpenApiScript {

    private static final ContextFactory FACTORY = new ContextFactory() {
        @Override
        protected Context makeContext() {
            Context cx = super.makeContext();
            // Level -1 makes Rhino interpret, which its instruction observer needs in order to be
            // called.
            cx.setOptimizationLevel(-1);
            cx.setInstructionObserverThreshold(10000);
            return cx;
        }

        @Override
        protected void observeInstructionCount(Context cx, int instructionCount) {
            // If no deadline was stored, because the timeout is 0 or below, the run has no limit.
            Long deadline = (Long) cx.getThreadLocal("deadline");
            if (deadline != null && System.currentTimeMillis() > deadline) {
                // The Error ends the run and propagates out of eval.
                throw new Error("script timed out");
            }
        }
    };

    private final Script script;

    /**
     * The timeout is in milliseconds, and the default of 0 means no limit.
     */
    private int timeout;

    private OpenApiScript(Script script) {
        this.script = script;
    }

    /**
     * Compiles the text; a syntax error throws.
     */
    public static OpenApiScript compile(String text) {
        Context cx = FACTORY.enterContext();
        try {
            // The compiled Script is not bound to this context, so the context can be exited and
            // every eval can reuse it.
            return new OpenApiScript(cx.compileString(text, "script", 1, null));
        } finally {
            Context.exit();
        }
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Runs the script with those variables and gives the value of its last statement as Java
     * values: objects as maps, arrays as lists, whole numbers as longs, undefined as null.
     */
    public Object eval(Map<String, Object> variables) {
        Context cx = FACTORY.enterContext();
        try {
            if (timeout > 0) {
                cx.putThreadLocal("deadline", System.currentTimeMillis() + timeout);
            }
            // Each run gets a fresh scope, so the variables of one run are not seen in the next.
            Scriptable scope = cx.initSafeStandardObjects();
            for (Map.Entry<String, Object> v : variables.entrySet()) {
                // javaToJS wraps each Java value so the script can use it.
                scope.put(v.getKey(), scope, Context.javaToJS(v.getValue(), scope));
            }
            return toJava(script.exec(cx, scope));
        } finally {
            // The deadline is cleared before exit even when the run throws or times out.
            cx.removeThreadLocal("deadline");
            Context.exit();
        }
    }

    public Object eval() {
        return eval(new LinkedHashMap<>());
    }

    private static Object toJava(Object value) {
        // A wrapped Java object comes back as the original object, and this is checked before the
        // other cases.
        if (value instanceof Wrapper) {
            return ((Wrapper) value).unwrap();
        }
        if (value == null || value instanceof Undefined) {
            return null;
        }
        if (value instanceof CharSequence) {
            return value.toString();
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            // A whole value within 1e15 becomes a long: 3.0 gives 3L, while 2.5, 1e16 and NaN stay
            // doubles.
            return d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15 ? (Object) (long) d : (Object) d;
        }
        // Rhino's native arrays and objects expose List and Map views, and each item is converted
        // in turn.
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object item : (List<?>) value) {
                out.add(toJava(item));
            }
            return out;
        }
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.put(String.valueOf(e.getKey()), toJava(e.getValue()));
            }
            return out;
        }
        // Any other value, such as a Boolean, is returned as it is.
        return value;
    }
}
