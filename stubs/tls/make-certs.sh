#!/usr/bin/env bash
# Makes the stand-ins' TLS material: a test CA (named for the Let's Encrypt issuer that the
# VodafoneOne brand's CustomTrustManager looks for in a chain the platform trusts), a server
# certificate it signs for every name in ../hosts (server.jks), and the app JVM's trust store
# holding the CA alone (trust.jks). Passwords: changeit.
set -euo pipefail
cd "$(dirname "$0")"
rm -f ca.jks server.jks trust.jks
names=$(grep -v '^#' ../hosts | awk '{for (i = 2; i <= NF; i++) print $i}')
san=$(for n in $names; do printf 'dns:%s,' "$n"; done)ip:127.0.0.1
k() { keytool "$@" -storepass changeit -keypass changeit -noprompt; }
k -genkeypair -alias ca -keyalg RSA -keysize 2048 -validity 36500 -keystore ca.jks \
  -dname "CN=Stand-in CA for Let's Encrypt issued servers, O=stubs" -ext bc:c
k -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 36500 -keystore server.jks -dname "CN=xsi.provider-t.example"
k -certreq -alias stubs -keystore server.jks -file server.csr
k -gencert -alias ca -keystore ca.jks -infile server.csr -outfile server.crt -validity 36500 -ext "SAN=$san"
k -exportcert -alias ca -keystore ca.jks -file ca.crt
k -importcert -alias ca -keystore server.jks -file ca.crt
k -importcert -alias stubs -keystore server.jks -file server.crt
k -importcert -alias ca -keystore trust.jks -file ca.crt
rm -f server.csr server.crt ca.crt ca.jks
