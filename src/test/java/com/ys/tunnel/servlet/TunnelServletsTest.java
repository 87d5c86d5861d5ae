/*
 * Drives the four tunnel servlets through mocked requests against the real database, the nginx
 * vhost directory and child-process listeners. call builds a request from name/value pairs, runs
 * service so both GET and POST dispatch, and parses the JSON body. assertFailure checks for
 * success false plus the ErrorCode's code and message. Every request carries sn, ts and sig. The
 * tests show that a missing sig, the sn TESTDEVICE0, a non-numeric ts or the proxy ftp are
 * refused. They also show that a device without a port gets ALLOC_PORT_FAILED or
 * GET_DEVICE_PORT_FAILED.
 */
package com.ys.tunnel.servlet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ys.TunnelTestBase;
import com.ys.tunnel.Application;
import com.ys.tunnel.ErrorCode;
import com.ys.tunnel.service.NginxService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import static com.ys.tunnel.SSHPortState.PUNCH;
import static com.ys.tunnel.SSHPortState.UNUSED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class TunnelServletsTest extends TunnelTestBase {

    private static JSONObject call(String method, HttpServlet servlet, String... params) throws Exception {
        Map<String, String> values = new HashMap<>();
        // params alternate name then value, so an odd count throws ArrayIndexOutOfBoundsException
        // on the last name.
        for (int i = 0; i < params.length; i += 2) {
            values.put(params[i], params[i + 1]);
        }
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getMethod()).thenReturn(method);
        // A parameter that was not given yields null, as a real request returns for an absent one.
        when(request.getParameter(anyString())).thenAnswer(call -> values.get(call.<String>getArgument(0)));
        HttpServletResponse response = mock(HttpServletResponse.class);
        StringWriter body = new StringWriter();
        when(response.getWriter()).thenReturn(new PrintWriter(body));

        // HttpServlet.service picks doGet or doPost from getMethod, so the stubbed method decides
        // which handler runs.
        servlet.service(request, response);

        // Fails the test if the servlet replied without the JSON content type.
        verify(response).setContentType("application/json");
        return JSON.parseObject(body.toString());
    }

    private static void assertFailure(ErrorCode error, JSONObject reply) {
        assertFalse(reply.getBooleanValue("success"));
        assertEquals(error.getCode(), reply.getInteger("code"));
        assertEquals(error.getDesc(), reply.getString("message"));
    }

    @Test
    public void getFreePortTakesAnUnusedPortMarksItPunchAndKillsItsHolder() throws Exception {
        // The port is free in the table, but a stray process still listens on it. Allocation must
        // take the port anyway and kill that holder.
        addPort(PORT, UNUSED.getState(), null, null);
        Process holder = listen(PORT);

        JSONObject reply = call("GET", new GetFreePortServlet(), "sn", SN, "ts", "1", "sig", "x");

        // The success code is 200, and data carries the allocated port and the server ip.
        assertEquals(200, reply.getIntValue("code"));
        assertEquals(PORT, reply.getJSONObject("data").getIntValue("port"));
        assertEquals(IP, reply.getJSONObject("data").getString("ip"));
        Map<String, Object> row = portRow(PORT);
        assertEquals(PUNCH.getState(), row.get("state"));
        assertEquals(SN, row.get("sn"));
        assertKilled(holder);
    }

    @Test
    public void getFreePortGivesTheDeviceItsOwnPortAgain() throws Exception {
        // The device already holds PORT + 1. A second request, here via POST, must hand that port
        // back and leave the free PORT UNUSED.
        addPort(PORT, UNUSED.getState(), null, null);
        addPort(PORT + 1, PUNCH.getState(), SN, null);

        JSONObject reply = call("POST", new GetFreePortServlet(), "sn", SN, "ts", "1", "sig", "x");

        assertEquals(PORT + 1, reply.getJSONObject("data").getIntValue("port"));
        assertEquals(UNUSED.getState(), portRow(PORT).get("state"));
    }

    @Test
    public void establishWritesTheVhostAndNginxServesIt() throws Exception {
        // With a sub-domain set, the reply's domain must be a lowercase alphanumeric label plus
        // that suffix, and a vhost file is written.
        Application.setSubDomain(".tunnel.test");
        addPort(PORT, PUNCH.getState(), SN, null);

        JSONObject reply = call("POST", new EstablishTunnelServlet(), "sn", SN, "proxy", "http", "ts", "1", "sig", "x");

        String domain = reply.getJSONObject("data").getString("domain");
        assertTrue(domain, domain.matches("[a-z0-9]+\\.tunnel\\.test"));
        assertEquals(domain, portRow(PORT).get("domain"));
        String vhost = new String(Files.readAllBytes(VHOST), StandardCharsets.UTF_8);
        assertTrue(vhost.contains("server_name " + domain + ";"));
        assertTrue(vhost.contains("proxy_pass http://" + IP + ":" + PORT + ";"));
        // the reloaded nginx answers the new domain on port 80 with the vhost's redirect
        String status = "";
        // Depends on an nginx listening locally on port 80. It retries up to 50 times, sleeping
        // 100 ms in the loop's update part, about 5 seconds in total, until the reloaded nginx
        // answers with 301.
        for (int i = 0; i < 50 && !status.contains(" 301 "); i++, Thread.sleep(100)) {
            try (Socket socket = new Socket(IP, 80)) {
                // An HTTP/1.0 HEAD with a Host header lets nginx pick the vhost by server_name.
                // Only the status line is read.
                socket.getOutputStream().write(("HEAD / HTTP/1.0\r\nHost: " + domain + "\r\n\r\n").getBytes());
                status = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
            }
        }
        assertTrue(status, status.contains(" 301 "));
    }

    @Test
    public void establishReportsAVhostThatCannotBeWrittenAndKeepsNoDomain() throws Exception {
        Application.setSubDomain(".tunnel.test");
        addPort(PORT, PUNCH.getState(), SN, null);
        // A directory at the vhost path makes the file write fail. The servlet must then answer
        // ADD_NGINX_CONFIG_FAILED and not store the domain.
        Files.createDirectory(VHOST);

        assertFailure(ErrorCode.ADD_NGINX_CONFIG_FAILED,
                call("GET", new EstablishTunnelServlet(), "sn", SN, "proxy", "http", "ts", "1", "sig", "x"));
        assertNull(portRow(PORT).get("domain"));
    }

    @Test
    public void establishWithoutSubDomainGivesTheProxyAddress() throws Exception {
        addPort(PORT, PUNCH.getState(), SN, null);

        JSONObject reply = call("GET", new EstablishTunnelServlet(), "sn", SN, "proxy", "HTTPS", "ts", "1", "sig", "x");

        assertEquals("https://" + IP + ":" + PORT, reply.getJSONObject("data").getString("domain"));
        assertEquals("https://" + IP + ":" + PORT, portRow(PORT).get("domain"));
        assertFalse(Files.exists(VHOST));
    }

    @Test
    public void forceQuitKillsReleasesAndRemovesTheVhost() throws Exception {
        addPort(PORT, PUNCH.getState(), SN, "abc.tunnel.test");
        // Writes the vhost for SN beforehand, so force-quit has a file to delete.
        NginxService.addConfig(SN, NginxService.generateConfig(IP, PORT, "abc.tunnel.test", "http"));
        Process holder = listen(PORT);

        assertTrue(call("GET", new ForceQuitTunnelServlet(), "sn", SN, "ts", "1", "sig", "x").getBooleanValue("success"));

        assertKilled(holder);
        Map<String, Object> row = portRow(PORT);
        assertEquals(UNUSED.getState(), row.get("state"));
        assertNull(row.get("sn"));
        assertNull(row.get("domain"));
        assertFalse(Files.exists(VHOST));
        // a device that no longer holds a port quits all the same
        assertTrue(call("POST", new ForceQuitTunnelServlet(), "sn", SN, "ts", "1", "sig", "x").getBooleanValue("success"));
    }

    @Test
    public void cleanPortKillsTheHolderAndKeepsThePortTheDevices() throws Exception {
        // Clean-port only ends the process on the port. Unlike force-quit, it leaves the row PUNCH
        // and owned by SN.
        addPort(PORT, PUNCH.getState(), SN, null);
        Process holder = listen(PORT);

        assertTrue(call("GET", new CleanPortServlet(), "sn", SN, "ts", "1", "sig", "x").getBooleanValue("success"));

        assertKilled(holder);
        Map<String, Object> row = portRow(PORT);
        assertEquals(PUNCH.getState(), row.get("state"));
        assertEquals(SN, row.get("sn"));
    }

    @Test
    public void illegalArgumentsAreRefused() throws Exception {
        HttpServlet[] servlets = {new GetFreePortServlet(), new EstablishTunnelServlet(),
                new ForceQuitTunnelServlet(), new CleanPortServlet()};
        for (HttpServlet servlet : servlets) {
            // The first call omits sig, and the second uses TESTDEVICE0 in place of SN. Each
            // servlet must answer ARGS_ILLEGAL to both.
            assertFailure(ErrorCode.ARGS_ILLEGAL, call("GET", servlet, "sn", SN, "proxy", "http", "ts", "1"));
            assertFailure(ErrorCode.ARGS_ILLEGAL,
                    call("GET", servlet, "sn", "TESTDEVICE0", "proxy", "http", "ts", "1", "sig", "x"));
        }
        // The proxy ftp is checked against establish, and a non-numeric ts against force-quit.
        assertFailure(ErrorCode.ARGS_ILLEGAL,
                call("GET", new EstablishTunnelServlet(), "sn", SN, "proxy", "ftp", "ts", "1", "sig", "x"));
        assertFailure(ErrorCode.ARGS_ILLEGAL, call("GET", new ForceQuitTunnelServlet(), "sn", SN, "ts", "now", "sig", "x"));
    }

    @Test
    public void missingPortsAreReported() throws Exception {
        // With empty tables, allocation finds no UNUSED port, and establish and clean-port find no
        // port held by SN. Force-quit is left out because it succeeds without a port.
        assertFailure(ErrorCode.ALLOC_PORT_FAILED, call("GET", new GetFreePortServlet(), "sn", SN, "ts", "1", "sig", "x"));
        assertFailure(ErrorCode.GET_DEVICE_PORT_FAILED,
                call("GET", new EstablishTunnelServlet(), "sn", SN, "proxy", "http", "ts", "1", "sig", "x"));
        assertFailure(ErrorCode.GET_DEVICE_PORT_FAILED, call("GET", new CleanPortServlet(), "sn", SN, "ts", "1", "sig", "x"));
    }
}
