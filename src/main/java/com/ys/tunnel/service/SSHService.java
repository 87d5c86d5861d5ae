/*
 * Wraps the port and tunnel DAOs and the system fuser command to manage each tunnel port's
 * lifecycle. A port row is either looked up by device key or taken via getUnusedPort. Its state is
 * written through updatePortState. It is released by cleanSSH (kill connections, mark UNUSED with
 * no device or domain) or by cleanup for expired tunnels, which also deletes the tunnel row and
 * the device's nginx config.
 */
package com.ys.tunnel.service;

import com.ys.config.NotFoundException;
import com.ys.tunnel.Application;
import com.ys.tunnel.Constants;
import com.ys.tunnel.SSHPortState;
import com.ys.tunnel.dao.SSHDAO;
import com.ys.tunnel.dao.SSHPortDAO;
import com.ys.tunnel.domain.SSH;
import com.ys.tunnel.domain.SSHPort;
import com.ys.util.ExecuteShellCommand;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSHService {
    private static final Logger LOG = LoggerFactory.getLogger(SSHService.class);

    /**
     * 获取一个可用的端口
     * @return 可用的端口信息
     * @throws NotFoundException 找不到可用的端口, 可能是端口已使用完
     */
    public static SSHPort getUnusedPort() throws NotFoundException {
        return SSHPortDAO.getUnusedPort();
    }

    /**
     * 获取设备占用端口
     * @param deviceKey 设备编号
     * @return 设备占用端口
     * @throws NotFoundException 未找到
     * @throws IllegalArgumentException 参数不合法
     */
    public static SSHPort getDeviceOccupationPort(String deviceKey) throws NotFoundException {
        if (deviceKey == null) {
            throw new IllegalArgumentException();
        }

        return SSHPortDAO.getPort(deviceKey);
    }

    /**
     * 更新端口占用状态
     * @param sshPort 端口信息(状态、设备编号)
     */
    public static void updateSSHPortState(SSHPort sshPort) {
        if (sshPort == null) {
            throw new IllegalArgumentException();
        }

        SSHPortDAO.updatePortState(sshPort);
    }

    /**
     * 清除反向隧道及端口相关配置
     * @param port 隧道端口
     */
    public static void cleanSSH(Integer port) {
        // port is unboxed for the comparison, so a null port throws NullPointerException here. An
        // out-of-range port throws IllegalArgumentException.
        if (port < Constants.SSH_MIN_PORT || port > Constants.SSH_MAX_PORT) {
            throw new IllegalArgumentException();
        }

        // Connections are killed before the row is marked UNUSED, and the row is updated even if
        // the kill failed, because the boolean result is ignored.
        SSHService.cleanOccupationPort(port);

        SSHPort sshPort = new SSHPort();
        // The row is addressed by this server's IP plus the port, matching how SSHPortDAO.cleanup
        // also takes an ip and port pair.
        sshPort.setIp(Application.getServerIP());
        sshPort.setPort(port);
        // Clearing sn and domain detaches the port from its device. The next device that
        // establishes on it therefore gets a fresh domain, because EstablishTunnelServlet only
        // assigns one when domain is null.
        sshPort.setSn(null);
        sshPort.setDomain(null);
        sshPort.setState(SSHPortState.UNUSED.getState());
        SSHPortDAO.updatePortState(sshPort);
    }

    /**
     * 清理被占用的端口
     * @param port 占用的端口
     * @return 是否清理成功
     */
    public static boolean cleanOccupationPort(Integer port) {
        // Unlike cleanSSH, an out-of-range port returns false instead of throwing, and fuser is
        // not run.
        if (port < Constants.SSH_MIN_PORT || port > Constants.SSH_MAX_PORT) {
            return false;
        }

        try {
            // "fuser -k PORT/tcp" kills the processes using that TCP port. true only means no
            // IOException was raised, not that any process was found.
            ExecuteShellCommand.execute(new String[]{"fuser", "-k", port + "/tcp"});
            return true;
        } catch (IOException e) {
            LOG.error("system kill occupation port {} failed.", port);
            return false;
        }
    }

    /**
     * 获取超出有效期的隧道
     * @return 超出有效期的隧道
     */
    public static List<SSH> getExpireTunnel() throws NotFoundException {
        return SSHDAO.getExpireTunnel();
    }

    /**
     * 清理超时的隧道信息（包括删除隧道、删除隧道端口信息、删除nginx配置文件）
     * @param ssh 隧道信息
     */
    public static void cleanup(SSH ssh) {
        if (ssh == null) {
            // A null tunnel is ignored silently.
            return;
        }

        // The tunnel row is deleted first, then the port row, then the nginx config. If
        // removeConfig throws for a null or path-escaping sn, both database rows are already
        // cleaned.
        SSHDAO.cleanup(ssh.getId());
        SSHPortDAO.cleanup(ssh.getIp(), ssh.getPort());
        NginxService.removeConfig(ssh.getSn());
    }
}
