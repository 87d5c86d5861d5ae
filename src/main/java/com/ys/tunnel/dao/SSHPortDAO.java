/*
 * Manages a pool of tunnel ports in tbl_acs_ssh_tunnel_port. It finds the port held by a given sn,
 * picks a free port, and writes back state, sn and domain. A port goes back to the pool through
 * cleanup, which marks it UNUSED so that getUnusedPort can return it again.
 */
package com.ys.tunnel.dao;

import com.alibaba.druid.util.JdbcUtils;
import com.ys.config.NotFoundException;
import com.ys.tunnel.SSHPortState;
import com.ys.tunnel.domain.SSHPort;
import com.ys.util.DBUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSHPortDAO {
    private static final String SQL_QUERY_DEVICE_TUNNEL_PORT =
            "select ip, port, state, sn, domain from `tbl_acs_ssh_tunnel_port` where sn = ?";

    private static final Logger LOG = LoggerFactory.getLogger(SSHPortDAO.class);

    private static final String SQL_QUERY_UNUSED_PORT =
            "select ip, port from `tbl_acs_ssh_tunnel_port` where state = ? limit 1";

    private static final String SQL_UPDATE_PORT_STATE =
            "update `tbl_acs_ssh_tunnel_port` set state = ?, sn = ?, domain = ? where port = ?";

    /**
     * Returns the first row whose sn equals deviceKey. It throws NotFoundException when no row
     * matches and returns null when the query fails with SQLException.
     */
    public static SSHPort getPort(String deviceKey) throws NotFoundException {
        SSHPort sshPort = null;

        try {
            List<Map<String, Object>>
                    maps =
                    JdbcUtils
                            .executeQuery(DBUtils.getDataSource(), SQL_QUERY_DEVICE_TUNNEL_PORT, new Object[]{deviceKey});
            if (maps.size() == 0) throw new NotFoundException();

            Map<String, Object> map = maps.get(0);
            sshPort = new SSHPort();
            sshPort.setIp((String) map.get("ip"));
            sshPort.setPort((Integer) map.get("port"));
            sshPort.setSn((String) map.get("sn"));
            sshPort.setState((Integer) map.get("state"));
            sshPort.setDomain((String) map.get("domain"));
        } catch (SQLException e) {
            LOG.error("get port failed. ", e);
        }

        return sshPort;
    }

    /**
     * The chosen row is not marked here and stays selectable until updatePortState changes its
     * state. Only ip and port are set on the result, and the method returns null on SQLException.
     */
    public static SSHPort getUnusedPort() throws NotFoundException {
        SSHPort sshPort = null;

        try {
            List<Map<String, Object>>
                    maps =
                    JdbcUtils
                            .executeQuery(DBUtils.getDataSource(), SQL_QUERY_UNUSED_PORT,
                                    new Object[]{SSHPortState.UNUSED.getState()});
            if (maps.size() == 0) throw new NotFoundException();

            Map<String, Object> map = maps.get(0);
            sshPort = new SSHPort();
            sshPort.setIp((String) map.get("ip"));
            sshPort.setPort((Integer) map.get("port"));
        } catch (SQLException e) {
            LOG.error("get unused port failed. ", e);
        }

        return sshPort;
    }

    /**
     * Writes the port's state, sn and domain back to its row, which the statement matches by port
     * number alone.
     */
    public static void updatePortState(SSHPort sshPort) {
        SSHPortDAO
                .updatePortState(sshPort.getIp(), sshPort.getPort(), sshPort.getSn(), sshPort.getDomain(),
                        sshPort.getState());
    }

    /**
     * Clearing sn and domain means a later getPort lookup by the old sn no longer finds this port.
     */
    public static void cleanup(String ip, Integer port) {
        updatePortState(ip, port, null, null, SSHPortState.UNUSED.getState());
    }

    private static void updatePortState(String ip, Integer port, String sn, String domain, Integer state) {
        try {
            LOG.info("excute {}, {}, {}, {}, {}", SQL_UPDATE_PORT_STATE, state, sn, domain, port);
            // The argument order must match the placeholders: state, sn, domain, then port for the
            // where clause.
            JdbcUtils
                    .executeUpdate(DBUtils.getDataSource(), SQL_UPDATE_PORT_STATE,
                            new Object[]{state, sn, domain, port});
        } catch (SQLException e) {
            LOG.error("update ssh port state failed. ", e);
        }
    }

}
