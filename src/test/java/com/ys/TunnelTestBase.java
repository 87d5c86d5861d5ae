/*
 * Shared fixture for the tunnel tests. reset runs both before and after every test, so each test
 * starts on empty tables and leaves none of its rows, vhost file or listener processes behind.
 * Subclasses seed rows with addPort and addTunnel and read a port's row back with portRow. They
 * hold a port with a real process through listen, then use assertKilled to check that the code
 * under test ended that process.
 */
package com.ys;

import com.alibaba.druid.util.JdbcUtils;
import com.ys.tunnel.Application;
import com.ys.tunnel.Constants;
import com.ys.util.DBUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;

import static org.junit.Assert.assertTrue;

/**
 * Runs each test on empty tables of the test database (src/test/resources/jdbc.properties) and
 * removes the test device's vhost file and the child processes it started.
 */
public abstract class TunnelTestBase {
    protected static final String IP = "127.0.0.1";
    protected static final String SN = "TESTDEVICE01";
    /** Below the ephemeral range, so no socket of this JVM can hold it when fuser -k runs. */
    protected static final int PORT = 20091;
    protected static final Path VHOST = Paths.get(Constants.NGINX_CONFIG_PATH, SN + Constants.NGINX_CONFIG_SUFFIX);

    /**
     * Listener processes started by listen during the current test. reset force-kills them, so a
     * test that fails before its kill still frees the port.
     */
    private final List<Process> children = new ArrayList<>();

    @Before
    @After
    public void reset() throws Exception {
        // tbl_acs_config is emptied too, so a server ip or sub-domain row from one test is never
        // loaded by another.
        for (String table : new String[]{"tbl_acs_config", "tbl_acs_ssh_tunnel", "tbl_acs_ssh_tunnel_port"}) {
            sql("delete from `" + table + "`");
        }
        Files.deleteIfExists(VHOST);
        // Server ip and sub-domain are static state in Application. Resetting them stops a test's
        // setSubDomain from carrying over to the next test.
        Application.setServerIP(IP);
        Application.setSubDomain(null);
        children.forEach(Process::destroyForcibly);
    }

    /**
     * Runs an update statement with positional parameters through DBUtils's data source.
     */
    protected static void sql(String sql, Object... args) throws Exception {
        JdbcUtils.execute(DBUtils.getDataSource(), sql, args);
    }

    /**
     * Takes the first row only, so it throws IndexOutOfBoundsException when no row has the port.
     * Callers must seed the port first.
     */
    protected static Map<String, Object> portRow(int port) throws Exception {
        return JdbcUtils.executeQuery(DBUtils.getDataSource(),
                "select state, sn, domain from tbl_acs_ssh_tunnel_port where port = ?", port).get(0);
    }

    protected static void addPort(int port, int state, String sn, String domain) throws Exception {
        sql("insert into tbl_acs_ssh_tunnel_port (port, ip, state, sn, domain) values (?, ?, ?, ?, ?)",
                port, IP, state, sn, domain);
    }

    protected static void addTunnel(int port, String sn, long gmtExpire) throws Exception {
        // gmt_create is set 3600 seconds before gmt_expire. Callers pass the expiry in epoch
        // seconds, below now to make the tunnel expired.
        sql("insert into tbl_acs_ssh_tunnel (ip, port, sn, state, gmt_create, gmt_expire) values (?, ?, ?, ?, ?, ?)",
                IP, port, sn, "CONNECTED", gmtExpire - 3600, gmtExpire);
    }

    /** A child process listening on the port, as a tunnel's sshd would; never this JVM. */
    protected Process listen(int port) throws Exception {
        // The Python child binds with SO_REUSEADDR and prints ready only after listen, then sleeps
        // 60 seconds while holding the port.
        Process process = new ProcessBuilder("python3", "-c", "import socket, time\n"
                + "s = socket.socket()\ns.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)\n"
                + "s.bind(('" + IP + "', " + port + "))\ns.listen()\nprint('ready', flush=True)\ntime.sleep(60)")
                .start();
        children.add(process);
        // Blocks until the ready line arrives, so the port is already held when listen returns.
        new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        assertTrue("listener did not start", process.isAlive());
        return process;
    }

    protected static void assertKilled(Process process) throws Exception {
        // waitFor returns false if the process is still alive after 10 seconds, and that fails the
        // assertion.
        assertTrue("the process holding the port still runs", process.waitFor(10, TimeUnit.SECONDS));
    }
}
