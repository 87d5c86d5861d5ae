/*
 * Manages one nginx config file per device. generateConfig builds the config text from an
 * NginxConfig. addConfig writes that text to a file named after the device key, and removeConfig
 * deletes the file. Both the write and the delete locate the file through configPath, which keeps
 * it inside the configured directory, and then call reloadConfig so nginx applies the change.
 * Shell and I/O failures are logged rather than thrown, so the only failure a caller sees is
 * addConfig's false return.
 */
package com.ys.tunnel.service;

import com.ys.tunnel.Constants;
import com.ys.tunnel.domain.NginxConfig;
import com.ys.util.ExecuteShellCommand;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NginxService {
    private static final Logger LOG = LoggerFactory.getLogger(NginxService.class);

    /**
     * 删除nginx配置文件
     * @param deviceKey 设备编号
     */
    public static void removeConfig(String deviceKey) {
        if (deviceKey == null) {
            // A null key is rejected here, before configPath tries to concatenate it into a file
            // name.
            throw new IllegalArgumentException();
        }

        String path = configPath(deviceKey);
        try {
            // The -f flag makes rm ignore a missing file. If the command fails anyway, the failure
            // is only logged and the reload below still runs.
            ExecuteShellCommand.execute(new String[]{"rm", "-rf", path});
        } catch (IOException e) {
            LOG.error("system remove nginx config failed. file: {}", path);
        }

        // 重启 nginx
        reloadConfig();
    }

    /**
     * 添加 nginx 配置文件
     * @param deviceKey 设备编号
     * @param config 配置文件内容
     * @return 是否写入成功
     */
    public static boolean addConfig(String deviceKey, String config) {
        if (deviceKey == null || config == null) {
            throw new IllegalArgumentException();
        }

        // 写配置文件
        String path = configPath(deviceKey);
        // FileWriter truncates an existing file, so adding a config for a device replaces its
        // whole previous config. Try-with-resources closes and flushes the file before the reload
        // reads it.
        try (FileWriter writer = new FileWriter(path)) {
            writer.append(config);
        } catch (IOException e) {
            LOG.error("system write nginx config file error. {}", e.getMessage());
            // The method returns before reloading, so nginx keeps serving whatever config it
            // already had.
            return false;
        }

        // 重启 nginx
        reloadConfig();
        // true only means the file was written. A failed reload is logged inside reloadConfig and
        // does not change the result.
        return true;
    }

    /**
     * 生成 nginx 配置文件
     * @param ip 代理的IP
     * @param port 代理的端口
     * @param domain 分配的域名
     * @return nginx配置信息
     */
    public static String generateConfig(String ip, Integer port, String domain, String proxyType) {
        if (ip == null || port == null || domain == null || proxyType == null) {
            throw new IllegalArgumentException();
        }

        NginxConfig config = new NginxConfig();
        config.setIP(ip);
        config.setPort(port);
        config.setDomain(domain);
        config.setProxyType(proxyType);
        return config.generate();
    }

    private static String configPath(String deviceKey) {
        // Both the base and the resolved path are normalized, so "." and ".." segments are removed
        // before they are compared.
        Path base = Paths.get(Constants.NGINX_CONFIG_PATH).toAbsolutePath().normalize();
        Path path = base.resolve(deviceKey + Constants.NGINX_CONFIG_SUFFIX).normalize();
        // This rejects a device key that climbs out of the directory, such as "../x", which
        // normalizes to a sibling of base and fails startsWith. It also rejects a key that
        // resolves to the directory itself. Either case throws IllegalArgumentException to the
        // caller.
        if (!path.startsWith(base) || path.equals(base)) {
            throw new IllegalArgumentException();
        }
        return path.toString();
    }

    /**
     * 更新 nginx 配置
     */
    private static void reloadConfig() {
        try {
            // "nginx -s reload" tells the running nginx to re-read its configuration. A failure is
            // only logged.
            ExecuteShellCommand.execute(new String[]{"nginx", "-s", "reload"});
        } catch (IOException e) {
            LOG.error("system reload nginx config failed.");
        }
    }
}
