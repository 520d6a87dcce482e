#!/usr/bin/env bash
# Starts the local MariaDB if none runs, then creates the database named by $1 (default backend)
# anew with its user and loads sql/schema.sql into it.
set -e
cd "$(dirname "$0")/.."
db=${1:-backend}
if ! mysqladmin ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
    (mysqld_safe >/dev/null 2>&1 &)
    for i in $(seq 60); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mysql -e "DROP DATABASE IF EXISTS $db; CREATE DATABASE $db CHARACTER SET utf8mb4;
  CREATE USER IF NOT EXISTS 'backend'@'localhost' IDENTIFIED BY 'backend';
  GRANT ALL ON $db.* TO 'backend'@'localhost';"
mysql "$db" < sql/schema.sql
