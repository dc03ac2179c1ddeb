#!/usr/bin/env bash
# Starts the program's PostgreSQL database: installs the server when it is missing, creates (once)
# and starts a local cluster, creates the role and database that src/main/resources/cgh.properties
# names (DB_URL, DB_USER, DB_PASSWORD) and applies the schema (src/main/resources/schema.sql).
# Safe to run again: what is there already is kept.
#
# Usage: scripts/postgres.sh
#   PGPORT      port to listen on (default 5432; the program's DB_URL must name the same port)
#   SNP_PGDATA  data folder of the cluster (default /tmp/snp-pgdata)
set -euo pipefail
cd "$(dirname "$0")/.."

PORT="${PGPORT:-5432}"
DATA="${SNP_PGDATA:-/tmp/snp-pgdata}"
SOCKETS=/tmp

prop() { grep -E "^$1=" src/main/resources/cgh.properties | head -1 | cut -d= -f2-; }
DB_URL="$(prop DB_URL)"
DB_USER="$(prop DB_USER)"
DB_PASSWORD="$(prop DB_PASSWORD)"
DB_NAME="${DB_URL##*/}"
DB_NAME="${DB_NAME%%\?*}"

find_bin() { ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -1; }
BIN="$(find_bin)"
if [ -z "$BIN" ]; then
  apt-get update && apt-get install -y postgresql
  BIN="$(find_bin)"
fi

# The server refuses to run as root: run its tools as the postgres user then.
as_server_user() {
  if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi
}

if [ ! -f "$DATA/PG_VERSION" ]; then
  mkdir -p "$DATA"
  if [ "$(id -u)" = 0 ]; then chown postgres: "$DATA"; fi
  as_server_user "$BIN/initdb" -D "$DATA" -U postgres --auth-local=trust --auth-host=scram-sha-256 >/dev/null
fi

# No answer on the socket: lock files left by a server that is gone (their PID may now be another
# process's, e.g. when /tmp was kept but its processes were not) would stop the start; drop them.
answer=0; "$BIN/pg_isready" -q -h "$SOCKETS" -p "$PORT" || answer=$?
if [ "$answer" = 2 ]; then
  rm -f "$DATA/postmaster.pid" "$SOCKETS/.s.PGSQL.$PORT" "$SOCKETS/.s.PGSQL.$PORT.lock"
  as_server_user "$BIN/pg_ctl" -D "$DATA" -l "$DATA/server.log" -w \
    -o "-p $PORT -k $SOCKETS -c listen_addresses=localhost" start >/dev/null
fi

psql_admin() { "$BIN/psql" -h "$SOCKETS" -p "$PORT" -U postgres -d postgres -v ON_ERROR_STOP=1 -tA "$@"; }
if [ "$(psql_admin -c "SELECT 1 FROM pg_roles WHERE rolname = '$DB_USER'")" != 1 ]; then
  psql_admin -c "CREATE ROLE \"$DB_USER\" LOGIN PASSWORD '$DB_PASSWORD'" >/dev/null
fi
if [ "$(psql_admin -c "SELECT 1 FROM pg_database WHERE datname = '$DB_NAME'")" != 1 ]; then
  psql_admin -c "CREATE DATABASE \"$DB_NAME\" OWNER \"$DB_USER\"" >/dev/null
fi
PGOPTIONS="-c client_min_messages=warning" "$BIN/psql" -h "$SOCKETS" -p "$PORT" -U "$DB_USER" -d "$DB_NAME" -v ON_ERROR_STOP=1 -q -f src/main/resources/schema.sql
echo "PostgreSQL on localhost:$PORT, database $DB_NAME (data in $DATA)"
