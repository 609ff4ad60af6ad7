#!/usr/bin/env bash
# Makes the TLS key of the server replacement (server.p12) and a trust store holding its
# certificate (trust.p12) for the test JVM, in the folder given; kept once made.
set -euo pipefail
out="$1"
[ -f "$out/trust.p12" ] && exit 0
mkdir -p "$out"
rm -f "$out/server.p12" "$out/server.cer"
keytool -genkeypair -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -alias server \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=vademecum-server.example \
    -ext SAN=dns:vademecum-server.example,dns:version-server.example
keytool -exportcert -keystore "$out/server.p12" -storepass changeit -alias server -file "$out/server.cer"
keytool -importcert -noprompt -keystore "$out/trust.p12" -storetype PKCS12 -storepass changeit -alias server \
    -file "$out/server.cer"
