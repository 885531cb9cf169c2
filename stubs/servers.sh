#!/bin/bash
# Starts the stand-ins for the app's servers (Prosody for im.chat.example, stubs/HttpStub.java for the HTTP(S) side)
# unless they already answer, runs the given command with STUB_OPTS exported, then stops what it started.
# Usage: bash stubs/servers.sh [command...]   (no command: run until Ctrl-C). Logs: target/prosody.log, target/http.log.
ROOT=$(cd "$(dirname "$0")/.." && pwd)
T=$ROOT/target
export STUB_OPTS="-Djdk.net.hosts.file=$ROOT/stubs/hosts -Djavax.net.ssl.trustStore=$T/stub-trust.jks -Djavax.net.ssl.trustStorePassword=changeit"
export STUB_ROOT=$ROOT STUB_TARGET=$T STUB_DATA=$T/stubdata
up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
PIDS=()
stop() { for p in "${PIDS[@]}"; do kill "$p" 2>/dev/null; done; for p in "${PIDS[@]}"; do wait "$p" 2>/dev/null; done; PIDS=(); }
trap 'stop; exit 130' INT TERM
mkdir -p "$T"
if ! up 5222 && ! up 80 && ! up 443 && ! up 9090 || [ ! -d "$STUB_DATA" ]; then
	rm -rf "$STUB_DATA" "$T/prosody-data" && cp -r "$ROOT/stubs/data" "$STUB_DATA"
fi
if ! up 5222; then
	mkdir -p "$T/prosody-data"
	prosody --config "$ROOT/stubs/prosody/prosody.cfg.lua" -F >"$T/prosody.log" 2>&1 &
	PIDS+=($!)
fi
if ! up 80 || ! up 443 || ! up 9090; then
	rm -f "$T/stub-https.p12" "$T/stub-trust.jks"
	keytool -genkeypair -keystore "$T/stub-https.p12" -storetype PKCS12 -storepass changeit -alias oa -keyalg RSA \
		-keysize 2048 -validity 3650 -dname CN=oa.chat.example -ext SAN=dns:oa.chat.example,dns:im.chat.example \
		>"$T/http.log" 2>&1 &&
	keytool -exportcert -rfc -keystore "$T/stub-https.p12" -storepass changeit -alias oa -file "$T/stub-https.cer" \
		>>"$T/http.log" 2>&1 &&
	keytool -importcert -noprompt -keystore "$T/stub-trust.jks" -storetype JKS -storepass changeit -alias oa \
		-file "$T/stub-https.cer" >>"$T/http.log" 2>&1 || { echo "keytool failed, see $T/http.log" >&2; stop; exit 1; }
	java "$ROOT/stubs/HttpStub.java" "$STUB_DATA" "$T/stub-https.p12" changeit >>"$T/http.log" 2>&1 &
	PIDS+=($!)
fi
for i in $(seq 1 120); do
	up 5222 && up 80 && up 443 && up 9090 && break
	[ "$i" = 120 ] && { echo "servers did not start, see $T/prosody.log and $T/http.log" >&2; stop; exit 1; }
	sleep 0.5
done
if [ $# -eq 0 ]; then
	echo "servers up (STUB_OPTS=$STUB_OPTS); Ctrl-C stops them"
	wait
	stop
	exit 0
fi
"$@"
rc=$?
stop
exit $rc
