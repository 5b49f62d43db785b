#!/bin/sh
# Stand-in for the filer's USB token: a SoftHSM2 token holding the test key, PIN 123456.
set -e
softhsm2-util --delete-token --token etax >/dev/null 2>&1 || true
softhsm2-util --init-token --free --label etax --pin 123456 --so-pin 123456
cfg=$(mktemp)
printf 'name=etax\nlibrary=/usr/lib/softhsm/libsofthsm2.so\n' >"$cfg"
keytool -importkeystore -noprompt -srckeystore src/test/resources/signer.p12 -srcstorepass 12345678 \
	-destkeystore NONE -deststoretype PKCS11 -deststorepass 123456 \
	-providerClass sun.security.pkcs11.SunPKCS11 -providerArg "$cfg"
