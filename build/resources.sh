#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes R with Debian's aapt.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=() packages=com.raltelio.screenrecorder
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
for aar in "$target"/test-aar/*.aar; do
  [ -e "$aar" ] || continue
  unzip -p "$aar" classes.jar > "$target/test-aar/classes.jar"
  unzip -qo "$target/test-aar/classes.jar" -d "$target/test-classes" -x 'META-INF/*'
done
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" \
  "${res_args[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --extra-packages "$packages" -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$target/resources.ap_" \
  "$root/src/main/AndroidManifest.xml" > "$target/test-classes/com/android/tools/test_config.properties"
