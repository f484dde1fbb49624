#!/usr/bin/env bash
# Called by the build (pom.xml) with the target folder. Unpacks the AARs that Maven copied to
# target/aars/{main,test}, puts each one's classes.jar on the class path (target/classes, or
# target/test-classes for the tests' AARs), and links the app's res/ with each AAR's res/ in one
# call of aapt, which writes R for the app and each library and the resource package that
# Robolectric reads through com/android/tools/test_config.properties.
set -eu
target=$1
cd "$(dirname "$0")"
res=() pkgs=()
for aar in "$target"/aars/*/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  case $aar in */test/*) out=test-classes ;; *) out=classes ;; esac
  mkdir -p "$target/$out"
  [ -f "$dir/classes.jar" ] && (cd "$target/$out" && jar xf "$dir/classes.jar" && rm -rf META-INF)
  [ "$out" = classes ] || continue
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
