#!/usr/bin/env bash
# Makes the card stand-in in the folder given (created when missing):
#   - the driver stand-in (card/hicos-driver.c, built with gcc) under the names the parts look
#     for: libHicos_p11v1_64.so and HiCOSPKCS11.dll; the JDK's PKCS#11 glue libj2pkcs11.so as
#     libpkcs11wrapper64.so and PKCS11Wrapper64.dll;
#   - softhsm2.conf (for SOFTHSM2_CONF) and one SoftHSM2 token, label HiCOS, user PIN 123456
#     (PIN and ID can be changed with CARD_PIN and CARD_ID), holding keys and certificates that
#     openssl makes now:
#     cert1: signature certificate from a test CA (C=TW, O=行政院, OU=內政部憑證管理中心) whose
#            subjectDirectoryAttributes (2.5.29.9) hold the ID's last four characters as
#            2.16.886.1.100.2.51; its private key signs, its public key verifies;
#     cert2: encryption certificate; its private key decrypts, its public key encrypts.
# Needs: gcc, libp11-kit-dev, softhsm2, opensc (pkcs11-tool), gnutls-bin (p11tool), openssl.
set -euo pipefail
dir=$(mkdir -p "$1" && cd "$1" && pwd)
here=$(cd "$(dirname "$0")" && pwd)
pin=${CARD_PIN:-123456}
id=${CARD_ID:-A123456789}
softhsm=/usr/lib/softhsm/libsofthsm2.so
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")

gcc -shared -fPIC -O2 -I/usr/include/p11-kit-1 -DSOFTHSM_MODULE="\"$softhsm\"" \
    -o "$dir/libHicos_p11v1_64.so" "$here/card/hicos-driver.c" -ldl
cp "$dir/libHicos_p11v1_64.so" "$dir/HiCOSPKCS11.dll"
for name in libpkcs11wrapper64.so PKCS11Wrapper64.dll; do
  ln -sf "$java_home/lib/libj2pkcs11.so" "$dir/$name"
done

rm -rf "$dir/tokens" "$dir/pki"
mkdir -p "$dir/tokens" "$dir/pki"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir" > "$dir/softhsm2.conf"
export SOFTHSM2_CONF="$dir/softhsm2.conf"
softhsm2-util --init-token --free --label HiCOS --pin "$pin" --so-pin 12345678 >/dev/null

cd "$dir/pki"
cat > ext.cnf <<CNF
[cert1]
keyUsage = critical, digitalSignature
2.5.29.9 = ASN1:SEQUENCE:directory
[directory]
id = SEQUENCE:id_attribute
[id_attribute]
type = OID:2.16.886.1.100.2.51
values = SET:id_values
[id_values]
value = PRINTABLESTRING:${id: -4}
[cert2]
keyUsage = critical, keyEncipherment, dataEncipherment
CNF
openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.pem -days 3650 -utf8 \
    -subj "/C=TW/O=行政院/OU=內政部憑證管理中心" -addext "basicConstraints=critical,CA:true" 2>/dev/null
for n in 1 2; do
  openssl req -newkey rsa:2048 -nodes -keyout cert$n.key -out cert$n.csr -utf8 \
      -subj "/C=TW/CN=測試使用者/serialNumber=${id: -4}" 2>/dev/null
  openssl x509 -req -in cert$n.csr -CA ca.pem -CAkey ca.key -CAcreateserial -days 3650 \
      -extfile ext.cnf -extensions cert$n -out cert$n.pem 2>/dev/null
  openssl x509 -in cert$n.pem -outform DER -out cert$n.der
  openssl pkey -in cert$n.key -pubout -outform DER -out cert$n.pub.der
done

load() { pkcs11-tool --module "$softhsm" --token-label HiCOS --login --pin "$pin" "$@" >/dev/null; }
# pkcs11-tool only sets usage flags to true and SoftHSM takes the others as true, so the private
# keys, which must sign only or decrypt only, are written with GnuTLS's p11tool.
load_private() {
  GNUTLS_PIN="$pin" p11tool --provider "$softhsm" --login --write "pkcs11:token=HiCOS" \
      --load-privkey "cert$1.key" --label "cert$1" --id "0$1" "$2" >/dev/null
}
load_private 1 --mark-sign
load_private 2 --mark-decrypt
load --write-object cert1.pub.der --type pubkey --label cert1 --id 01 --usage-sign
load --write-object cert1.der --type cert --label cert1 --id 01
load --write-object cert2.pub.der --type pubkey --label cert2 --id 02 --usage-decrypt
load --write-object cert2.der --type cert --label cert2 --id 02
echo "card stand-in ready in $dir (SOFTHSM2_CONF=$dir/softhsm2.conf, PIN $pin, ID $id)"
