/*
 * Turns parameter entry rows into lists of flat descriptor maps for API documentation, with child
 * descriptors nested under an "items" key. The rows form a tree: each row's "pid" holds its
 * parent's primary key, and 0 marks a root. getListData removes the root rows from the passed
 * collection and hands them to packageListFormat, which has two modes. When both nameKey and
 * valueKey are null, it treats the rows as custom API parameters and nests every descendant
 * through getCustomApiChildData. Otherwise the enum type read through typeKey decides, and array
 * or entry rows get their children from getArrayFormatData. buildBodyToMap and buildResponseToMap
 * turn one row into a field map for a request or response entry.
 */
package kd.bos.openapi.form.util;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.open.enums.ParamTypeEnum;

public class OpenApiDocToMapUtils {

	 /**
     * 文档包装json数据
     *
     * @param typeKey    数据字典标识
     * @param nameKey    变量名称标识
     * @param valueKey   变量值标识
     */
    public static List<Map<String, Object>> getListData(DynamicObjectCollection collection, String typeKey, String nameKey, String valueKey) {
        // Root rows are removed from the caller's collection, which afterwards holds only
        // descendants.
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
        return packageListFormat(collection, tops, typeKey, nameKey, valueKey);
    }
    
    /**
     * 解析分为list和map两种格式取值
     *
     * @param dynamicObjects 所有节点数据
     * @param tops           顶点集合
     * @param typeKey        数据字典标识
     * @param nameKey        变量名称标识
     * @param valueKey       变量值标识
     */
    private static List<Map<String, Object>> packageListFormat(DynamicObjectCollection dynamicObjects, List<DynamicObject> tops, String typeKey, String nameKey, String valueKey) {
        List<Map<String, Object>> resultList =new ArrayList<>();
        //自定义接口使用，遍历参数
        if (nameKey == null && valueKey == null) {
            // In custom mode, a typeKey of "customBody" selects request descriptors and any other
            // value selects response descriptors.
            boolean isBodyColl = "customBody".equals(typeKey);
            for (DynamicObject top : tops) {
            	Map<String, Object> map = isBodyColl ? buildBodyToMap(top) : buildResponseToMap(top);
                List<Object> child = getCustomApiChildData(dynamicObjects, top, typeKey);
                // A row without children gets no "items" key at all, rather than an empty list.
                if (child.size() > 0) {
                    map.put("items", getCustomApiChildData(dynamicObjects, top, typeKey));
                }
                resultList.add(map);
            }
        } else {
            // In typed mode, a type field named "paramtype" marks request-body entries.
            boolean isBodyColl = "paramtype".equals(typeKey);
            for (DynamicObject top : tops) {
                String type = top.getString(typeKey);
                ParamTypeEnum typeEnum = ParamTypeEnum.getParamTypeByInputFlag(type);
                //数组、分录或对象
                if (typeEnum == ParamTypeEnum.ENTRIES || typeEnum == ParamTypeEnum.ARRAY || typeEnum == ParamTypeEnum.OBJECT) {
                    if (typeEnum == ParamTypeEnum.ARRAY || typeEnum == ParamTypeEnum.ENTRIES) {
                    	Map<String, Object> map = isBodyColl ? buildBodyToMap(top) : buildResponseToMap(top);
                        map.put("items", getArrayFormatData(dynamicObjects, typeKey, nameKey, valueKey, top));
                        resultList.add(map);
                    } else {
                        // Object roots are listed without their children. Only array and entry
                        // roots get an "items" list.
                        resultList.add(isBodyColl ? buildBodyToMap(top) : buildResponseToMap(top));
                    }
                } else {
                    resultList.add(isBodyColl ? buildBodyToMap(top) : buildResponseToMap(top));
                }
            }
        }
        return resultList;
    }
    
    /**
     * Builds descriptor maps for all descendants of parent, whatever their type, scanning the
     * whole collection at each level.
     */
    private static List<Object> getCustomApiChildData(DynamicObjectCollection dynamicObjects, DynamicObject parent,
        String typeKey) {
    	List<Object> list = new ArrayList<>(1);
        boolean isBodyColl = "customBody".equals(typeKey);
        for (DynamicObject dy : dynamicObjects) {
            String pid = dy.getString("pid");
            if (pid.equals(parent.getPkValue().toString())) {
                Map<String, Object> map = isBodyColl ? buildBodyToMap(dy) : buildResponseToMap(dy);
                List<Object> child = getCustomApiChildData(dynamicObjects, dy, typeKey);
                if (child.size() > 0) {
                    map.put("items", getCustomApiChildData(dynamicObjects, dy, typeKey));
                }
                list.add(map);
            }
        }
        return list;
    }
    
