#!/usr/bin/env bash
# Installs and starts what the service and its tests need on this Debian machine (as root):
# MariaDB with the databases of jdbc.properties, nginx reading the vhosts folder, fuser. Safe to run twice.
set -euo pipefail
cd "$(dirname "$0")"

missing=""
for pkg in mariadb-server nginx psmisc openssl; do
    dpkg -s "$pkg" >/dev/null 2>&1 || missing="$missing $pkg"
done
if [ -n "$missing" ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y $missing
fi

# MariaDB: tunnel for the service, tunnel_test for the tests
mysqladmin ping >/dev/null 2>&1 || service mariadb start
for db in tunnel tunnel_test; do
    mysql -u root -e "CREATE DATABASE IF NOT EXISTS $db"
    mysql -u root "$db" < src/main/resources/schema.sql
done
mysql -u root -e "CREATE USER IF NOT EXISTS 'tunnel'@'localhost' IDENTIFIED BY 'tunnel';
    GRANT ALL ON tunnel.* TO 'tunnel'@'localhost'; GRANT ALL ON tunnel_test.* TO 'tunnel'@'localhost';"

# nginx: vhosts written by NginxService, the certificate Constants names
mkdir -p /clouddata/server/nginx/conf/vhosts /clouddata/server/nginx/ssl /clouddata/myacs
[ -f /clouddata/server/nginx/ssl/nginx.pem ] || openssl req -x509 -newkey rsa:2048 -nodes -days 3650 \
    -subj "/CN=tunnel.test" -keyout /clouddata/server/nginx/ssl/nginx.key -out /clouddata/server/nginx/ssl/nginx.pem
echo 'include /clouddata/server/nginx/conf/vhosts/*.conf;' > /etc/nginx/conf.d/tunnel-vhosts.conf
nginx -s reload 2>/dev/null || nginx

# the interface ServerStartListener logs: the loopback one
if [ ! -f /clouddata/myacs/ifname.conf ]; then
    grep -l '^772$' /sys/class/net/*/type | head -n 1 | cut -d/ -f5 > /clouddata/myacs/ifname.conf
fi
