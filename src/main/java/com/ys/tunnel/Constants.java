/*
 * Shared constants for tunnel setup, including an SSH port range, an nginx config directory and
 * file suffix, and an nginx site template assembled once when the class loads.
 */
package com.ys.tunnel;

public class Constants {
    public static final int SSH_MIN_PORT = 10000;

    public static final int SSH_MAX_PORT = 65535;

    public static final int DEVICE_KEY_LENGTH = 12;

    public static final String NGINX_CONFIG_PATH = "/clouddata/server/nginx/conf/vhosts/";

    public static final String NGINX_CONFIG_SUFFIX = ".conf";

    private static final String SSL_CERTIFICATE = "/clouddata/server/nginx/ssl/nginx.pem";

    private static final String SSL_CERTIFICATE_KEY = "/clouddata/server/nginx/ssl/nginx.key";

    /**
     * A shared mutable StringBuilder, so editing it in place changes the template for every later
     * reader. It carries the placeholders DOMAIN_NAME, PROXY_TYPE and SERVER_PASS.
     */
    public static final StringBuilder NGINX_CONFIG_TEMPLATE = new StringBuilder();

    public static final String LOCAL_IP = "127.0.0.1";

    static {
        NGINX_CONFIG_TEMPLATE.append("server {\r\n");
        NGINX_CONFIG_TEMPLATE.append("  listen 80;\r\n");
        NGINX_CONFIG_TEMPLATE.append("  server_name DOMAIN_NAME;\r\n");
        // Port 80 sends a permanent redirect to the same host and path over HTTPS.
        NGINX_CONFIG_TEMPLATE.append("  return 301 https://$host$request_uri;\r\n");
        NGINX_CONFIG_TEMPLATE.append("}\r\n\r\n");
        NGINX_CONFIG_TEMPLATE.append("server {\r\n");
        NGINX_CONFIG_TEMPLATE.append("  listen 443 ssl;\r\n");
        NGINX_CONFIG_TEMPLATE.append("  server_name DOMAIN_NAME;\r\n");
        NGINX_CONFIG_TEMPLATE.append("  ssl_certificate " + SSL_CERTIFICATE + ";\r\n");
        NGINX_CONFIG_TEMPLATE.append("  ssl_certificate_key " + SSL_CERTIFICATE_KEY + ";\r\n");
        NGINX_CONFIG_TEMPLATE.append("  location ~ {\r\n");
        // PROXY_TYPE fills in the upstream scheme and SERVER_PASS its address.
        NGINX_CONFIG_TEMPLATE.append("    proxy_pass PROXY_TYPE://SERVER_PASS;\r\n");
        NGINX_CONFIG_TEMPLATE.append("    proxy_set_header X-Real-IP $remote_addr;\r\n");
        NGINX_CONFIG_TEMPLATE.append("    proxy_set_header Host $host;\r\n");
        NGINX_CONFIG_TEMPLATE.append("    proxy_set_header X-Forwarded-For $proxy_add_x_forwarded_for;\r\n");
        // An upstream 502 is answered with status 200 and the @maintenance location instead.
        NGINX_CONFIG_TEMPLATE.append("    error_page 502 =200 @maintenance;\r\n");
        NGINX_CONFIG_TEMPLATE.append("  }\r\n");
        NGINX_CONFIG_TEMPLATE.append("  location @maintenance {\r\n");
        NGINX_CONFIG_TEMPLATE.append("    root /clouddata/www/static/;\r\n");
        // Serves the requested file if it exists under the static root, otherwise /502.html, and
        // otherwise status 502.
        NGINX_CONFIG_TEMPLATE.append("    try_files $uri /502.html =502;\r\n");
        NGINX_CONFIG_TEMPLATE.append("  }\r\n");
        NGINX_CONFIG_TEMPLATE.append("}\r\n\r\n");
    }
}
