/*
 * Keeps the server IP and tunnel subdomain as static values shared across the process. The startup
 * listener sets them, and readers see null until it does.
 */
package com.ys.tunnel;

public class Application {
    private static String serverIP;

    public static String getServerIP() {
        return serverIP;
    }

    public static void setServerIP(String serverIP) {
        Application.serverIP = serverIP;
    }

    private static String subDomain;

    public static String getSubDomain() {
        return subDomain;
    }

    public static void setSubDomain(String subDomain) {
        Application.subDomain = subDomain;
    }
}
