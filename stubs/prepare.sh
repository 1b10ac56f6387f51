#!/usr/bin/env bash
# Stand-in for the threat API, part two: makes what ApiServer.java and the app's JVM need, when
# missing: the server's self-signed certificate for the three hosts and a trust store holding it,
# the app's signing key and a foreign one, and update APKs built from the app's own manifest.
# Usage: bash stubs/prepare.sh <dir> <framework-res.apk>
set -euo pipefail
dir=$1 framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$dir/files"
pass=changeit

if [ ! -f "$dir/truststore.p12" ]; then
  keytool -genkeypair -alias api -keyalg RSA -keysize 2048 -validity 3650 -dname CN=app-updates.example \
    -ext SAN=dns:app-updates.example,dns:static.app-mirror.example,dns:sub.app-mirror.example,dns:localhost \
    -keystore "$dir/server.p12" -storetype PKCS12 -storepass $pass -keypass $pass
  keytool -exportcert -rfc -alias api -keystore "$dir/server.p12" -storepass $pass -file "$dir/server.pem"
  keytool -importcert -noprompt -alias api -file "$dir/server.pem" \
    -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass $pass
fi

for key in app foreign; do
  if [ ! -f "$dir/$key.p12" ]; then
    keytool -genkeypair -alias $key -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=SelroTor $key" \
      -keystore "$dir/$key.p12" -storetype PKCS12 -storepass $pass -keypass $pass
    keytool -exportcert -alias $key -keystore "$dir/$key.p12" -storepass $pass -file "$dir/$key.cer"
  fi
done

# name version-code version-name key
apk() {
  [ -f "$dir/files/$1" ] && return
  aapt package -f --replace-version --version-code "$2" --version-name "$3" -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" -I "$framework" -F "$dir/unsigned.apk"
  apksigner sign --ks "$dir/$4.p12" --ks-pass pass:$pass --v4-signing-enabled false \
    --out "$dir/files/$1" "$dir/unsigned.apk"
  rm -f "$dir/unsigned.apk"
}
apk SelroTor-0.18.2.apk 182 0.18.2 app
apk SelroTor-0.18.0.apk 180 0.18.0 app
apk SelroTor-foreign.apk 183 0.18.3 foreign
