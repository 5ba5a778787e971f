#!/usr/bin/env bash
# The app's start on this host (README): builds, then runs net.velvivia.wsh.Start on standard input.
set -euo pipefail
cd "$(dirname "$0")"
# Maven must not read the lines meant for the app.
mvn -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED \
    -cp "target/test-classes:target/classes:$(cat target/classpath)" net.velvivia.wsh.Start
