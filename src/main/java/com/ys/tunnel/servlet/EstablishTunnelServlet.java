package com.ys.tunnel.servlet;

import com.alibaba.druid.util.StringUtils;
import com.ys.config.NotFoundException;
import com.ys.tunnel.Application;
import com.ys.tunnel.Constants;
import com.ys.tunnel.ErrorCode;
import com.ys.tunnel.domain.SSHPort;
import com.ys.tunnel.service.NginxService;
import com.ys.tunnel.service.SSHService;
import com.ys.util.DomainGenerator;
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

@WebServlet("/establish")
public class EstablishTunnelServlet extends HttpServlet {
    public static final Logger LOG = LoggerFactory.getLogger(EstablishTunnelServlet.class);

    private static final String ATTR_DEVICE_KEY = "sn";
    private static final String ATTR_PROXY_TYPE = "proxy";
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
        String proxyType = request.getParameter(ATTR_PROXY_TYPE);
        String timestamp = request.getParameter(ATTR_TIMESTAMP);
        String signature = request.getParameter(ATTR_SIGNATURE);

        // 验证参数正确性
        if (StringUtils.isEmpty(deviceKey) || StringUtils.isEmpty(timestamp) || StringUtils.isEmpty(proxyType)
                || StringUtils.isEmpty(signature)) {
            String msg = JsonMessageBuilder.failure(ErrorCode.ARGS_ILLEGAL.getCode(), ErrorCode.ARGS_ILLEGAL.getDesc());
            HttpMessageReply.JSON(response, msg);
            return;
        }

        if (deviceKey.length() != Constants.DEVICE_KEY_LENGTH) {
            String msg = JsonMessageBuilder.failure(ErrorCode.ARGS_ILLEGAL.getCode(), ErrorCode.ARGS_ILLEGAL.getDesc());
            HttpMessageReply.JSON(response, msg);
            return;
        }

        // Only "http" or "https" in any letter case is accepted. The value is lower-cased later
        // where it forms a URL.
        if (!(proxyType.equalsIgnoreCase("https") || proxyType.equalsIgnoreCase("http"))) {
            String msg = JsonMessageBuilder.failure(ErrorCode.ARGS_ILLEGAL.getCode(), ErrorCode.ARGS_ILLEGAL.getDesc());
            HttpMessageReply.JSON(response, msg);
            return;
        }

        // TODO 签名验证

        // 获取设备占用端口
        SSHPort sshPort;
        try {
            // The device must already hold a port, normally assigned by /getFreePort. This
            // endpoint never allocates one.
            sshPort = SSHService.getDeviceOccupationPort(deviceKey);
        } catch (NotFoundException e) {
            LOG.error("establish {} tunnel failed. device not found", deviceKey);
            String msg = JsonMessageBuilder.failure(ErrorCode.GET_DEVICE_PORT_FAILED.getCode(), ErrorCode.GET_DEVICE_PORT_FAILED.getDesc());
            HttpMessageReply.JSON(response, msg);
            return;
        }

        // 生成 nginx 配置文件
        if (sshPort.getDomain() == null) {
            // 获取域名配置
            if (null == Application.getSubDomain() || "".equals(Application.getSubDomain())) {
                sshPort.setDomain(String.format("%s://%s:%s", proxyType.toLowerCase(), sshPort.getIp(), sshPort.getPort()));
            } else {
                // 生成随机子域名
                String domain = DomainGenerator.generate();
                // The subdomain is appended as is, so any separating dot has to be part of the
                // configured value.
                sshPort.setDomain(domain + Application.getSubDomain());
                // The proxy type is passed with its original letter case, not lower-cased as in
                // the URL form above.
                String content = NginxService.generateConfig(sshPort.getIp(), sshPort.getPort(), sshPort.getDomain(), proxyType);
                // On a write failure, the domain was only set on the local object and the row is
                // never updated. The next call therefore starts again with a new random name.
                if (!NginxService.addConfig(deviceKey, content)) {
                    String msg = JsonMessageBuilder.failure(ErrorCode.ADD_NGINX_CONFIG_FAILED.getCode(), ErrorCode.ADD_NGINX_CONFIG_FAILED.getDesc());
                    HttpMessageReply.JSON(response, msg);
                    return;
                }
            }
        }
        // The logged domain is either the one just assigned or the one already stored on the row.
        LOG.info("------------- the {} domain is {} ---------------", deviceKey, sshPort.getDomain());

        // 更新隧道状态
        SSHService.updateSSHPortState(sshPort);

        // 返回客户端信息
        String msg = JsonMessageBuilder.success(sshPort);
        // The success body is the whole SSHPort, including ip, port and domain.
        HttpMessageReply.JSON(response, msg);
    }
}
