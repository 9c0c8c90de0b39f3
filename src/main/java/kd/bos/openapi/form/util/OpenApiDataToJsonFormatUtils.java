/*
 * Turns flat parameter-entry rows into nested ordered maps and lists that can be written as JSON.
 * The rows form a tree: each row's "pid" holds its parent's primary key, and 0 marks a root.
 * getJsonFormatData and getResultData split off the roots and pass them to the list overload of
 * packageJsonFormat. That overload sends object nodes to the row overload and array or entry nodes
 * to getArrayFormatData, and the two recurse into each other. Each step scans the whole collection
 * for rows whose pid matches the current node's key. transferToMap builds a similar tree for
 * custom API entries, but takes values from example text and uses a set of all pids to see which
 * rows have children.
 */
package kd.bos.openapi.form.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.form.plugin.open.enums.ParamTypeEnum;
import kd.bos.util.StringUtils;

public class OpenApiDataToJsonFormatUtils {

	/**
	 * Field read for a parameter's name when transferToMap works on request-body entries.
	 */
	private static final String PARAMNAME = "paramname";

	/**
	 * entryType value that makes transferToMap read the request-body fields rather than the
	 * response fields.
	 */
	private static final String BODYENTRYENTITY = "bodyentryentity";

	private static final String RESPENTRYENTITY = "respentryentity";

	/**
	 * Field read for a parameter's name when transferToMap works on response entries.
	 */
	public static final String RESPPARAMNAME = "respparamname";
	
	 /**
     * 分录数据转json格式
     *
     * @param collection 分录数据
     * @param typeKey    数据字典标识
     * @param nameKey    变量名称标识
     * @param valueKey   变量值标识
     */
    public static String getJsonFormatData(DynamicObjectCollection collection, String typeKey, String nameKey, String valueKey) {
        // Root rows are removed from the caller's collection in place. Afterwards the collection
        // holds only descendant rows, and those are the rows the recursive lookups scan.
        Iterator<DynamicObject> iterator = collection.iterator();
        //顶点集合
        List<DynamicObject> tops = new ArrayList<>(10);
        while (iterator.hasNext()) {
        	 DynamicObject dynamicObject = iterator.next();
            //根节点
            if (0 == dynamicObject.getLong("pid")) {
                tops.add(dynamicObject);
                iterator.remove();
            }
        }
        Map<String, Object> resultMap = packageJsonFormat(collection, tops, typeKey, nameKey, valueKey);
        // WriteMapNullValue keeps parameters whose value is null in the output instead of dropping
        // their keys.
        return JSON.toJSONString(resultMap, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat);
    }
    
    /**
     * 包装json格式数据
     *
     * @param dynamicObjects 所有节点数据
     * @param tops           顶点集合
     * @param typeKey        数据字典标识
     * @param nameKey        变量名称标识
     * @param valueKey       变量值标识
     */
    private static Map<String, Object> packageJsonFormat(DynamicObjectCollection dynamicObjects, List<DynamicObject> tops, String typeKey, String nameKey, String valueKey) {
        // LinkedHashMap keeps the keys in the same order as the rows in tops.
        Map<String, Object> responseMap = new LinkedHashMap<>(16);
        for (DynamicObject top : tops) {
            // Name and type are trimmed only for roots. Child rows are read untrimmed in the other
            // methods, so a stray space there becomes part of the key.
            String key = top.getString(nameKey).trim();
            String type = top.getString(typeKey).trim();
            // The type flag picks the shape of the value: ARRAY and ENTRIES become lists, OBJECT
            // becomes a nested map, and every other type becomes a single converted value.
            ParamTypeEnum typeEnum = ParamTypeEnum.getParamTypeByInputFlag(type);

            //数组、分录或对象
            if (typeEnum == ParamTypeEnum.ENTRIES || typeEnum == ParamTypeEnum.ARRAY || typeEnum == ParamTypeEnum.OBJECT) {
                if (typeEnum == ParamTypeEnum.ARRAY || typeEnum == ParamTypeEnum.ENTRIES) {
                    responseMap.put(key, getArrayFormatData(dynamicObjects, typeKey, nameKey, valueKey, top));
                } else {
                    // Object roots go to the row overload, which gathers every row whose pid
                    // equals this root's primary key.
                    responseMap.put(key, packageJsonFormat(dynamicObjects, top, typeKey, nameKey, valueKey));
                }
            } else {
                String value = top.getString(valueKey);
                // 实参类型，若值为空、“-”或“{}”，返回该类型默认值
                if (DataType.FLEX.type().equals(type) && (StringUtil.isEmpty(value) || "-".equals(value) || "{}".equals(value))) {
                    responseMap.put(key, JSON.parse(DataType.FLEX.defaultStringValue()));
                } else {
                    // Every other scalar is converted from its stored string by the enum's
                    // getFinalValue.
                    responseMap.put(key, typeEnum.getFinalValue(typeEnum, value));
                }
            }
        }
        return responseMap;
    }
    
