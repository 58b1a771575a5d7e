#!/usr/bin/env bash
# Starts the app's stand-in servers in the foreground (stubs/server: Solr on 127.0.0.1:8983, the
# *.example hosts on 127.0.0.1:80 and :443); builds the program first when its build is missing
# or older than its sources. Prints "stub servers ready" once everything answers.
# Needs ports 80 and 443 (root). Stop it by its PID.
set -euo pipefail
stubs="$(cd "$(dirname "$0")" && pwd)"
server="$stubs/server"
target="$server/target"
if [ ! -f "$target/classpath.txt" ] || [ ! -f "$target/stub-server-1.jar" ] \
   || [ -n "$(find "$server/pom.xml" "$server/src" -newer "$target/stub-server-1.jar" -print -quit)" ]; then
  mkdir -p "$target"
  if ! mvn -B -q -f "$server/pom.xml" package -DskipTests > "$target/build.log" 2>&1; then
    cat "$target/build.log" >&2
    exit 1
  fi
  touch "$target/stub-server-1.jar"
fi
exec java -Xmx1g -XX:TieredStopAtLevel=1 -XX:+UseSerialGC -Djava.awt.headless=true \
  -Dstubs.target="$target" -Dsolr.log.dir="$target" \
  -cp "$target/stub-server-1.jar:$(cat "$target/classpath.txt")" stubs.StubServer "$stubs"
