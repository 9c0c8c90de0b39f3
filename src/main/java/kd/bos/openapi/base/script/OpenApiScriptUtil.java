package kd.bos.openapi.base.script;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expression scripts: text holding #{expression} parts, such as "#{$data.data.field}". Each
 * expression is evaluated as a script with the given variables.
 */
public class OpenApiScriptUtil {

    private static final Pattern EXPR = Pattern.compile("#\\{(.*?)}", Pattern.DOTALL);

    private OpenApiScriptUtil() {
    }

    /**
     * Whether the text is an expression script: it starts with "#{" and holds a closed expression.
     */
    public static boolean isExprScript(String script) {
        return script != null && script.trim().startsWith("#{") && EXPR.matcher(script).find();
    }

    /**
     * The value of the expression when the text is just one; else the text with each expression
     * replaced by its value.
     */
    public static Object handleExpr(String script, Map<String, Object> variables) {
        String text = script.trim();
        Matcher m = EXPR.matcher(text);
        // one expression only when the first #{...} is the whole text
        if (m.find() && m.start() == 0 && m.end() == text.length()) {
            return OpenApiScript.compile(m.group(1)).eval(variables);
        }
        StringBuffer out = new StringBuffer();
        m.reset();
        while (m.find()) {
            m.appendReplacement(out, Matcher.quoteReplacement(String.valueOf(OpenApiScript.compile(m.group(1)).eval(variables))));
        }
        m.appendTail(out);
        return out.toString();
    }
}