    private static List<Object> getArrayFormatData(DynamicObjectCollection dynamicObjects, String typeKey, String nameKey, String valueKey, DynamicObject parent) {
    	// Children are matched by comparing the parent's primary key string with each row's pid.
    	// Object children are listed without their children, while array and entry children
    	// recurse under "items".
    	List<Object> list = new ArrayList<>(1);
        //是否入参分录
        boolean isBodyColl = "paramtype".equals(typeKey);
        int filedCount = 0, subFiledCount = 0;
        for (DynamicObject row : dynamicObjects) {
            String type = row.getString(typeKey);
            ParamTypeEnum typeEnum = ParamTypeEnum.getParamTypeByInputFlag(type);
            if (parent.getPkValue().toString().equals(row.getString("pid"))) {
                subFiledCount++;
                if (parent.getPkValue().toString().equals(row.getString("pid"))) {
                    filedCount++;
                    if (typeEnum == ParamTypeEnum.ENTRIES || typeEnum == ParamTypeEnum.ARRAY || typeEnum == ParamTypeEnum.OBJECT) {
                        if (typeEnum == ParamTypeEnum.OBJECT) {
                            list.add(isBodyColl ? buildBodyToMap(row) : buildResponseToMap(row));
                        } else if(typeEnum == ParamTypeEnum.ARRAY || typeEnum == ParamTypeEnum.ENTRIES){
                        	Map<String, Object> map = isBodyColl ? buildBodyToMap(row) : buildResponseToMap(row);
                            map.put("items", getArrayFormatData(dynamicObjects, typeKey, nameKey, valueKey, row));
                            list.add(map);
                        }
                    } else {
                        list.add(isBodyColl ? buildBodyToMap(row) : buildResponseToMap(row));
                    }
                }
            }
        }
        if (filedCount == subFiledCount) {
            return list;
        } else {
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
    private static List<Map<String, Object>> packageJsonFormat(DynamicObjectCollection dynamicObjects, DynamicObject object, String typeKey, String nameKey, String valueKey) {
        // Returns one descriptor per direct child of object. Object children recurse under
        // "items", while array and entry children are listed without their children.
        List<Map<String, Object>> result = new ArrayList<>();
	//是否入参分录
	boolean isBodyColl = "paramtype".equals(typeKey);
        for (DynamicObject row : dynamicObjects) {
            String type = row.getString(typeKey);
            ParamTypeEnum typeEnum = ParamTypeEnum.getParamTypeByInputFlag(type);
            if (object.getPkValue().toString().equals(row.getString("pid"))) {
                if (typeEnum == ParamTypeEnum.ENTRIES || typeEnum == ParamTypeEnum.ARRAY || typeEnum == ParamTypeEnum.OBJECT) {
                    if (typeEnum == ParamTypeEnum.OBJECT) {
                        Map<String, Object> data = isBodyColl ? buildBodyToMap(row) : buildResponseToMap(row);
                        data.put("items", packageJsonFormat(dynamicObjects, row, typeKey, nameKey, valueKey));
                        result.add(data);
                    } else if(typeEnum == ParamTypeEnum.ARRAY || typeEnum == ParamTypeEnum.ENTRIES){
                    	 result.add(isBodyColl ? buildBodyToMap(row) : buildResponseToMap(row));
                    }
                } else {
                    result.add(isBodyColl ? buildBodyToMap(row) : buildResponseToMap(row));
                }
            }
        }
        return result;
    }
    
    public static Map<String, Object> buildResponseToMap(DynamicObject top) {
    	// Boolean flags are written as "Y" when true and as an empty string otherwise.
    	Map<String, Object> map = new LinkedHashMap<>(16);
        map.put("Id", top.getString("Id"));
		map.put("respparamname", top.getString("respparamname"));
		map.put("respobjpropname", top.getString("respobjpropname"));
		map.put("respparamtype", top.getString("respparamtype"));
		map.put("respdes", top.getString("respdes"));
		map.put("resp_level", top.getString("resp_level"));
		map.put("is_resp_custom", top.getBoolean("is_resp_custom") ? "Y" : "");
		// 默认值，须返回相同格式的json串
		map.put("respexample", null == top.getString("respexample") ? "" : JSON.parse(JSON.toJSONString(top.getString("respexample"))));
		map.put("is_mul_value", top.getBoolean("is_resp_mul_value") ? "Y" : "");
		
		return map;
    }
    
    public static Map<String, Object> buildBodyToMap(DynamicObject dy) {
    	Map<String, Object> map = new LinkedHashMap<>();
		map.put("Id", dy.getString("Id"));
		map.put("paramname", dy.getString("paramname"));
		map.put("objpropname", dy.getString("objpropname"));
		map.put("paramtype", dy.getString("paramtype"));
		// Only a stored must value of "1" is written as "Y".
		map.put("must", dy.getString("must").equals("1") ? "Y" : "");
		map.put("bodyparamdes", dy.getString("bodyparamdes"));
		map.put("is_unique_key", dy.getBoolean("is_unique_key") ? "Y" : "");
		map.put("body_level", dy.getString("body_level"));
		map.put("is_body_custom", dy.getBoolean("is_body_custom") ? "Y" : "");
		// 默认值，须返回相同格式的json串
		map.put("example", null == dy.getString("example") ? "" : JSON.parse(JSON.toJSONString(dy.getString("example"))).toString());
		map.put("is_mul_value", dy.getBoolean("is_req_mul_value") ? "Y" : "");
		
		return map;
    }
	
	
}
