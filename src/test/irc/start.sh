#!/bin/bash
# Starts the tests' IRC network on 127.0.0.1: InspIRCd 3 (plain $IRC_PORT, TLS $IRC_TLS_PORT, plain with
# the network password "netpass" on $IRC_PASS_PORT) and Atheme 7.2 services (NickServ, SaslServ) linked
# on $IRC_LINK_PORT. Needs: apt-get install -y inspircd atheme-services openssl
# Every start wipes $IRC_RUN_DIR; the pids go to $IRC_RUN_DIR/pids, which stop.sh reads.
set -euo pipefail
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
RUN="${IRC_RUN_DIR:-$HERE/../../../target/irc-run}"
HOST=127.0.0.1 PORT="${IRC_PORT:-6667}" TLSPORT="${IRC_TLS_PORT:-6697}" PASSPORT="${IRC_PASS_PORT:-6668}"
LINKPORT="${IRC_LINK_PORT:-7000}" LINKPASS=test-link-password
STARTED=()
die() { echo "start.sh: $*" >&2; for pid in "${STARTED[@]}"; do kill -TERM "$pid" 2>/dev/null; done; exit 1; }
port_open() { (exec 3<>"/dev/tcp/$HOST/$1") 2>/dev/null; }
for p in "$PORT" "$TLSPORT" "$PASSPORT" "$LINKPORT"; do
  port_open "$p" && die "port $p on $HOST is in use (a running IRC server? stop.sh, or systemctl stop inspircd)"
done
rm -rf "$RUN"; mkdir -p "$RUN"; RUN="$(cd "$RUN" && pwd)"
cp "$HERE/motd.txt" "$RUN/"
for f in inspircd.conf atheme.conf; do
  sed -e "s#@RUN@#$RUN#g" -e "s#@HOST@#$HOST#g" -e "s#@PORT@#$PORT#g" -e "s#@TLSPORT@#$TLSPORT#g" \
      -e "s#@PASSPORT@#$PASSPORT#g" -e "s#@LINKPORT@#$LINKPORT#g" -e "s#@LINKPASS@#$LINKPASS#g" "$HERE/$f" > "$RUN/$f"
done
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=irc.localhost" -addext "subjectAltName=DNS:localhost" \
  -keyout "$RUN/key.pem" -out "$RUN/cert.pem" >/dev/null 2>&1 || die "openssl failed"
# Daemons get no inherited fds above 2 (they must not hold a caller's pipe) and no core dumps.
spawn() { local fd; for fd in $(ls "/proc/$BASHPID/fd"); do [ "$fd" -gt 2 ] && eval "exec $fd>&-"; done; cd "$RUN"; ulimit -c 0; exec "$@" </dev/null; }
ROOTFLAG=(); [ "$(id -u)" = 0 ] && ROOTFLAG=(--runasroot)
( spawn /usr/sbin/inspircd --config "$RUN/inspircd.conf" --nofork "${ROOTFLAG[@]}" ) >"$RUN/inspircd.out" 2>&1 &
IRCD_PID=$!; STARTED+=("$IRCD_PID"); echo "inspircd=$IRCD_PID" > "$RUN/pids"
deadline=$((SECONDS + 30))
until port_open "$PORT" && port_open "$PASSPORT" && port_open "$LINKPORT"; do
  kill -0 "$IRCD_PID" 2>/dev/null || { cat "$RUN/inspircd.out" >&2; die "inspircd exited"; }
  [ $SECONDS -ge $deadline ] && die "inspircd did not open its ports"; sleep 0.1
done
( spawn /usr/bin/atheme-services -c "$RUN/atheme.conf" -D "$RUN" -l "$RUN/atheme.log" -p "$RUN/atheme.pid" ) \
  >"$RUN/atheme.out" 2>&1 || { cat "$RUN/atheme.out" >&2; die "atheme failed to start"; }
until [ -s "$RUN/atheme.pid" ]; do [ $SECONDS -ge $deadline ] && die "atheme wrote no pid file"; sleep 0.1; done
ATHEME_PID=$(cat "$RUN/atheme.pid"); STARTED+=("$ATHEME_PID"); echo "atheme=$ATHEME_PID" >> "$RUN/pids"
# Ready once a client sees NickServ and SaslServ online.
services_online() {
  local line ok=1
  exec 3<>"/dev/tcp/$HOST/$PORT" || return 1
  printf 'NICK startprobe%s\r\nUSER probe 0 * :probe\r\n' "$$" >&3
  while IFS= read -r -t 5 line <&3; do
    case "${line%$'\r'}" in
      PING*) printf 'PONG %s\r\n' "${line#PING }" >&3 ;;
      *" 001 "*) printf 'ISON NickServ SaslServ\r\n' >&3 ;;
      *" 303 "*) [[ "$line" == *NickServ*SaslServ* ]] && ok=0; printf 'QUIT\r\n' >&3; break ;;
    esac
  done
  exec 3<&- 3>&-; return $ok
}
until services_online; do
  kill -0 "$ATHEME_PID" 2>/dev/null || { cat "$RUN/atheme.log" >&2; die "atheme exited"; }
  [ $SECONDS -ge $deadline ] && die "services did not link (see $RUN)"; sleep 0.2
done
echo "IRC ready on $HOST: plain $PORT, tls $TLSPORT, password $PASSPORT (inspircd $IRCD_PID, atheme $ATHEME_PID)"
