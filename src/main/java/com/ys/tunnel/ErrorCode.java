/*
 * Pairs each failure the tunnel service can report with a numeric code and a short English
 * message; the servlet tests compare both against a reply's code and message fields.
 */
package com.ys.tunnel;

/**
 * 错误码
 */
public enum ErrorCode {
    ARGS_ILLEGAL(400, "illegal arguments"),
    GET_DEVICE_PORT_FAILED(404, "device port not found"),
    ALLOC_PORT_FAILED(503, "no unused port to allocate"),
    ADD_NGINX_CONFIG_FAILED(500, "write nginx config failed"),
    CLEAN_PORT_FAILED(500, "clean occupation port failed");

    private final Integer code;
    private final String desc;

    ErrorCode(Integer code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public Integer getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
