#!/bin/bash
# Starts the stand-in of the app's servers (stubs/server, see StandIn.java) from the repository
# root: makes target/standin/ with its key store (a certificate for every host in stubs/hosts) and
# the trust store the app's JVM is given, compiles the server, and runs it in place of this shell.
set -e
out=target/standin
mkdir -p "$out/classes"
if [ ! -f "$out/standin.p12" ] || [ ! -f "$out/truststore.p12" ]; then
	rm -f "$out/standin.p12" "$out/truststore.p12"
	san=$(awk '!/^#/ {printf "%sdns:%s", (n++ ? "," : ""), $2}' stubs/hosts),ip:127.0.0.1
	keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
		-ext "SAN=$san" -keystore "$out/standin.p12" -storetype PKCS12 -storepass standin -keypass standin
	keytool -exportcert -alias standin -keystore "$out/standin.p12" -storepass standin -file "$out/standin.cer"
	keytool -importcert -noprompt -alias standin -file "$out/standin.cer" -keystore "$out/truststore.p12" \
		-storetype PKCS12 -storepass standin
fi
javac -encoding UTF-8 -d "$out/classes" stubs/server/*.java
exec java -cp "$out/classes" StandIn "$PWD"
