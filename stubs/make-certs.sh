#!/bin/bash
# Stand-in for the ČSSZ certificates: makes, with keytool, the keys that the ČSSZ stand-in
# (CsszStandIn.java) and the connector use to talk over TLS on this machine.
#   make-certs.sh PROGRAM_DIR PASSWORD
# Writes into PROGRAM_DIR/cert:
#   DigiCert.cer        the stand-in's server certificate (CN and SAN localhost), DER
#   doctor.pfx          the doctor's client key and certificate (PKCS12, PASSWORD)
#   standin.p12         the stand-in's server key (PKCS12, PASSWORD)
#   standin-trust.p12   the certificates the stand-in trusts: doctor.pfx's (PKCS12, PASSWORD)
set -euo pipefail
cert="$1/cert"
pass="$2"
mkdir -p "$cert"
rm -f "$cert/DigiCert.cer" "$cert/doctor.pfx" "$cert/standin.p12" "$cert/standin-trust.p12" "$cert/doctor.cer"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 365 -dname "CN=localhost" \
    -ext "SAN=dns:localhost" -storetype pkcs12 -keystore "$cert/standin.p12" -storepass "$pass" -noprompt
keytool -exportcert -alias standin -keystore "$cert/standin.p12" -storepass "$pass" -file "$cert/DigiCert.cer"
keytool -genkeypair -alias doctor -keyalg RSA -keysize 2048 -validity 365 -dname "CN=Lekar, O=Ordinace" \
    -storetype pkcs12 -keystore "$cert/doctor.pfx" -storepass "$pass" -noprompt
keytool -exportcert -alias doctor -keystore "$cert/doctor.pfx" -storepass "$pass" -file "$cert/doctor.cer"
keytool -importcert -alias doctor -file "$cert/doctor.cer" -storetype pkcs12 \
    -keystore "$cert/standin-trust.p12" -storepass "$pass" -noprompt
rm "$cert/doctor.cer"
