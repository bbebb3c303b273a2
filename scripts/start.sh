#!/usr/bin/env bash
# Starts the app as Android would, under Robolectric, and prints its screen.
#   scripts/start.sh PORT   the Manager stand-in on 127.0.0.1:PORT (started from stubs/ if it
#                           isn't running); the app is set to it and ends on the licence outcome
#   scripts/start.sh        no connection is set: the app ends on the first-run settings screen
set -euo pipefail
cd "$(dirname "$0")/.."
port=${1:-}
stub_pid=
if [ -n "$port" ] && ! (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
    python3 stubs/manager_stub.py --port "$port" --data "${MANAGER_DATA:-stubs/sample-data.json}" &
    stub_pid=$!
    trap 'kill $stub_pid' EXIT
    for _ in $(seq 50); do (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break; sleep 0.2; done
fi
mvn -B -q -Pstart test -Dmanager.port="$port"
