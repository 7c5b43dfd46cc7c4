#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources:  android-res.sh <basedir> <buildDirectory>
# Inputs : target/aar/main/*.aar (compile scope), target/aar/all/*.aar (all scopes), copied by maven-dependency-plugin
# Outputs: target/classes + target/test-classes (unpacked classes.jar of every aar),
#          target/generated-sources/r (R.java for app + every library package with resources),
#          target/android/resources.ap_ (compiled resources + manifest + assets for Robolectric),
#          target/tls/{server.p12,truststore.p12} (self-signed cert for the HTTPS/WSS checks)
set -euo pipefail
BASE=$1; OUT=$2
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
A=$OUT/android; GEN=$OUT/generated-sources/r
rm -rf "$A" "$GEN"; mkdir -p "$A/exploded" "$A/assets" "$GEN" "$OUT/classes" "$OUT/test-classes"

RES_ARGS=(-S "$BASE/src/main/res")   # first -S wins; each further -S is an overlay
PKGS=()
# aars whose res/ duplicates a support-lib twin: aapt 1 rejects the same enum/flag <attr> defined in two
# overlays ("already defined with incompatible format"), so only their R class is generated (same names/ids)
R_ONLY=" androidx.core.core-1.0.0 "

for aar in "$OUT"/aar/all/*.aar; do
  name=$(basename "$aar" .aar); dir=$A/exploded/$name
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$OUT/aar/main/$name.aar" ]; then cls=$OUT/classes; else cls=$OUT/test-classes; fi
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$cls" -x 'META-INF/MANIFEST.MF'
  done
  [ "$cls" = "$OUT/classes" ] || continue          # test-only aars (androidx.test monitor...): classes only
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$A/assets/"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    [[ "$R_ONLY" == *" $name "* ]] || RES_ARGS+=(-S "$dir/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$A/assets/"
EXTRA=$(IFS=:; echo "${PKGS[*]}")
echo "aapt extra packages: $EXTRA" | tee "$A/extra-packages.txt"
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${RES_ARGS[@]}" \
  -A "$A/assets" \
  -I "$FRAMEWORK" \
  -J "$GEN" \
  --extra-packages "$EXTRA" \
  -F "$A/resources.ap_"
set +x

# --- TLS material for the HTTPS / WSS checks (self-signed, SAN = the hard-coded host names) ---
T=$OUT/tls; rm -rf "$T"; mkdir -p "$T"
keytool -genkeypair -noprompt -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=customer.cabservice.example \
  -ext SAN=dns:customer.cabservice.example,dns:push.cabservice.example,dns:customer.taxi.example,dns:customer.ride.example,dns:pages.ride.example,dns:localhost \
  -keystore "$T/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -noprompt -alias server -keystore "$T/server.p12" -storepass changeit -file "$T/server.crt"
keytool -importcert -noprompt -alias server -file "$T/server.crt" \
  -keystore "$T/truststore.p12" -storetype PKCS12 -storepass changeit
