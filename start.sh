#!/usr/bin/env bash
# Starts the site's stand-in on stubs/site, then the app in Robolectric (see README); the screen it
# shows is written to target/start.png.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile
java stubs/SiteServer.java stubs/site &
site=$!
trap 'kill $site' EXIT
for i in $(seq 100); do (exec 3<>/dev/tcp/localhost/443) 2>/dev/null && break; sleep 0.2; done
mvn -B test -Dtest=AppLauncher
