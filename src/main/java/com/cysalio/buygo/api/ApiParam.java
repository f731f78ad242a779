/*
 * Collects request parameters in insertion order and builds a key-sorted query string from only
 * the String-valued entries. addParam returns this, so calls can be chained.
 */
package com.cysalio.buygo.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 请求参数, int/float 按文本保存
 */
public class ApiParam {

    private final Map<String, Object> params = new LinkedHashMap<>();

    public static ApiParam create() {
        return new ApiParam();
    }

    public ApiParam addParam(String key, Object value) {
        // A repeated key replaces its value but keeps its first position.
        params.put(key, value);
        return this;
    }

    public ApiParam addParam(String key, int value) {
        // The value is stored as text so that it takes part in paramsSort; for example, 5 becomes
        // "5".
        return addParam(key, String.valueOf(value));
    }

    public ApiParam addParam(String key, float value) {
        return addParam(key, String.valueOf(value));
    }

    public Map<String, Object> getParams() {
        // Returns the live map, so changes made by callers affect later sorting.
        return params;
    }

    /**
     * 按键名排序后拼成 key=value&key=value, 用于签名(文件参数不参与)
     */
    public String paramsSort() {
        List<String> keys = new ArrayList<>(params.keySet());
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            Object value = params.get(key);
            // Non-String values, including null, are left out; for example, {b:"2", a:"1", f:File}
            // gives "a=1&b=2".
            if (!(value instanceof String)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(key).append('=').append(value);
        }
        return sb.toString();
    }
}
