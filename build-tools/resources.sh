#!/usr/bin/env bash
# What the Android Gradle plugin would do, for Maven: unpack the AARs that maven-dependency-plugin copied
# (target/aar/main: compile scope, target/aar/all: every scope) onto the class paths, link the app's and the
# libraries' resources with aapt v1, write the libraries' R classes, and tell Robolectric where it all is.
# Usage: build-tools/resources.sh <framework-res.apk>
set -euo pipefail
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
ROOT=$(pwd)
T=$ROOT/target
rm -rf "$T/aar/x" "$T/generated-sources/r"
mkdir -p "$T/aar/x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res_args=()
packages=()
for aar in "$T"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  x=$T/aar/x/$name
  unzip -qo "$aar" -d "$x"
  if [ -f "$T/aar/main/$name.aar" ]; then dest=$T/classes; else dest=$T/test-classes; fi
  for jar in "$x/classes.jar" "$x"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    # aapt v1 knows neither android:lStar (API 31) nor aapt2's short <id name="x"/>.
    { grep -rl 'android:lStar' "$x/res" || true; } | xargs -r sed -i '/android:lStar/d'
    { grep -rl '<id name=' "$x/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g'
    res_args+=(-S "$x/res")
  fi
  if [ -s "$x/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done
# The app's own R (com.ixvatro.lpt.R) is written by hand with fixed ids that res/values/public.xml pins,
# so aapt writes its copy of the app's R under another package.
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" "${res_args[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" --custom-package com.ixvatro.lpt.generated \
  --extra-packages "$extra" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.ixvatro.lpt
PROPS
