#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied, puts
# their classes on the class path, and compiles the app's resources with those of the AARs by
# Debian's aapt into the R classes and the resource package that Robolectric reads.
set -e
cd "$(dirname "$0")/.."
root=$(pwd)
t=target
rm -rf $t/aar-unpacked
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/aar-unpacked
res=() pkgs=()
unpack() { # $1 = the .aar, $2 = the classes folder it goes into
  local d=$t/aar-unpacked/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  # androidx 1.0 AARs repeat the support library's attributes, which aapt refuses
  case "$(basename "$1")" in androidx.*) ;; *) [ -d "$d/res" ] && res+=(-S "$d/res") ;; esac
  return 0
}
for a in $t/aar/*.aar; do [ -f "$a" ] && unpack "$a" $t/classes; done
for a in $t/test-aar/*.aar; do [ -f "$a" ] && unpack "$a" $t/test-classes; done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package com.albedor.liveeventapp.android ${extra:+--extra-packages "$extra"} \
  -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$t/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.albedor.liveeventapp.android
PROPS
# The choreo-service stand-in (stubs/standin/evmerel): its self-signed key, a trust store that
# trusts it (both given to the tests by pom.xml) and a hosts file that points its names here.
e=$t/evmerel
if [ ! -f $e/truststore.p12 ]; then
  mkdir -p $e
  keytool -genkeypair -keystore $e/choreo-service.p12 -storepass changeit -alias choreo-service \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=choreo-service.example \
    -ext SAN=dns:storage.choreo-service.example,dns:mobileapp.choreo-service.example
  keytool -exportcert -keystore $e/choreo-service.p12 -storepass changeit -alias choreo-service \
    -file $e/choreo-service.crt
  keytool -importcert -noprompt -keystore $e/truststore.p12 -storepass changeit \
    -alias choreo-service -file $e/choreo-service.crt
fi
echo "127.0.0.1 localhost $(uname -n) storage.choreo-service.example mobileapp.choreo-service.example" \
  > $e/hosts
