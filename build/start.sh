#!/bin/sh
# The start: builds what is needed, starts the backend stand-in (stubs/server) on port 8443 (and on 443
# for the Danalock firmware host when it may), then runs the app under Robolectric from MainActivity.
# Each line on standard input is a message as the web layer posts it to the bridge, or a host action
# (see com.siemens.host.Start); replies and window events go to standard output, the app's log to
# standard error. Usage: build/start.sh [DATA.json]   (default: stubs/server/example-data.json)
set -e
cd "$(dirname "$0")/.."
DATA="${1:-stubs/server/example-data.json}"
mvn -q -B -DskipTests test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt </dev/null >&2
T=target/cert
CP="target/test-classes:target/classes:$(cat target/classpath.txt)"
java -cp "$CP" -Dbackend.keystore=$T/backend.p12 server.BackendServer "$DATA" 8443 443 </dev/null >target/backend.log 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT INT TERM
sleep 2
java -cp "$CP" -Drobolectric.usePreinstrumentedJars=false -Djavax.net.ssl.trustStore=$T/truststore.p12 \
  -Djavax.net.ssl.trustStorePassword=changeit -Djdk.net.hosts.file=$T/hosts com.siemens.host.Start
