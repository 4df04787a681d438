#!/bin/sh
# Makes the self-signed certificate of the backend stand-in (stubs/server/BackendServer.java).
# Usage: stubs/server/make-cert.sh OUTDIR
# Writes OUTDIR/backend.p12 (PKCS12 keystore, alias "backend", for -Dbackend.keystore),
# OUTDIR/backend.crt, OUTDIR/truststore.p12 (for the host JVM: -Djavax.net.ssl.trustStore=OUTDIR/truststore.p12
# -Djavax.net.ssl.trustStorePassword=changeit) and OUTDIR/hosts (for -Djdk.net.hosts.file=OUTDIR/hosts,
# mapping the Danalock firmware host name to 127.0.0.1). All passwords are "changeit".
# The certificate covers dns:localhost, ip:127.0.0.1 and dns:firmware-upgrade.danalockservices.com.
# Keeps files that already exist.
set -e
OUT="${1:?usage: $0 OUTDIR}"
KEYTOOL="${JAVA_HOME:+$JAVA_HOME/bin/}keytool"
mkdir -p "$OUT"
if [ ! -f "$OUT/backend.p12" ]; then
  "$KEYTOOL" -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=localhost" -ext "SAN=dns:localhost,ip:127.0.0.1,dns:firmware-upgrade.danalockservices.com" \
    -storetype PKCS12 -keystore "$OUT/backend.p12" -storepass changeit -keypass changeit
  rm -f "$OUT/backend.crt" "$OUT/truststore.p12"
fi
if [ ! -f "$OUT/truststore.p12" ]; then
  "$KEYTOOL" -exportcert -rfc -alias backend -keystore "$OUT/backend.p12" -storepass changeit -file "$OUT/backend.crt"
  "$KEYTOOL" -importcert -noprompt -alias backend -file "$OUT/backend.crt" \
    -storetype PKCS12 -keystore "$OUT/truststore.p12" -storepass changeit
fi
printf '127.0.0.1 localhost\n127.0.0.1 firmware-upgrade.danalockservices.com\n' > "$OUT/hosts"
