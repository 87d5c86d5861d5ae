/*
 * Runs when the web application starts and stops, registered with the servlet container through
 * @WebListener. At start it looks up the tunnel settings row, stores the configured server IP and
 * subdomain in Application, and schedules CleanExpireTunnelTask on a single-thread executor. At
 * stop it shuts that executor down. The IP read from the local network interface is passed only to
 * the config lookup, and the stored IP comes from the server_ip column.
 */
package com.ys.tunnel.listener;

import com.ys.config.Configuration;
import com.ys.tunnel.Application;
import com.ys.tunnel.task.CleanExpireTunnelTask;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebListener
public class ServerStartListener implements ServletContextListener {
    private static final Logger LOG = LoggerFactory.getLogger(ServerStartListener.class);

    /**
     * One worker thread means task runs never overlap. With scheduleAtFixedRate, a run that
     * overruns its period delays the next one rather than starting alongside it.
     */
    private ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(1);

    /**
     * 获取服务器IP地址
     *
     * 读取/clouddata/myacs/ifname.conf文件，文件第一行为网卡接口名
     *
     * @return 该接口的IPv4地址，获取失败时返回空字符串
     */
    private static String getServerIP() {

        // Stays empty when the config file is missing or cannot be read, or when the interface
        // reports no IPv4 address.
        String serverIP = "";

        Path configPath = Paths.get("/clouddata/myacs/ifname.conf");
        if(Files.exists(configPath)){
            try {
                List<String> lines = Files.readAllLines(configPath, Charset.forName("utf-8"));
                String ifaceName = lines.get(0);

                NetworkInterface networkInterface = NetworkInterface.getByName(ifaceName);
                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                while (inetAddresses.hasMoreElements()){
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if(inetAddress != null && inetAddress instanceof Inet4Address){
                        serverIP = inetAddress.getHostAddress();
                        LOG.info("get server ip from {}: {}", ifaceName, serverIP);
                        break;
                    }
                }
            } catch (IOException e) {
                LOG.error("read ifname failed. error: {}", e.getMessage());
            }
        }else{
            LOG.error("network interface config not found. {}", configPath);
        }

        return serverIP;
    }

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        LOG.info(">>>>>>>>>>>>>>>>>>>> Tunnel Nginx Config Server Starting <<<<<<<<<<<<<<<<<<<<");

        Map<String, Object> map = null;
        // Catching Exception rather than only NotFoundException means any runtime error during the
        // IP or config lookup is logged and leaves map null.
        try {
            // 初始化服务器配置
            map = Configuration.getConfig(getServerIP(), "tunnel");

        } catch (Exception e) {
            LOG.error("start server failed.", e);
        }

        // A failed lookup leaves the settings unset; the cleanup task is still scheduled.
        if (map != null) {
            Application.setServerIP((String) map.get("server_ip"));
            Application.setSubDomain((String) map.get("tunnel_sub_domain"));
        }
        // The zero initial delay below makes the first cleanup run right away on the executor
        // thread.
        LOG.info(">>> SERVER_IP: {} SERVER_SUB_DOMAIN: *{}", Application.getServerIP(), Application.getSubDomain());

        // 启动定时任务[每10分钟清理过期隧道]
        executor.scheduleAtFixedRate(new CleanExpireTunnelTask(), 0, 10, TimeUnit.MINUTES);
        LOG.info(">>> Clean Expire Tunnel Task Started <<<");
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        LOG.info(">>>>>>>>>>>>>>>>>>>> Tunnel Nginx Config Server Stopped <<<<<<<<<<<<<<<<<<<< ");

        if(executor != null){
            LOG.info(">>> Clean Expire Tunnel Task Stopping <<<");
            // shutdown lets a run already in progress finish but starts no further runs, and it
            // does not wait for that run to end.
            executor.shutdown();
        }
    }

}
