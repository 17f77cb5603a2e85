#!/usr/bin/env bash
# Unzips the AAR dependencies, runs Debian's aapt over the app's res and theirs into R and the
# resource apk, and tells Robolectric where they are. Usage: android-res.sh <basedir> <build dir>
set -euo pipefail
base=$(cd "${1:-.}" && pwd)
out=${2:-$base/target}
manifest="$base/src/main/AndroidManifest.xml"
framework=/usr/share/android-framework-res/framework-res.apk

explode() { # $1 = folder of .aar files, $2 = where their classes go; prints exploded dirs
  local aar d j
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d="$out/exploded-aars/$(basename "$aar" .aar)"
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
    echo "$d"
  done
}
package_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }

res=(); pkgs=(com.github.orangegangsters.lollipin.lib)
for scope in compile provided runtime; do
  for d in $(explode "$out/aars/$scope" "$out/classes"); do
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    pkgs+=("$(package_of "$d/AndroidManifest.xml")")
  done
done
explode "$out/aars/test" "$out/test-classes" > /dev/null

assets=(); if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi
rm -rf "$out/generated-sources/r" && mkdir -p "$out/generated-sources/r"
# The app's res comes first and wins; the AAR res dirs after it are overlays.
aapt package -f -m --auto-add-overlay \
  -M "$manifest" -S "$base/src/main/res" "${res[@]}" "${assets[@]}" \
  -I "$framework" -J "$out/generated-sources/r" -F "$out/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$manifest
android_resource_apk=$out/resources.ap_
android_custom_package=$(package_of "$manifest")
CONF
