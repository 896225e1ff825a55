#!/usr/bin/env bash
# Android build steps Maven has no plugin for, run by pom.xml at generate-sources:
# unpack the AARs onto the class paths, compile the resources with Debian's aapt (the resource
# table and the library R classes), write BuildConfig and Robolectric's test_config.properties.
# Usage: android-build.sh <target dir> <api base url> <debug true|false> <framework-res.apk>
set -euo pipefail
B=$1; API_BASE_URL=$2; DEBUG=$3; FRAMEWORK=$4
ROOT=$(cd "$(dirname "$0")/.." && pwd)

if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi

mkdir -p "$B/classes" "$B/test-classes" "$B/aar" "$B/aar-res"
# Each AAR: classes.jar and libs/*.jar onto the class path (test-only AARs onto the test one).
unpack() { # aar file, classes dir
  local name; name=$(basename "$1" .aar); local dir="$B/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class'
    done
  fi
  return 0
}
for aar in "$B"/aars/*.aar; do unpack "$aar" "$B/classes"; done
for aar in "$B"/aars-test/*.aar; do
  [ -f "$B/aars/$(basename "$aar")" ] || unpack "$aar" "$B/test-classes"
done

# Library resources, edited for aapt v1 and the API 29 framework (copies; the AARs stay as they are).
res_args=(-S "$ROOT/src/main/res"); packages=()
for aar in "$B"/aars/*.aar; do
  name=$(basename "$aar" .aar); dir="$B/aar/$name"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    out="$B/aar-res/$name"; rm -rf "$out"; cp -r "$dir/res" "$out"
    find "$out" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
    find "$out" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
    res_args+=(-S "$out")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

gen="$B/generated-sources/aapt"; rm -rf "$gen"; mkdir -p "$gen" "$B/res"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-crunch -M "$ROOT/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
  "${res_args[@]}" --extra-packages "$extra" -J "$gen" \
  --output-text-symbols "$B/res" -F "$B/res/resources.ap_"
# The hand-written src/main/java/com/dortavia/aifit/R.java is the app's R (public.xml pins its ids).
rm -f "$gen/com/dortavia/aifit/R.java"

bc="$B/generated-sources/buildconfig/com/dortavia/aifit"; mkdir -p "$bc"
cat > "$bc/BuildConfig.java" <<JAVA
package com.dortavia.aifit;

public final class BuildConfig {
    public static final boolean DEBUG = $DEBUG;
    public static final String APPLICATION_ID = "com.dortavia.aifit";
    public static final String API_BASE_URL = "$API_BASE_URL";
}
JAVA

mkdir -p "$B/test-classes/com/android/tools"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$B/res/resources.ap_
android_custom_package=com.dortavia.aifit
PROPS
