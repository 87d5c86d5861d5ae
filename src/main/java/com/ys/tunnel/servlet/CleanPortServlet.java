/*
 * Handles /cleanPort for GET and POST. It requires sn, ts and sig, checks the device key length,
 * finds the port the device occupies, and kills the connections on it with fuser. The port row
 * itself is not changed, so the device keeps its assignment and domain. Each outcome is sent as a
 * JSON reply: ARGS_ILLEGAL, GET_DEVICE_PORT_FAILED, CLEAN_PORT_FAILED, or success.
 */
package com.ys.tunnel.servlet;

import com.alibaba.druid.util.StringUtils;
import com.ys.config.NotFoundException;
import com.ys.tunnel.Constants;
import com.ys.tunnel.ErrorCode;
import com.ys.tunnel.domain.SSHPort;
import com.ys.tunnel.service.SSHService;
import com.ys.util.HttpMessageReply;
import com.ys.util.JsonMessageBuilder;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 清除占用
 */
@WebServlet("/cleanPort")
public class CleanPortServlet extends HttpServlet {
    public static final Logger LOG = LoggerFactory.getLogger(CleanPortServlet.class);

    /**
     * These request parameter names are the same ones the other tunnel servlets read.
     */
    private static final String ATTR_DEVICE_KEY = "sn";
    private static final String ATTR_TIMESTAMP = "ts";
    private static final String ATTR_SIGNATURE = "sig";

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // GET and POST are handled identically. getParameter reads from either the query string or
        // a form body.
        process(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        process(req, resp);
    }

    private void process(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String deviceKey = request.getParameter(ATTR_DEVICE_KEY);
        String timestamp = request.getParameter(ATTR_TIMESTAMP);
        String signature = request.getParameter(ATTR_SIGNATURE);

        // Each of the three parameters must be present and non-empty. ts and sig are only checked
        // for presence.
        if (StringUtils.isEmpty(deviceKey) || StringUtils.isEmpty(timestamp) || StringUtils.isEmpty(signature)) {
            String msg = JsonMessageBuilder.failure(ErrorCode.ARGS_ILLEGAL.getCode(), ErrorCode.ARGS_ILLEGAL.getDesc());
            HttpMessageReply.JSON(response, msg);
            return;
        }

        // Only the length of the key is enforced. Its characters are not checked.
        if (deviceKey.length() != Constants.DEVICE_KEY_LENGTH) {
            String msg = JsonMessageBuilder.failure(ErrorCode.ARGS_ILLEGAL.getCode(), ErrorCode.ARGS_ILLEGAL.getDesc());
            HttpMessageReply.JSON(response, msg);
            return;
        }

        // TODO 验证签名

        // 根据SN号查询设备占用端口
        try {
            // Throws NotFoundException when no port row is tied to this key. That case is answered
            // as GET_DEVICE_PORT_FAILED below.
            SSHPort sshPort = SSHService.getDeviceOccupationPort(deviceKey);
            LOG.info("clean {} occupation port {}", deviceKey, sshPort.getPort());
            // 清理已使用端口
            if (!SSHService.cleanOccupationPort(sshPort.getPort())) {
                String msg = JsonMessageBuilder.failure(ErrorCode.CLEAN_PORT_FAILED.getCode(), ErrorCode.CLEAN_PORT_FAILED.getDesc());
                HttpMessageReply.JSON(response, msg);
                return;
            }
        } catch (NotFoundException e) {
            // 获取设备占用端口失败
            String msg = JsonMessageBuilder.failure(ErrorCode.GET_DEVICE_PORT_FAILED.getCode(), ErrorCode.GET_DEVICE_PORT_FAILED.getDesc());
            HttpMessageReply.JSON(response, msg);
            LOG.error("clean the occupied port failed. {} occupation port not found.", deviceKey);
            return;
        }

        // The success reply carries no data.
        String msg = JsonMessageBuilder.success();
        HttpMessageReply.JSON(response, msg);
    }
}
