#!/bin/sh
# Starts the local services the tests and the example need: MariaDB on 127.0.0.1:3306 with
# databases odin and odin_ck, the ClickHouse stand-in's (user odin / password odin), and Redis
# on 127.0.0.1:6379. Installs them from Debian's packages when missing; safe to run twice.
set -e
if ! command -v mariadbd >/dev/null 2>&1 || ! command -v redis-server >/dev/null 2>&1; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server mariadb-client redis-server
fi

if ! redis-cli -h 127.0.0.1 -p 6379 ping >/dev/null 2>&1; then
    redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --save '' --appendonly no
fi

if ! mariadb-admin --protocol=tcp -h 127.0.0.1 -P 3306 -uodin -podin ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    [ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
    if ! mariadb-admin ping >/dev/null 2>&1; then
        (mariadbd --user=mysql --datadir=/var/lib/mysql --bind-address=127.0.0.1 --port=3306 \
            --max-connections=500 >/tmp/mariadb.log 2>&1 &)
    fi
    i=0
    until mariadb-admin ping >/dev/null 2>&1; do
        i=$((i + 1)); [ $i -le 60 ] || { cat /tmp/mariadb.log; exit 1; }; sleep 1
    done
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS odin;
    CREATE DATABASE IF NOT EXISTS odin_ck;
    CREATE USER IF NOT EXISTS 'odin'@'localhost' IDENTIFIED BY 'odin';
    CREATE USER IF NOT EXISTS 'odin'@'127.0.0.1' IDENTIFIED BY 'odin';
    GRANT ALL ON odin.* TO 'odin'@'localhost';
    GRANT ALL ON odin.* TO 'odin'@'127.0.0.1';
    GRANT ALL ON odin_ck.* TO 'odin'@'localhost';
    GRANT ALL ON odin_ck.* TO 'odin'@'127.0.0.1';
    FLUSH PRIVILEGES;"
echo "services up: MariaDB 127.0.0.1:3306 (odin, odin_ck), Redis 127.0.0.1:6379"
