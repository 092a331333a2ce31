#!/usr/bin/env bash
# Stand-in for the cluster manager's database server: starts a throw-away PostgreSQL 15 cluster
# (Debian's /usr/lib/postgresql/15/bin) in <dataDir>, listening on 127.0.0.1:<port>, and makes
# sure it holds database `headlamp` owned by user `headlamp` (password `headlamp`). Run as root,
# the cluster runs as user postgres (dataDir must then be reachable by that user, e.g. under /tmp).
# Idempotent: a cluster already running in <dataDir>, or a server on <port> that already takes
# headlamp/headlamp, is left as it is.
#
# Usage: stubs/bin/start-postgres.sh <dataDir> <port>
set -euo pipefail

[ $# -eq 2 ] || { echo "Usage: $0 <dataDir> <port>" >&2; exit 2; }
PORT=$2
PGBIN=${PGBIN:-/usr/lib/postgresql/15/bin}
mkdir -p "$1"
DATA=$(cd "$1" && pwd)

as_owner() {
  if [ "$(id -u)" -eq 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi
}
psql_admin() {
  as_owner "$PGBIN/psql" -h "$DATA" -p "$PORT" -U postgres -d postgres -v ON_ERROR_STOP=1 -qtA "$@"
}

if ! as_owner "$PGBIN/pg_ctl" -D "$DATA" status >/dev/null 2>&1; then
  if "$PGBIN/pg_isready" -q -h 127.0.0.1 -p "$PORT"; then
    # Another cluster serves the port: fine if it already holds the headlamp database.
    PGPASSWORD=headlamp "$PGBIN/psql" -h 127.0.0.1 -p "$PORT" -U headlamp -d headlamp -qtAc \
        'SELECT 1' >/dev/null \
      || { echo "Port $PORT is taken by a server without headlamp/headlamp" >&2; exit 1; }
    echo "PostgreSQL already serving headlamp on 127.0.0.1:$PORT"
    exit 0
  fi
  [ "$(id -u)" -eq 0 ] && chown postgres: "$DATA"
  if [ ! -f "$DATA/PG_VERSION" ]; then
    # The socket (in dataDir) trusts the cluster owner; TCP connections need a password.
    as_owner "$PGBIN/initdb" -D "$DATA" -U postgres -E UTF8 --auth-local=trust \
        --auth-host=scram-sha-256 >/dev/null
  fi
  as_owner "$PGBIN/pg_ctl" -D "$DATA" -l "$DATA/postgres.log" -w \
      -o "-p $PORT -c listen_addresses=127.0.0.1 -c unix_socket_directories='$DATA'" start
fi

if [ -z "$(psql_admin -c "SELECT 1 FROM pg_roles WHERE rolname = 'headlamp'")" ]; then
  psql_admin -c "CREATE ROLE headlamp LOGIN PASSWORD 'headlamp'"
fi
if [ -z "$(psql_admin -c "SELECT 1 FROM pg_database WHERE datname = 'headlamp'")" ]; then
  psql_admin -c "CREATE DATABASE headlamp OWNER headlamp"
fi
echo "PostgreSQL serving database headlamp on 127.0.0.1:$PORT (data in $DATA)"
