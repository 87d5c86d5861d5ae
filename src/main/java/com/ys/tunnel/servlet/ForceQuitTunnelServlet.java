/*
 * Handles /forceQuit, which releases a device's tunnel. It validates the parameters, including
 * that ts is numeric, then kills the connections on the device's port. It resets the port row to
 * UNUSED with no device or domain, and removes the device's nginx config. A missing port row is
 * treated as a tunnel already closed. The config removal and the success reply still happen, so
 * repeated calls keep succeeding.
 */
package com.ys.tunnel.servlet;

import com.alibaba.druid.util.StringUtils;
import com.ys.config.NotFoundException;
import com.ys.tunnel.Constants;
import com.ys.tunnel.ErrorCode;
import com.ys.tunnel.SSHPortState;
import com.ys.tunnel.domain.SSHPort;
import com.ys.tunnel.service.NginxService;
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
 * 强制关闭隧道
 */
@WebServlet("/forceQuit")
public class ForceQuitTunnelServlet extends HttpServlet {
    public static final Logger LOG = LoggerFactory.getLogger(ForceQuitTunnelServlet.class);

    private static final String ATTR_DEVICE_KEY = "sn";
    private static final String ATTR_TIMESTAMP = "ts";
    private static final String ATTR_SIGNATURE = "sig";

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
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

        if (StringUtils.isEmpty(deviceKey) || StringUtils.isEmpty(timestamp) || StringUtils.isEmpty(signature)) {
            String msg = JsonMessageBuilder.failure(ErrorCode.ARGS_ILLEGAL.getCode(), ErrorCode.ARGS_ILLEGAL.getDesc());
            HttpMessageReply.JSON(response, msg);
            return;
        }

        if (deviceKey.length() != Constants.DEVICE_KEY_LENGTH) {
            String msg = JsonMessageBuilder.failure(ErrorCode.ARGS_ILLEGAL.getCode(), ErrorCode.ARGS_ILLEGAL.getDesc());
            HttpMessageReply.JSON(response, msg);
            return;
        }

        try {
            // ts only has to parse as a long. The parsed value is discarded and is not compared
            // with the current time.
            Long.valueOf(timestamp);
        } catch (NumberFormatException e) {
            String msg = JsonMessageBuilder.failure(ErrorCode.ARGS_ILLEGAL.getCode(), ErrorCode.ARGS_ILLEGAL.getDesc());
            HttpMessageReply.JSON(response, msg);
            return;
        }

        // TODO 检验签名

        try {
            LOG.info("force quit {} tunnel", deviceKey);
            // 根据SN查询占用端口
            SSHPort sshPort = SSHService.getDeviceOccupationPort(deviceKey);
            // 清理占用端口
            SSHService.cleanOccupationPort(sshPort.getPort());
            // 释放隧道资源
            sshPort.setState(SSHPortState.UNUSED.getState());
            // Clearing sn and domain lets the port go to another device, which will then get a new
            // domain.
            sshPort.setSn(null);
            sshPort.setDomain(null);
            SSHService.updateSSHPortState(sshPort);
        } catch (NotFoundException e) {
            // 标识隧道已被关闭或未被使用
            LOG.warn("force quit {} tunnel has been done.", deviceKey);
        }

        // 删除nginx配置文件
        NginxService.removeConfig(deviceKey);

        // 返回客户端
        String msg = JsonMessageBuilder.success();
        HttpMessageReply.JSON(response, msg);
    }
}
