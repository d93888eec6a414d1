#!/usr/bin/env bash
# ./run.sh test  builds the SDK and runs its tests under Robolectric
# ./run.sh app   starts the app under Robolectric and prints what ControlActivity shows
# Both start the stand-in server (stubs/server) on port 80 first, unless one already answers there.
set -euo pipefail
cd "$(dirname "$0")"
if ! curl -s -o /dev/null http://localhost/Android/Version/1001/googleplay.txt; then
    mkdir -p target
    java stubs/server/stubserver/StubServer.java 80 stubs/server/data > target/stub-server.log 2>&1 &
    trap 'kill $! 2>/dev/null || true' EXIT
    for _ in $(seq 1 60); do
        curl -s -o /dev/null http://localhost/Android/Version/1001/googleplay.txt && break
        sleep 1
    done
fi
case "${1:-test}" in
    test) mvn -B test ;;
    app) mvn -B -q test -Dtest=AppMain -Dsurefire.failIfNoSpecifiedTests=false 2>&1 | grep -v '^\s*at \|^System.logW\|^java.lang.Throwable: Explicit termination\|^\[Robolectric\] WARN' ;;
    *) echo "usage: $0 [test|app]" >&2; exit 2 ;;
esac
