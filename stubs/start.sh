#!/usr/bin/env bash
# Starts the stand-in server, then the player under Robolectric for SECONDS (default 60),
# pointed at it; stops the server when the player ends. Usage: bash stubs/start.sh [SECONDS]
set -euo pipefail
cd "$(dirname "$0")/.."
port=${PORT:-8090}
[ -d stubs/node_modules/ws ] || npm install --silent --prefix stubs >/dev/null
node stubs/server.js "$port" stubs/media &
server=$!
trap 'kill $server 2>/dev/null' EXIT
sleep 1
echo "send the screen a message: curl -d @stubs/screen_data.json http://127.0.0.1:$port/send"
mvn -q -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false \
  -Ddalvera.baseUrl="http://127.0.0.1:$port" -Dseconds="${1:-60}"
