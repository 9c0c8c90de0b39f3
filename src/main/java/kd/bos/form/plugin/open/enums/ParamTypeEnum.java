/*
 * Maps type flags and Java classes onto a fixed set of parameter kinds, and turns string values
 * into the matching boxed type. getParamTypeByInputFlag finds a kind by its flag text and
 * getParamTypeByPropertyType finds one by class. getFinalValue converts a string once the kind is
 * known. Both lookups scan the constants in declaration order and take the first match.
 */
package kd.bos.form.plugin.open.enums;

import java.util.ArrayList;
import java.util.HashMap;

import kd.sdk.annotation.SdkInternal;

/**
 * 参数类型
 */
@SdkInternal
public enum ParamTypeEnum {

    INT("int", Integer.class, false),
    DOUBLE("Double", Double.class, false),
    LONG("Long", Long.class, false),
    FLOAT("Float", Float.class, false),
    BOOLEAN("Boolean", Boolean.class, false),
    STRING("String", String.class, false),
    OBJECT("Object", HashMap.class, true),
    ARRAY("Array", ArrayList.class, true),
    ENTRIES("Entries", ArrayList.class, true),
    OTHER("", null, false);//预留其他类型

    private String type;

    private Class clazz;

    private boolean needNewInstance;

    ParamTypeEnum(String type, Class clazz, boolean needNewInstance) {
        this.type = type;
        this.clazz = clazz;
        this.needNewInstance = needNewInstance;
    }

    public Class getClazz() {
        return clazz;
    }

    public String getType() {
        return type;
    }

    /**
     * The flag is matched case-insensitively, so "long" and "LONG" both give LONG; a null or
     * unmatched flag falls through to OTHER.
     */
    public static ParamTypeEnum getParamTypeByInputFlag(String type){
        for (ParamTypeEnum value : ParamTypeEnum.values()) {
            if(value.type.equalsIgnoreCase(type)){
                return value;
            }
        }
        return OTHER;
    }

    /**
     * 根据传入的type，把str类型字符串的值转化对应类型
     */
    public Object getFinalValue(ParamTypeEnum type, String value){
        Object result;
        try {
            // A parse failure keeps the raw string: INT with "12a" throws NumberFormatException
            // and "12a" is returned. Boolean.valueOf never throws and gives false for anything but
            // "true" in any case, so "yes" becomes false. Every other kind returns the string
            // unchanged.
            switch (type){
                case INT:result = Integer.valueOf(value);
                    break;
                case DOUBLE:result = Double.valueOf(value);
                    break;
                case LONG:result = Long.valueOf(value);
                    break;
                case FLOAT:result = Float.valueOf(value);
                    break;
                case BOOLEAN:result = Boolean.valueOf(value);
                    break;
                default:result = value;
            }
        }catch (Exception e){
            result = value;
        }
        return result;
    }

    public static ParamTypeEnum getParamTypeByPropertyType(Class clazz){
        // A null class gives STRING, and so does any class that matches no constant in the loop
        // below.
        if(null == clazz){
            return STRING;
        }
        for (ParamTypeEnum value : ParamTypeEnum.values()) {
            // A class matches by equality or by its simple name, so the primitive long.class
            // reaches LONG through "long" and Integer.class reaches INT by equality. ARRAY is
            // declared before ENTRIES, so ArrayList always yields ARRAY.
            if(clazz.equals(value.clazz) || clazz.getSimpleName().equalsIgnoreCase(value.type)){
                return value;
            }
        }
        return STRING;
    }
}
