#!/bin/sh
# Stand-in for the UIDAI encryption certificate, which can't be had here. In the current directory, makes a
# self-signed RSA 2048 key pair in the PKCS12 keystore uidai.p12 (password changeit, alias uidai) and exports its
# certificate as C:/cert/certificate.cer, which is where EncrypterNew's "C://cert//certificate.cer" points on Linux.
# The private key stays in the keystore, so that what the applet encrypts can be decrypted and checked.
set -e
mkdir -p C:/cert
[ -f uidai.p12 ] || keytool -genkeypair -keystore uidai.p12 -storetype PKCS12 -storepass changeit -alias uidai \
	-keyalg RSA -keysize 2048 -validity 3650 -dname "CN=UIDAI stand-in"
keytool -exportcert -keystore uidai.p12 -storepass changeit -alias uidai -file C:/cert/certificate.cer
