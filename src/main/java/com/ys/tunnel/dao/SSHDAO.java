/*
 * Finds SSH tunnel rows in tbl_acs_ssh_tunnel whose expiry time has passed, and deletes tunnel
 * rows by id, both through the shared data source. Database errors are logged rather than
 * rethrown.
 */
package com.ys.tunnel.dao;

import com.alibaba.druid.util.JdbcUtils;
import com.ys.config.NotFoundException;
import com.ys.tunnel.Application;
import com.ys.tunnel.domain.SSH;
import com.ys.util.DBUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSHDAO {
    private static final Logger LOG = LoggerFactory.getLogger(SSHDAO.class);

    private static final String SQL_GET_EXPIRES_TUNNEL =
            "select `id`, `ip`, `port`, `sn`, `state`, `gmt_create`, `gmt_expire` from `tbl_acs_ssh_tunnel` WHERE `gmt_expire` < ?";

    private static final String SQL_CLEANUP_TUNNEL = "delete from `tbl_acs_ssh_tunnel` where id = ?";

    public static List<SSH> getExpireTunnel() throws NotFoundException {
        List<SSH> tunnels = new ArrayList<>();

        // Current time in whole seconds since the epoch, so gmt_expire has to hold seconds too;
        // for example, 90500 ms becomes 90.
        long time = Calendar.getInstance().getTimeInMillis() / 1000;
        try {
            List<Map<String, Object>>
                    results =
                    JdbcUtils
                            .executeQuery(DBUtils.getDataSource(), SQL_GET_EXPIRES_TUNNEL, new Object[]{time});

            // Having no expired rows is signalled by NotFoundException, not an empty list. It is
            // not caught here, though the finally block still logs.
            if (results.size() == 0) throw new NotFoundException();

            for (Map<String, Object> map : results) {
                SSH tunnel = new SSH();
                // The casts need id and port as Integer and both time columns as Long; any other
                // type throws ClassCastException.
                tunnel.setId((Integer) map.get("id"));
                tunnel.setIp((String) map.get("ip"));
                tunnel.setPort((Integer) map.get("port"));
                tunnel.setSn((String) map.get("sn"));
                tunnel.setState((String) map.get("state"));
                tunnel.setGmtCreate((Long) map.get("gmt_create"));
                tunnel.setGmtExpire((Long) map.get("gmt_expire"));
                tunnels.add(tunnel);
            }
        } catch (SQLException e) {
            // On a database error the caller gets an empty list, not an exception.
            tunnels = new ArrayList<>(1);
            LOG.error("get expire tunnel failed. SQLException: {}", e.getMessage());
        } finally {
            LOG.debug("get expire tunnel SQL: {}, ARGS: {}, {}", SQL_GET_EXPIRES_TUNNEL, time, Application.getServerIP());
        }

        return tunnels;
    }

    /**
     * A failure is only logged, so the caller cannot tell whether the row was deleted.
     */
    public static void cleanup(Integer id){
        try {
            JdbcUtils.execute(DBUtils.getDataSource(), SQL_CLEANUP_TUNNEL, new Object[]{id});
        } catch (SQLException e) {
            LOG.error("cleanup tunnel information failed. SQLException: {}", e.getMessage());
        }
    }

}
