#!/usr/bin/env bash
# Builds the game and starts it under Robolectric, as a phone would: one action a line on standard
# input (see README.md). An optional argument is a link that the game is opened with.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Dlink="${1:-}" \
    -cp "target/classes:target/test-classes:$(cat target/cp.txt)" \
    org.junit.runner.JUnitCore com.dorraria.wordgame.Phone
