#!/usr/bin/env bash
# Stand-in for the app's backend (the real one can't be had here): makes the stand-in's TLS key.
# Usage: bash stubs/keystore.sh <dir> [ip]  -> <dir>/hosts (every backend name mapped to ip, default 127.0.0.1)
# and <dir>/backend.p12 (PKCS12, password changeit, alias backend),
# a self-signed RSA 2048 certificate for every backend name. It is also the JVM's trust store.
set -euo pipefail
dir="${1:?usage: keystore.sh <dir>}"
ks="$dir/backend.p12"
mkdir -p "$dir"
sed "s/^127\.0\.0\.1 /${2:-127.0.0.1} /" "$(dirname "$0")/hosts" > "$dir/hosts"
[ -f "$ks" ] && exit 0
san="dns:tvapi.example,dns:tv-backend.example,dns:tvservice.example,dns:tvportal.example,dns:tv-portal.example"
san="$san,dns:tv-service.example,dns:media.example,dns:media-portal.example,dns:api.qrserver.com,ip:127.0.0.1"
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -storetype PKCS12 -keystore "$ks" \
    -storepass changeit -keypass changeit -validity 3650 -dname "CN=tvapi.example, O=Stand-in backend" \
    -ext "SAN=$san" -noprompt
echo "created $ks"
