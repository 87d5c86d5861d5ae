/*
 * Runs the expired-tunnel cleanup once, synchronously, over two tunnels. SN's tunnel expired a
 * minute ago and has a port, a domain and a vhost. TESTDEVICE02's tunnel stays valid for ten more
 * minutes. Afterwards only the valid tunnel's row remains, SN's port is UNUSED with no sn, its
 * vhost file is gone, and the other port stays PUNCH.
 */
package com.ys.tunnel.task;

import com.alibaba.druid.util.JdbcUtils;
import com.ys.TunnelTestBase;
import com.ys.tunnel.service.NginxService;
import com.ys.util.DBUtils;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static com.ys.tunnel.SSHPortState.PUNCH;
import static com.ys.tunnel.SSHPortState.UNUSED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class CleanExpireTunnelTaskTest extends TunnelTestBase {

    @Test
    public void runRemovesExpiredTunnelsOnly() throws Exception {
        // Expiry times are epoch seconds, as addTunnel expects.
        long now = System.currentTimeMillis() / 1000;
        addPort(PORT, PUNCH.getState(), SN, "abc.tunnel.test");
        addPort(PORT + 1, PUNCH.getState(), "TESTDEVICE02", null);
        NginxService.addConfig(SN, NginxService.generateConfig(IP, PORT, "abc.tunnel.test", "http"));
        addTunnel(PORT, SN, now - 60);
        addTunnel(PORT + 1, "TESTDEVICE02", now + 600);

        new CleanExpireTunnelTask().run();

        List<Map<String, Object>> tunnels = JdbcUtils.executeQuery(DBUtils.getDataSource(), "select sn from tbl_acs_ssh_tunnel");
        assertEquals(1, tunnels.size());
        assertEquals("TESTDEVICE02", tunnels.get(0).get("sn"));
        Map<String, Object> released = portRow(PORT);
        assertEquals(UNUSED.getState(), released.get("state"));
        assertNull(released.get("sn"));
        assertEquals(PUNCH.getState(), portRow(PORT + 1).get("state"));
        assertFalse(Files.exists(VHOST));
    }
}
