#!/bin/bash
# Unpacks the AARs in target/aar: classes onto the class path, resources into one aapt run that
# makes R for the app and each library package, and the resource APK that Robolectric reads.
set -e
t=$1; b=$(dirname "$t")
S=(); P=()
for a in "$t"/aar/*.aar; do
  d="$t/aar/$(basename "$a" .aar)"
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'
  if [ -d "$d/res" ]; then
    # aapt 1 reads the older resource syntax
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's|<id name="([^"]+)"\s*/>|<item type="id" name="\1"/>|g; s|<attr format="[^"]*" name="(android:[^"]+)"|<attr name="\1"|g' {} +
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's|"@id/|"@+id/|g' {} +
    S+=(-S "$d/res")
  fi
  P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --non-constant-id -J "$t/generated-sources/r" -M "$b/src/main/AndroidManifest.xml" -S "$b/src/main/res" "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${P[*]}")" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOP
android_resource_apk=$t/resources.ap_
android_merged_manifest=$b/src/main/AndroidManifest.xml
android_custom_package=com.alvanor.lanberex
EOP
echo "aapt made $(find "$t/generated-sources/r" -name R.java | wc -l) R classes: com.alvanor.lanberex and ${#P[@]} library packages; resources in $t/resources.ap_"
