#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class path,
# links the app's resources with theirs through Debian's aapt (R.java and the resource APK)
# and tells Robolectric where they are.
set -euo pipefail
t=target; aars=$t/aars; gen=$t/generated-sources/r
rm -rf "$aars" "$gen"; mkdir -p "$aars" "$gen" $t/classes $t/test-classes/com/android/tools
main=$(tr ':' '\n' < $t/aars-main.txt)
res=(-S src/main/res); pkgs=()
for aar in $(tr ':' '\n' < $t/aars-test.txt); do
  d=$aars/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
  out=$t/test-classes; grep -qxF "$aar" <<< "$main" && out=$t/classes
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's|<id name=("[^"]*")\s*/>|<item type="id" name=\1/>|g' \
      -e 's|(<attr name="android:[^"]*") format="[^"]*"|\1|g' \
      -e 's|<attr format="[^"]*" (name="android:[^"]*")|<attr \1|g' \
      -e 's|"@id/|"@+id/|g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx net.dalvera | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -J "$gen" \
  --extra-packages "$extra" -F $t/resources.ap_
here=$(pwd)
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_resource_apk=$here/$t/resources.ap_
android_custom_package=net.dalvera
P
