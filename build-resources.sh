#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AAR libraries that copy-dependencies put in
# target/aar and target/aar-test, puts their classes on the class paths, writes R for the app and
# every library with Debian's aapt, and tells Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/aars $T/generated-sources/r
mkdir -p $T/aars $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
for f in $T/aar/*.aar $T/aar-test/*.aar; do
  [ -f "$f" ] || continue
  dest=$T/classes
  case "$f" in $T/aar-test/*) dest=$T/test-classes ;; esac
  d=$T/aars/$(basename "$(dirname "$f")")-$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$dest"
  done
done
# aapt v1 reads neither <id name=".."/> nor a format on a redeclared android: attribute.
find $T/aars -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e '/<attr[^>]*name="android:/s# format="[^"]*"##' {} +
res=() packages=()
for d in $T/aars/aar-*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $T/generated-sources/r -F $T/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" com.qualano.alessio.wallooppro \
  > $T/test-classes/com/android/tools/test_config.properties
