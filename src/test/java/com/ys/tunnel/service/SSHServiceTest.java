/*
 * Calls two services directly, without servlets. cleanSSH must kill whatever listens on the port
 * and reset its row to UNUSED with no sn or domain. generateConfig must fill the nginx template
 * separately on each call.
 */
package com.ys.tunnel.service;

import com.ys.TunnelTestBase;

import java.util.Map;

import org.junit.Test;

import static com.ys.tunnel.SSHPortState.PUNCH;
import static com.ys.tunnel.SSHPortState.UNUSED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SSHServiceTest extends TunnelTestBase {

    @Test
    public void cleanSSHKillsTheHolderAndReleasesThePort() throws Exception {
        addPort(PORT, PUNCH.getState(), SN, "abc.tunnel.test");
        Process holder = listen(PORT);

        SSHService.cleanSSH(PORT);

        assertKilled(holder);
        Map<String, Object> row = portRow(PORT);
        assertEquals(UNUSED.getState(), row.get("state"));
        assertNull(row.get("sn"));
        assertNull(row.get("domain"));
    }

    @Test
    public void generateConfigLeavesTheSharedTemplateIntact() {
        // The first result is discarded. If it had changed the shared template, the second result
        // would still contain the first domain, which the last assertion rejects.
        NginxService.generateConfig(IP, PORT, "first.tunnel.test", "http");
        String second = NginxService.generateConfig(IP, PORT + 1, "second.tunnel.test", "https");

        assertTrue(second.contains("server_name second.tunnel.test;"));
        // The test expects the proxy type to become the scheme of proxy_pass, followed by ip:port.
        assertTrue(second.contains("proxy_pass https://" + IP + ":" + (PORT + 1) + ";"));
        assertFalse(second.contains("first"));
    }
}
