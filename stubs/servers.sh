# Sourced by .ci/run and start.sh: starts the stand-in servers (stubs/start-servers.sh) in the
# background, waits until they are ready, and stops them again by their own process id.
STUB_LOG=stubs/server/target/stub-servers.log
start_servers() {
  mkdir -p stubs/server/target
  setsid bash stubs/start-servers.sh > "$STUB_LOG" 2>&1 &
  STUB_PID=$!
  for _ in $(seq 1 300); do
    if grep -q "stub servers ready" "$STUB_LOG" 2>/dev/null; then return 0; fi
    if ! kill -0 "$STUB_PID" 2>/dev/null; then cat "$STUB_LOG"; return 1; fi
    sleep 1
  done
  cat "$STUB_LOG"; return 1
}
stop_servers() {
  if [ -n "${STUB_PID:-}" ]; then
    kill -- -"$STUB_PID" 2>/dev/null || kill "$STUB_PID" 2>/dev/null || true
    wait "$STUB_PID" 2>/dev/null || true
  fi
}
