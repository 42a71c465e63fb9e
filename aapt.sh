#!/bin/bash
# Unpacks AARs (Maven puts none on a class path) and compiles resources with Debian's aapt v1.
# $1: main AARs, $2: test-only AARs, ':'-separated (from dependency:build-classpath). Run from the project dir.
set -euo pipefail
command -v aapt >/dev/null || { echo "needs: apt-get install -y aapt android-framework-res" >&2; exit 1; }
rm -rf target/aars target/generated-sources/r
mkdir -p target/aars target/classes target/test-classes/com/android/tools target/generated-sources/r
S=() P=()
unpack() {  # AAR $1: classes (and bundled jars) into $2, res/ (if any) to aapt with its package for an R class
  local d=target/aars/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi; done
  if [ -n "$(find "$d/res" -type f -print -quit 2>/dev/null)" ]; then
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +  # aapt2-only shorthand
    S+=(-S "$d/res") P+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
}
IFS=: read -ra A <<< "${1:-}"; for a in "${A[@]}"; do [ -n "$a" ] && unpack "$a" target/classes; done
IFS=: read -ra A <<< "${2:-}"; for a in "${A[@]}"; do [ -n "$a" ] && unpack "$a" target/test-classes; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${P[*]}")" \
  -J target/generated-sources/r -F target/resources.ap_
# Robolectric 4.18.1 (binary resources) reads these two keys from the test class path
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/target/resources.ap_" \
  > target/test-classes/com/android/tools/test_config.properties
