#!/usr/bin/env bash
# The start: stand-in servers, then the app launched under Robolectric (see README).
set -euo pipefail
cd "$(dirname "$0")"
source stubs/servers.sh
start_servers
trap stop_servers EXIT
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false
