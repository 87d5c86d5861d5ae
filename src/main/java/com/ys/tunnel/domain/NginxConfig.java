package com.ys.tunnel.domain;

import com.ys.tunnel.Constants;

/**
 * nginx 代理配置
 */
public class NginxConfig {
    private String ip;
    private Integer port;
    private String domain;
    private String proxyType;

    public void setIP(String ip) {
        this.ip = ip;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setProxyType(String proxyType) {
        this.proxyType = proxyType;
    }

    /**
     * Fills a copy of the shared template, which itself stays untouched for the next config.
     *
     * @return nginx配置信息
     */
    public String generate() {
        // Every field must be set first: a null domain or proxyType makes replace throw, and a
        // null ip or port is printed as "null".
        return Constants.NGINX_CONFIG_TEMPLATE.toString()
                .replace("DOMAIN_NAME", domain)
                .replace("PROXY_TYPE", proxyType)
                .replace("SERVER_PASS", ip + ":" + port);
    }
}
