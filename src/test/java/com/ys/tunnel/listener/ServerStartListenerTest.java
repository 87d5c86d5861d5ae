/*
 * Checks the servlet context listener against the real database. On start it must load the server
 * ip and sub-domain from tbl_acs_config, if a row exists, and start the expired-tunnel cleanup,
 * which soon frees a port whose tunnel expired a minute ago. On stop its executor must be shut
 * down. contextDestroyed always runs in finally, so the background task never outlives a failing
 * test.
 */
package com.ys.tunnel.listener;

import com.ys.TunnelTestBase;
import com.ys.tunnel.Application;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

import org.junit.Test;

import static com.ys.tunnel.SSHPortState.PUNCH;
import static com.ys.tunnel.SSHPortState.UNUSED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ServerStartListenerTest extends TunnelTestBase {

    /**
     * The cleanup runs in the background, so this polls the state every 100 ms for up to 100
     * tries, about 10 seconds. The final assertEquals reads the row once more and fails if it is
     * still not UNUSED.
     */
    private static void assertPortReleasedSoon() throws Exception {
        for (int i = 0; i < 100 && !UNUSED.getState().equals(portRow(PORT).get("state")); i++) {
            Thread.sleep(100);
        }
        assertEquals(UNUSED.getState(), portRow(PORT).get("state"));
    }

    @Test
    public void startLoadsTheConfigAndCleansAtOnceStopShutsTheTaskDown() throws Exception {
        // These values differ from the IP and null sub-domain that reset sets, so the assertions
        // prove they came from this row.
        sql("insert into tbl_acs_config (server_ip, server_type, tunnel_sub_domain) values (?, ?, ?)",
                "127.0.0.2", "tunnel", ".start.test");
        addPort(PORT, PUNCH.getState(), SN, null);
        addTunnel(PORT, SN, System.currentTimeMillis() / 1000 - 60);
        ServerStartListener listener = new ServerStartListener();
        // executor is a private field of the listener. Reflection reads it so the test can check
        // shutdown after contextDestroyed.
        Field executor = ServerStartListener.class.getDeclaredField("executor");
        executor.setAccessible(true);

        try {
            listener.contextInitialized(null);

            assertEquals("127.0.0.2", Application.getServerIP());
            assertEquals(".start.test", Application.getSubDomain());
            assertPortReleasedSoon();
        } finally {
            listener.contextDestroyed(null);
        }
        assertTrue(((ExecutorService) executor.get(listener)).isShutdown());
    }

    /**
     * A missing config row must not stop the cleanup from being started.
     */
    @Test
    public void startWithoutAConfigRowStillCleansExpiredTunnels() throws Exception {
        addPort(PORT, PUNCH.getState(), SN, null);
        addTunnel(PORT, SN, System.currentTimeMillis() / 1000 - 60);
        ServerStartListener listener = new ServerStartListener();

        try {
            listener.contextInitialized(null);

            assertPortReleasedSoon();
        } finally {
            listener.contextDestroyed(null);
        }
    }
}
