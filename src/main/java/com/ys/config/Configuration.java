/*
 * Reads the settings row for a server type from tbl_acs_config through the shared data source and
 * returns it as a map keyed by column name.
 */
package com.ys.config;

import com.alibaba.druid.util.JdbcUtils;
import com.ys.util.DBUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Configuration {
    public static final Logger LOG = LoggerFactory.getLogger(Configuration.class);

    private static final String SQL_QUERY_SERVER_CONFIG = "select `server_ip`, `server_type`, `stun_port`, `ssh_user`, `ssh_pwd`, `ssh_host`, `ssh_port`, `tunnel_sub_domain`, `tunnel_http_srv`, `cpe_req_user`, `cpe_req_pwd` from `tbl_acs_config` where server_type = ?";

    /**
     * 从数据库中获取服务器配置信息
     *
     * @param serverIP   服务器IP
     * @param serverType 服务器类型
     * @return NameValueMap(tbl_acs_config)
     */
    public static Map<String, Object> getConfig(String serverIP, String serverType) throws NotFoundException {
        try {
            // Only serverType is bound to the query, and serverIP appears only in the log lines.
            // When several rows match, the first one returned is used.
            List<Map<String, Object>> results = JdbcUtils.executeQuery(
                    DBUtils.getDataSource(),
                    SQL_QUERY_SERVER_CONFIG,
                    new Object[]{serverType}
            );

            if (results.size() == 0) {
                LOG.error("Server Config NotFound. IP:{}, Type: {}", serverIP, serverType);
                throw new NotFoundException();
            }

            return results.get(0);
        } catch (SQLException throwable) {
            LOG.error("(SQLException) Server Config NotFound. IP:{}, Type: {}, Exception: {}", serverIP, serverType, throwable.getMessage());
        }

        // Reached only after an SQLException has been logged, so a database error reaches the
        // caller the same way as a missing row.
        throw new NotFoundException();
    }
}
