#!/usr/bin/env bash
# Generates com.obrovex.alreader.R and the resource package (.ap_) with aapt, unpacks the
# support library's AAR classes and tells Robolectric where the app's resources are.
set -e
out=$1; fwres=$2; base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$out/generated-sources/r" "$out/classes/com/android/tools"
aapt package -f -m --auto-add-overlay --extra-packages android.support.v4 \
  -J "$out/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" -A "$base/src/main/assets" -I "$fwres" -F "$out/app.ap_"
for a in "$out"/aar/*.aar; do
  [ -e "$a" ] || continue
  unzip -qo "$a" classes.jar -d "$out/aar/x" && unzip -qo "$out/aar/x/classes.jar" -d "$out/classes" -x 'META-INF/*'
done
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$out/app.ap_" "$base/src/main/AndroidManifest.xml" \
  > "$out/classes/com/android/tools/test_config.properties"
