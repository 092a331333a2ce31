#!/usr/bin/env bash
# Starts headlampd as the cluster manager would, with the stand-ins of stubs/ in its place:
# builds the project, starts a throw-away PostgreSQL (port 15432), the HDFS stand-in (NameNode
# localhost:8020, http 9870) and the service monitor stand-in (firehose port 9997) in the
# background, then runs HeadlampServer in the foreground (Thrift port 5678, debug page
# http://localhost:8083/). Ctrl-C stops the daemon, the HDFS and service monitor stand-ins;
# PostgreSQL keeps running for the next start (stop it with pg_ctl -D <workDir>/postgres stop, as
# user postgres when run as root).
#
# Usage: stubs/bin/start-all.sh [workDir]   (default /tmp/headlampd-work)
# The work dir holds logs/ (one log per stand-in), the stand-ins' data and the daemon's scratch
# dir. Environment: MVN_ARGS (extra Maven arguments, e.g. -o), HEADLAMP_UPDATE_SECONDS (how often
# the fsimage is fetched and indexed; default 60).
set -euo pipefail

ROOT=$(cd "$(dirname "$0")/../.." && pwd)
WORK=$(mkdir -p "${1:-/tmp/headlampd-work}" && cd "${1:-/tmp/headlampd-work}" && pwd)
LOGS=$WORK/logs
mkdir -p "$LOGS"
cd "$ROOT"

echo "Building (logs in $LOGS/build.log)..."
mvn -q ${MVN_ARGS:-} -DskipTests compile dependency:build-classpath \
    -Dmdep.outputFile="$WORK/classpath.txt" >"$LOGS/build.log" 2>&1 \
  || { cat "$LOGS/build.log"; exit 1; }
CP=$ROOT/target/classes:$(cat "$WORK/classpath.txt")

PIDS=()
cleanup() {
  for pid in "${PIDS[@]}"; do kill "$pid" 2>/dev/null || true; done
}
trap cleanup EXIT

# Waits until something listens on 127.0.0.1:$1, or gives up when process $2 has ended.
wait_for_port() {
  until (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; do
    if ! kill -0 "$2" 2>/dev/null; then
      echo "$3 did not start; see $LOGS/$3.log" >&2
      exit 1
    fi
    sleep 1
  done
}

echo "Starting PostgreSQL on 127.0.0.1:15432..."
"$ROOT/stubs/bin/start-postgres.sh" "$WORK/postgres" 15432 >"$LOGS/postgres.log" 2>&1 \
  || { cat "$LOGS/postgres.log"; exit 1; }

echo "Starting the HDFS stand-in on localhost:8020 (http 9870)..."
java -cp "$CP" com.wellerix.standin.HdfsStandIn "$WORK/hdfs" 8020 9870 \
    >"$LOGS/hdfs.log" 2>&1 &
PIDS+=($!)
HDFS_PID=$!

echo "Starting the service monitor stand-in on port 9997..."
java -cp "$CP" com.wellerix.standin.ServiceMonitorStandIn 9997 >"$LOGS/smon.log" 2>&1 &
PIDS+=($!)
SMON_PID=$!

wait_for_port 9997 "$SMON_PID" smon
wait_for_port 8020 "$HDFS_PID" hdfs
wait_for_port 9870 "$HDFS_PID" hdfs

echo "Starting headlampd on port 5678 (debug page http://localhost:8083/)..."
# The daemon writes its hdfs-site.xml into its working directory: the work dir.
cd "$WORK"
java -cp "$CP" -Dheadlamp.schema.dir="$ROOT/src/main/resources/schema" \
    com.wellerix.headlamp.HeadlampServer \
    -p 5678 -s "$WORK/scratch" -u "${HEADLAMP_UPDATE_SECONDS:-60}" \
    -cnfdir "$ROOT/stubs/conf" -cnffile db.properties \
    --mgmt-home "$ROOT/stubs/conf/mgmt-home" \
    -scmurl "file:$ROOT/stubs/conf/cluster.json"
