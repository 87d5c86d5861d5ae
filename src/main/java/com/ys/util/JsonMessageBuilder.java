/*
 * Serializes API replies to JSON strings with fastjson; each builder fills a map with code,
 * success and a fresh requestId, then adds data, pageInfo or message as its variant needs.
 */
package com.ys.util;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 构造JSON格式数据
 */
public class JsonMessageBuilder {
    public static String success() {
        // The initial capacity matches the number of keys each variant puts in the map.
        Map<String, Object> mapper = new HashMap<>(3);
        mapper.put("code", 200);
        mapper.put("success", true);
        mapper.put("requestId", generateRequestId());
        return JSON.toJSONString(mapper);
    }

    public static String success(Object data) {
        Map<String, Object> mapper = new HashMap<>(4);
        mapper.put("code", 200);
        mapper.put("success", true);
        mapper.put("requestId", generateRequestId());
        mapper.put("data", data);
        return JSON.toJSONString(mapper);
    }

    /**
     * Paged replies carry the page details next to the data under "pageInfo".
     */
    public static String success(Object data, PageInfo pageInfo) {
        Map<String, Object> mapper = new HashMap<>(5);
        mapper.put("code", 200);
        mapper.put("success", true);
        mapper.put("requestId", generateRequestId());
        mapper.put("data", data);
        mapper.put("pageInfo", pageInfo);
        return JSON.toJSONString(mapper);
    }

    /**
     * Failures carry the caller's code and message instead of 200, and success is false.
     */
    public static String failure(Integer code, String message) {
        Map<String, Object> mapper = new HashMap<>(4);
        mapper.put("code", code);
        mapper.put("success", false);
        mapper.put("requestId", generateRequestId());
        mapper.put("message", message);
        return JSON.toJSONString(mapper);
    }

    /**
     * Each call returns a new random UUID string, so every reply, even a repeated one, gets a
     * distinct requestId.
     */
    public static String generateRequestId() {
        return UUID.randomUUID().toString();
    }
}
