package kd.bos.openapi.common.constant;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/**
 * The parameter types an API declares, by their stored type name, each with the JSON text of its
 * default value.
 */
public enum DataType {

    STRING("String", "\"\""),
    INTEGER("Integer", "0"),
    LONG("Long", "0"),
    BIGDECIMAL("BigDecimal", "0.00"),
    BOOLEAN("Boolean", "false"),
    DATE("Date", "\"2000-01-01 00:00:00\""),
    OBJECT("Object", "{}"),
    ENTRIES("Entries", "[]"),
    FLEX("Flex", "{}");

    private final String type;

    private final String defaultStringValue;

    DataType(String type, String defaultStringValue) {
        this.type = type;
        this.defaultStringValue = defaultStringValue;
    }

    public String type() {
        return type;
    }

    public String defaultStringValue() {
        return defaultStringValue;
    }

    /**
     * The value an example of this type starts with.
     */
    public Object defaultValue() {
        return JSON.parse(defaultStringValue);
    }

    /**
     * The value as this type holds it (texts of numbers, yes/no and dates read; a text type takes any
     * plain value as text); null stays null. A value the type cannot hold throws.
     */
    public Object validator(Object value) {
        if (value == null) {
            return null;
        }
        String text = value instanceof Map || value instanceof List ? JSON.toJSONString(value) : value.toString().trim();
        switch (this) {
            case STRING:
                return text;
            case INTEGER:
                return Integer.valueOf(new BigDecimal(text).intValueExact());
            case LONG:
                return Long.valueOf(new BigDecimal(text).longValueExact());
            case BIGDECIMAL:
                return new BigDecimal(text);
            case BOOLEAN:
                if (!"true".equalsIgnoreCase(text) && !"false".equalsIgnoreCase(text)) {
                    throw new IllegalArgumentException("not a Boolean: " + text);
                }
                return Boolean.valueOf(text);
            case DATE:
                try {
                    SimpleDateFormat format = new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
                    format.setLenient(false);
                    format.parse(text);
                    return text;
                } catch (ParseException e) {
                    throw new IllegalArgumentException("not a Date: " + text, e);
                }
            case ENTRIES:
                if (!(value instanceof List)) {
                    throw new IllegalArgumentException("not Entries: " + text);
                }
                return value;
            default:
                if (!(value instanceof Map)) {
                    throw new IllegalArgumentException("not an " + type + ": " + text);
                }
                return value;
        }
    }

    /**
     * The types a custom service's parameters can take (flex fields belong to bills only).
     */
    public static EnumSet<DataType> getServiceDataType() {
        return EnumSet.complementOf(EnumSet.of(FLEX));
    }

    /**
     * The type of that stored name (any case); an empty name is a text. An unknown name throws.
     */
    public static DataType getByType(String type) {
        if (type == null || type.isEmpty()) {
            return STRING;
        }
        for (DataType t : values()) {
            if (t.type.equalsIgnoreCase(type)) {
                return t;
            }
        }
        throw new IllegalArgumentException("unknown data type: " + type);
    }

    public static Object getDefaultValue(String type) {
        return getByType(type).defaultValue();
    }
}
