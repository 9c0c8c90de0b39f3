package kd.bos.openapi.form.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.openapi.common.constant.ApiOperationType;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.xdb.util.Pair;

/**
 * Previews of what an API answers.
 */
public class OpenApiDataPreviewUtil {

    private OpenApiDataPreviewUtil() {
    }

    /**
     * The example answer of an API and whether it holds any field. The fields come from the sample
     * data (JSON of an object) when given, else from the entry rows' examples. A query answers them
     * as one of its rows: {status, errorCode, message, data: {filter, lastPage, pageNo, pageSize,
     * totalCount, rows: [fields]}}; another operation answers {status, errorCode, message, data: fields}.
     */
    public static Pair<Map<String, Object>, Boolean> getDataPair(String data, String entryKey, DynamicObjectCollection rows,
            String operation, int httpMethod) {
        Map<String, Object> fields = StringUtil.isNotEmpty(data) ? JSON.parseObject(data)
                : OpenApiDataToJsonFormatUtils.transferToMap(rows, entryKey);
        Object body = fields;
        if (ApiOperationType.QUERY.getOp().equalsIgnoreCase(operation)) {
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("filter", "");
            page.put("lastPage", true);
            page.put("pageNo", 1);
            page.put("pageSize", 10);
            page.put("totalCount", 1);
            page.put("rows", Collections.singletonList(fields));
            body = page;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", true);
        answer.put("errorCode", "0");
        answer.put("message", "");
        answer.put("data", body);
        return new Pair<>(answer, !fields.isEmpty());
    }
}
