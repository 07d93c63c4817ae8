#!/bin/bash
# Stops exactly the pids that start.sh wrote, services first.
set -u
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
RUN="${IRC_RUN_DIR:-$HERE/../../../target/irc-run}"
[ -f "$RUN/pids" ] || { echo "stop.sh: nothing to stop"; exit 0; }
pids=$(tac "$RUN/pids" | cut -d= -f2)
kill -TERM $pids 2>/dev/null
for _ in $(seq 50); do alive=0; for p in $pids; do kill -0 "$p" 2>/dev/null && alive=1; done; [ $alive = 0 ] && break; sleep 0.1; done
kill -KILL $pids 2>/dev/null
rm -f "$RUN/pids"; echo "IRC stopped"
