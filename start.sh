#!/usr/bin/env bash
# Starts the app as its host would: the replacement server (stubs/) on a free local port, then the
# app under Robolectric pointed at it; prints the first screen's title and visible texts.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -Drobolectric.usePreinstrumentedJars=false -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
	com.gigspot.start.Launcher
