/*
 * Handles /getFreePort, which assigns a tunnel port to a device. It reuses the port already tied
 * to the device, or otherwise takes an unused one. It marks the port PUNCH with the device key,
 * kills any existing connections on it, and returns the port info as JSON. Repeated calls for the
 * same device return the same port.
 */
package com.ys.tunnel.servlet;

import com.alibaba.druid.util.StringUtils;
import com.ys.config.NotFoundException;
import com.ys.tunnel.Constants;
import com.ys.tunnel.ErrorCode;
import com.ys.tunnel.SSHPortState;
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

@WebServlet("/getFreePort")
public class GetFreePortServlet extends HttpServlet {
    private static final Logger LOG = LoggerFactory.getLogger(GetFreePortServlet.class);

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

        // 验证参数正确性
        if (StringUtils.isEmpty(deviceKey) || StringUtils.isEmpty(timestamp) || StringUtils.isEmpty(signature)) {
            // Missing or empty sn, ts or sig is rejected with ARGS_ILLEGAL.
            String msg = JsonMessageBuilder.failure(ErrorCode.ARGS_ILLEGAL.getCode(), ErrorCode.ARGS_ILLEGAL.getDesc());
            HttpMessageReply.JSON(response, msg);
            return;
        }

        if (deviceKey.length() != Constants.DEVICE_KEY_LENGTH) {
            String msg = JsonMessageBuilder.failure(ErrorCode.ARGS_ILLEGAL.getCode(), ErrorCode.ARGS_ILLEGAL.getDesc());
            HttpMessageReply.JSON(response, msg);
            return;
        }

        // 签名是否为空
        if (signature.trim().length() == 0) {
            // This catches a signature made only of whitespace, such as "   ", which passes
            // isEmpty because its length is 3 but trims to length 0.
            String msg = JsonMessageBuilder.failure(ErrorCode.ARGS_ILLEGAL.getCode(), ErrorCode.ARGS_ILLEGAL.getDesc());
            HttpMessageReply.JSON(response, msg);
            return;
        }

        // TODO 验证签名

        SSHPort sshPort;
        try {
            // 查询设备是否已占用端口
            sshPort = SSHService.getDeviceOccupationPort(deviceKey);
        } catch (NotFoundException exp) {
            // 获取可用的端口
            try {
                // Reached only when the device holds no port. If no unused port remains either,
                // the reply is ALLOC_PORT_FAILED.
                sshPort = SSHService.getUnusedPort();
            } catch (NotFoundException e) {
                // 获取可用端口失败
                String msg = JsonMessageBuilder.failure(ErrorCode.ALLOC_PORT_FAILED.getCode(), ErrorCode.ALLOC_PORT_FAILED.getDesc());
                HttpMessageReply.JSON(response, msg);
                LOG.error("alloc {} unused port failed.", deviceKey);
                return;
            }
        }

        // 更新不可用状态、设备编号
        sshPort.setSn(deviceKey);
        // The device key and PUNCH state are written before anything else. The domain is left as
        // loaded, so a reused port keeps its domain and /establish will not assign a new one.
        sshPort.setState(SSHPortState.PUNCH.getState());
        // The row is saved before the kill, so the port is already recorded as taken while its old
        // connections are being dropped.
        SSHService.updateSSHPortState(sshPort);

        // 清理端口上的所有连接
        SSHService.cleanOccupationPort(sshPort.getPort());

        // 返回设备端口信息
        String msg = JsonMessageBuilder.success(sshPort);
        HttpMessageReply.JSON(response, msg);
        // Logged only after the reply is written, with the device key, the port and the server ip.
        LOG.debug("alloc {} unused port {} success from {}", sshPort.getSn(), sshPort.getPort(), sshPort.getIp());
    }
}
