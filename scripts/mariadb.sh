#!/usr/bin/env bash
# Installs (Debian's mariadb-server) and starts MariaDB, then creates the database and user of
# src/main/resources/config.properties. Used by the README and by .ci/run.
set -eu
if ! command -v mariadbd >/dev/null 2>&1 && ! [ -x /usr/sbin/mariadbd ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  (mariadbd-safe >/dev/null 2>&1 &)
  for _ in $(seq 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
conf="$(dirname "$0")/../src/main/resources/config.properties"
setting() { sed -n "s#^/系统配置/数据库/$1=##p" "$conf"; }
db=$(setting url); db=${db##*/}; user=$(setting user); password=$(setting password)
mariadb -e "CREATE DATABASE IF NOT EXISTS \`$db\` CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS '$user'@'localhost' IDENTIFIED BY '$password';
CREATE USER IF NOT EXISTS '$user'@'127.0.0.1' IDENTIFIED BY '$password';
GRANT ALL ON \`$db\`.* TO '$user'@'localhost';
GRANT ALL ON \`$db\`.* TO '$user'@'127.0.0.1';"
echo "MariaDB is up: database $db, user $user"
