#!/usr/bin/env bash
# The start: builds if needed, brings up the stand-ins on 127.0.0.1 (zlink daemon, licence + stats
# server), runs the app in its host for the given seconds, then stops the stand-ins.
# Usage: tools/start.sh [seconds] [png]    Lines typed on standard input go to the daemon stand-in as the
# phone's events (see stubs/java/standin/ZlinkDaemon.java), e.g. `plug iphone`, `call on`.
set -euo pipefail
cd "$(dirname "$0")/.."
secs=${1:-30}
png=${2:-target/screen.png}
mvn -B -q test-compile
[ -f target/test-cp.txt ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/test-cp.txt
cp=target/test-classes:target/classes:$(cat target/test-cp.txt)
java -cp target/test-classes standin.ServerStandIn 18080 &
server=$!
java -cp target/test-classes standin.ZlinkDaemon "${ZLINK_HWID:-HWID-0A1B2C3D}" <&0 &
daemon=$!
trap 'kill $server $daemon 2>/dev/null || true' EXIT
sleep 1
java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native -cp "$cp" host.ZlinkStart "$secs" "$png"
