#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks the AARs that maven-dependency-plugin copied to
# target/aars, makes R and the compiled resources with Debian's aapt, and points Robolectric at them.
set -euo pipefail
t=target
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  rm -rf "$t/aar/$name"
  mkdir -p "$t/aar" "$t/classes" "$t/test-classes"
  unzip -q -o "$aar" -d "$t/aar/$name"
  # Robolectric's own AARs serve the tests only.
  case "$name" in monitor|espresso-idling-resource) out="$t/test-classes" ;; *) out="$t/classes" ;; esac
  unzip -q -o "$t/aar/$name/classes.jar" -d "$out"
done
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay --extra-packages android.support.v7.appcompat \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$t/aar/appcompat-v7/res" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
mkdir -p "$t/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
