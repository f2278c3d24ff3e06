#!/usr/bin/env bash
# Android build steps Maven has no plugin for: puts the AARs' classes on the class paths and links
# all resources with aapt2 into one resource table plus the R classes.
# Usage: android-resources.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
work=$target/android
mkdir -p "$work/aar" "$work/flat" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

# 1. Each AAR's classes.jar and libs/*.jar into target/classes (main) or target/test-classes (test only).
unpack() { # aar, destination
  local dir=$work/aar/$(basename "$1" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  return 0
}
for aar in "$target"/aars/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aars/all/*.aar; do
  if [ ! -f "$target/aars/main/$(basename "$aar")" ]; then unpack "$aar" "$target/test-classes"; fi
done

# 2. framework-res.apk (API 29) lacks five API-31 attributes the AARs use: a tiny "android" package
#    declares them under their real public ids.
extra=$work/android-extra
if [ ! -f "$extra/extra.apk" ]; then
  mkdir -p "$extra/res/values"
  cat > "$extra/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
  cat > "$extra/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <attr name="windowSplashScreenBackground" format="color"/>
    <attr name="windowSplashScreenAnimatedIcon" format="reference"/>
    <attr name="windowSplashScreenAnimationDuration" format="integer"/>
    <attr name="windowSplashScreenIconBackgroundColor" format="color"/>
    <public type="attr" name="lStar" id="0x01010647"/>
    <public type="attr" name="windowSplashScreenBackground" id="0x0101062c"/>
    <public type="attr" name="windowSplashScreenAnimatedIcon" id="0x0101062d"/>
    <public type="attr" name="windowSplashScreenAnimationDuration" id="0x0101062e"/>
    <public type="attr" name="windowSplashScreenIconBackgroundColor" id="0x01010630"/>
</resources>
XML
  aapt2 compile --dir "$extra/res" -o "$extra/res.zip"
  aapt2 link -o "$extra/extra.apk" --manifest "$extra/AndroidManifest.xml" \
    "$extra/res.zip"
fi

# 3. Compile every resource folder, then link them: library resources as overlays, the app's last.
links=()
packages=()
for aar in "$target"/aars/main/*.aar; do
  dir=$work/aar/$(basename "$aar" .aar)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    flat=$work/flat/$(basename "$aar" .aar).zip
    [ -f "$flat" ] || aapt2 compile --dir "$dir/res" -o "$flat"
    links+=(-R "$flat")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -f "$work/flat/app.zip"
aapt2 compile --dir "$base/src/main/res" -o "$work/flat/app.zip"
links+=(-R "$work/flat/app.zip")
extra_packages=$(IFS=:; echo "${packages[*]}")

rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
aapt2 link -o "$work/resources.ap_" -I "$framework" -I "$extra/extra.apk" \
  --manifest "$base/src/main/AndroidManifest.xml" --custom-package com.jalnodor.anchor \
  --extra-packages "$extra_packages" --java "$target/generated-sources/r" --auto-add-overlay \
  "${links[@]}"
