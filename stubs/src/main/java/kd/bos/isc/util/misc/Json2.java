// Stand-in for the platform: writes a value as JSON text.
package kd.bos.isc.util.misc;

import com.alibaba.fastjson.JSON;

public class Json2 {

    public static String toString(Object value) {
        return JSON.toJSONString(value);
    }
}