    /**
     * 包装json格式数据
     *
     * @param dynamicObjects 所有节点数据
     * @param parent         父节点数据
     * @param typeKey        数据字典标识
     * @param nameKey        变量名称标识
     * @param valueKey       变量值标识
     */
    private static List<Object> getArrayFormatData(DynamicObjectCollection dynamicObjects, String typeKey, String nameKey, String valueKey, DynamicObject parent) {
        // Only unnamed direct children are added to this list. Named children are just counted,
        // and that count decides the shape returned below.
        List<Object> list = new ArrayList<>(1);
        //变量名称为空的子节点数和全部子节点数
        int unnamedCount = 0, childCount = 0;
        // A row is a child when the parent's primary key, as a string, equals the row's pid
        // string. Each call scans every row, so deeper nesting repeats the full scan at every
        // level.
        for (DynamicObject row : dynamicObjects) {
            String type = row.getString(typeKey);
            String key = row.getString(nameKey);
            String value = row.getString(valueKey);
            ParamTypeEnum typeEnum = ParamTypeEnum.getParamTypeByInputFlag(type);
            if (parent.getPkValue().toString().equals(row.getString("pid"))) {
                childCount++;
                if (StringUtils.isBlank(key)) {
                    unnamedCount++;
                    // An unnamed child that is an object becomes a map element of the list, and an
                    // unnamed array or entry child becomes a nested list.
                    if (typeEnum == ParamTypeEnum.ENTRIES || typeEnum == ParamTypeEnum.ARRAY || typeEnum == ParamTypeEnum.OBJECT) {
                        if (typeEnum == ParamTypeEnum.OBJECT) {
                            Map<String, Object> data = new LinkedHashMap<>(16);
                            data.putAll(packageJsonFormat(dynamicObjects, row, typeKey, nameKey, valueKey));
                            list.add(data);
                        } else {
                            list.add(getArrayFormatData(dynamicObjects, typeKey, nameKey, valueKey, row));
                        }
                    } else {
                        list.add(typeEnum.getFinalValue(typeEnum, value));
                    }
                }
            }
        }
        //变量名称全为空时按数组返回，否则按map的形式包装
        if (unnamedCount == childCount) {
            // Example: two unnamed scalar children give a two-element list. A parent with no
            // children gives an empty list, since both counts are 0.
            return list;
        } else {
            // Example: one child named "a" and one unnamed child make the counts 1 and 2. The
            // partly built list is then thrown away and replaced by a one-element list holding a
            // map of all children keyed by name, with the unnamed child under its blank name.
            list.clear();
            list.add(packageJsonFormat(dynamicObjects, parent, typeKey, nameKey, valueKey));
            return list;
        }
    }
    
