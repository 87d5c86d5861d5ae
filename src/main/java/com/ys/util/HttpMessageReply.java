/*
 * Writes a ready-made JSON string as a UTF-8 application/json body. The encoding is set before
 * getWriter so that the writer uses it.
 */
package com.ys.util;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * 回复HTTP消息
 */
public class HttpMessageReply {
    public static void JSON(HttpServletResponse response, String message) throws IOException {
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(message);
    }
}
