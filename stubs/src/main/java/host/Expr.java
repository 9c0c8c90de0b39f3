// Stand-in host: evaluates the small expressions of data set selects and QFilter.of ("a - b", "round(a*100.0/b,2)+'%'").
package host;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.function.Function;

public final class Expr {

    private final String text;
    private final Function<String, Object> fields;
    private int pos;

    private Expr(String text, Function<String, Object> fields) {
        this.text = text;
        this.fields = fields;
    }

    /** The value of the expression; a field name reads through fields. Null in arithmetic gives null. */
    public static Object eval(String text, Function<String, Object> fields) {
        Expr e = new Expr(text, fields);
        Object v = e.sum();
        e.skip();
        if (e.pos < text.length()) {
            throw new IllegalArgumentException("cannot read expression: " + text);
        }
        return v;
    }

    private void skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private boolean eat(char c) {
        skip();
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private Object sum() {
        Object v = product();
        while (true) {
            if (eat('+')) {
                Object r = product();
                v = v instanceof String || r instanceof String ? concat(v, r) : arith('+', v, r);
            } else if (eat('-')) {
                v = arith('-', v, product());
            } else {
                return v;
            }
        }
    }

    private Object product() {
        Object v = unary();
        while (true) {
            if (eat('*')) {
                v = arith('*', v, unary());
            } else if (eat('/')) {
                v = arith('/', v, unary());
            } else {
                return v;
            }
        }
    }

    private Object unary() {
        if (eat('-')) {
            return arith('-', 0L, unary());
        }
        if (eat('(')) {
            Object v = sum();
            eat(')');
            return v;
        }
        skip();
        int start = pos;
        if (eat('\'')) {
            int end = text.indexOf('\'', pos);
            pos = end + 1;
            return text.substring(start + 1, end);
        }
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "._".indexOf(text.charAt(pos)) >= 0)) {
            pos++;
        }
        String word = text.substring(start, pos);
        if (word.isEmpty()) {
            throw new IllegalArgumentException("cannot read expression: " + text);
        }
        if (Character.isDigit(word.charAt(0))) {
            return word.contains(".") ? (Object) new BigDecimal(word) : (Object) Long.valueOf(word);
        }
        if (eat('(')) {
            Object a = sum();
            int scale = eat(',') ? ((Number) sum()).intValue() : 0;
            eat(')');
            if (!"round".equalsIgnoreCase(word)) {
                throw new IllegalArgumentException("unknown function " + word);
            }
            return a == null ? null : decimal(a).setScale(scale, RoundingMode.HALF_UP);
        }
        return fields.apply(word);
    }

    private static String concat(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        return plain(a) + plain(b);
    }

    private static String plain(Object v) {
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    private static boolean integral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    private static BigDecimal decimal(Object v) {
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    /** Whole numbers stay whole (division too); a decimal operand gives a decimal. Division by zero gives null. */
    private static Object arith(char op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (integral(a) && integral(b)) {
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            switch (op) {
                case '+': return x + y;
                case '-': return x - y;
                case '*': return x * y;
                default: return y == 0 ? null : (Object) (x / y);
            }
        }
        BigDecimal x = decimal(a);
        BigDecimal y = decimal(b);
        switch (op) {
            case '+': return x.add(y);
            case '-': return x.subtract(y);
            case '*': return x.multiply(y);
            default: return y.signum() == 0 ? null : x.divide(y, 10, RoundingMode.HALF_UP);
        }
    }
}