    /**
     * 包装json格式数据
     *
     * @param dynamicObjects 所有节点数据
     * @param object         某节点数据
     * @param typeKey        数据字典标识
     * @param nameKey        变量名称标识
     * @param valueKey       变量值标识
     */
    private static Map<String, Object> packageJsonFormat(DynamicObjectCollection dynamicObjects, DynamicObject object, String typeKey, String nameKey, String valueKey) {
        // Each row whose pid equals this node's primary key becomes one entry keyed by the row's
        // name. If two children share a name, the later row overwrites the earlier one.
        Map<String, Object> result = new LinkedHashMap<>(16);
        for (DynamicObject row : dynamicObjects) {
            String type = row.getString(typeKey);
            String key = row.getString(nameKey);
            String value = row.getString(valueKey);
            ParamTypeEnum typeEnum = ParamTypeEnum.getParamTypeByInputFlag(type);

            if (object.getPkValue().toString().equals(row.getString("pid"))) {
                if (typeEnum == ParamTypeEnum.ENTRIES || typeEnum == ParamTypeEnum.ARRAY || typeEnum == ParamTypeEnum.OBJECT) {
                    if (typeEnum == ParamTypeEnum.OBJECT) {
                        Map<String, Object> data = new LinkedHashMap<>(16);
                        // The nested object's entries are copied into a new LinkedHashMap, which
                        // keeps their order.
                        data.putAll(packageJsonFormat(dynamicObjects, row, typeKey, nameKey, valueKey));
                        result.put(key, data);
                    } else {
                        result.put(key, getArrayFormatData(dynamicObjects, typeKey, nameKey, valueKey, row));
                    }
                } else {
                    // 实参类型，若值为空、“-”或“{}”，返回该类型默认值
                    if (DataType.FLEX.type().equals(type) && (StringUtil.isEmpty(value) || "-".equals(value) || "{}".equals(value))) {
                        result.put(key, JSON.parse(DataType.FLEX.defaultStringValue()));
                    } else {
                        result.put(key, typeEnum.getFinalValue(typeEnum, value));
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Builds the same tree as getJsonFormatData but returns the map without serializing it. It
     * also removes the root rows from the caller's collection.
     */
    public static Map<String, Object> getResultData(DynamicObjectCollection collection, String typeKey, String nameKey, String valueKey) {
        Iterator<DynamicObject> iterator = collection.iterator();
        //顶点集合
        List<DynamicObject> tops = new ArrayList<>(10);
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            //根节点
            if (0 == dynamicObject.getLong("pid")) {
                tops.add(dynamicObject);
                iterator.remove();
            }
        }
        return packageJsonFormat(collection, tops, typeKey, nameKey, valueKey);
        
    }
    
    /**
     * 自定义api分录转json格式
     */
    public static Map<String, Object> transferToMap(DynamicObjectCollection collection, String entryType) {
        Map<String, Object> resultMap = new LinkedHashMap<>(16);
        // The root rows are removed from this clone, not from the passed collection.
        DynamicObjectCollection temp = (DynamicObjectCollection) collection.clone();
        Iterator<DynamicObject> iterator = temp.iterator();
        // 顶点集合
        List<DynamicObject> tops = new ArrayList<>(10);
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            // 根节点
            if (0 == dynamicObject.getLong("pid")) {
                tops.add(dynamicObject);
                iterator.remove();
            }
        }
        // resultMap is filled in place and then returned.
        return packageCustomApiJsonFormat(temp, tops, entryType, resultMap);
    }

    /**
     * 包装自定义api查询格式数据
     */
    private static Map<String, Object> packageCustomApiJsonFormat(DynamicObjectCollection dynamicObjects,
        List<DynamicObject> tops, String entryType, Map<String, Object> resultMap) {
        // 是否入参分录表
        boolean isBodyColl = BODYENTRYENTITY.equals(entryType);
        // 当前层级数据所包含的子数据pid存放在set里
        Set<String> pidSet = getPIdSet(dynamicObjects);
        for (DynamicObject top : tops) {
            // When entryType equals BODYENTRYENTITY, the request fields are read (paramname,
            // example, is_req_mul_value). Any other entryType reads the response fields.
            String name = isBodyColl ? top.getString(PARAMNAME) : top.getString(RESPPARAMNAME);
            Boolean isMulValue = isBodyColl ? top.getBoolean("is_req_mul_value") : top.getBoolean("is_resp_mul_value");
            String example = isBodyColl ? top.getLocaleString("example").getDefaultItem()
                : top.getLocaleString("respexample").getDefaultItem();
            // A missing example becomes "", so the startsWith and dash checks below always get a
            // string.
            example = example == null ? "" : example;
            // 如果包含在子pid里说明包含子数据
            if (pidSet.contains(top.getPkValue().toString())) {
                Map<String, Object> childMap = new LinkedHashMap<>();
                getChildMap(dynamicObjects, top, entryType, pidSet, childMap);
                // A parent becomes a one-element list when it is flagged multi-valued or its
                // example starts with "[". Example: an example of "[{...}]" produces a list with
                // one map of the child fields.
                if (isMulValue || example.startsWith("[")) {
                    resultMap.put(name, Collections.singletonList(childMap));
                } else {
                    resultMap.put(name, childMap);
                }
            } else {
                // A root with no children takes its example parsed as JSON, except that "-" stays
                // the literal string "-".
                Object value = "-".equalsIgnoreCase(example) ? "-" : JSON.parse(example);
                resultMap.put(name, value);
            }
        }

        return resultMap;
    }

    /**
     * 获取子数据接口信息
     */
    private static void getChildMap(DynamicObjectCollection dynamicObjects, DynamicObject parent, String entryType,
        Set<String> pidSet, Map<String, Object> resultMap) {
        // 是否入参分录表
        boolean isBodyColl = BODYENTRYENTITY.equals(entryType);
        // Every row is scanned for children of parent. A child whose key is in pidSet recurses
        // into its own map, and any other child becomes a leaf value.
        for (DynamicObject dy : dynamicObjects) {
            String pid = dy.getString("pid");
            Boolean isMulValue = isBodyColl ? dy.getBoolean("is_req_mul_value") : dy.getBoolean("is_resp_mul_value");
            String example = isBodyColl ? dy.getLocaleString("example").getDefaultItem()
                : dy.getLocaleString("respexample").getDefaultItem();
            example = example == null ? "" : example;
            if (pid.equals(parent.getPkValue().toString())) {
                // 如果包含在子pid里说明包含子数据
                if (pidSet.contains(dy.getPkValue().toString())) {
                    Map<String, Object> map = new LinkedHashMap<>(16);
                    String name = isBodyColl ? dy.getString(PARAMNAME) : dy.getString(RESPPARAMNAME);
                    getChildMap(dynamicObjects, dy, entryType, pidSet, map);
                    if (isMulValue || example.startsWith("[")) {
                        resultMap.put(name, Collections.singletonList(map));
                    } else {
                        resultMap.put(name, map);
                    }
                } else {
                    String name = isBodyColl ? dy.getString(PARAMNAME) : dy.getString(RESPPARAMNAME);
                    String exampleStr = isBodyColl ? dy.getLocaleString("example").getDefaultItem()
                        : dy.getLocaleString("respexample").getDefaultItem();
                    // For multi-valued leaves the example text is turned into a JSON array before
                    // parsing. Text that already has brackets loses the quotes around them, so
                    // "\"[1,2]\"" becomes [1,2]. Other text is wrapped, so 5 becomes [5].
                    if (isMulValue && exampleStr != null) {
                        if (exampleStr.contains("[") && exampleStr.contains("]")) {
                            exampleStr = exampleStr.replace("\"[", "[").replace("]\"", "]");
                        } else {
                            exampleStr = String.format("[%1s%2s", exampleStr, "]");
                        }
                    }
                    // The dash check uses the example with null replaced by "", while the text
                    // that gets parsed is exampleStr after any array wrapping.
                    Object value = "-".equalsIgnoreCase(example) ? "-" : JSON.parse(exampleStr);
                    resultMap.put(name, value);
                }
            }
        }
    }

    /**
     * Holds the pid of every row. A row's key being in this set means at least one row lists it as
     * its parent.
     */
    private static Set<String> getPIdSet(DynamicObjectCollection dynamicObjects) {
        Set<String> set = new HashSet<>();
        for (DynamicObject dy : dynamicObjects) {
            set.add(dy.getString("pid"));
        }
        return set;
    }
}
