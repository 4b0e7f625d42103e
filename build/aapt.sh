#!/usr/bin/env bash
# Unpacks the support-library AARs onto the class paths and makes R and the resource
# package with Debian's aapt, so that the app and Robolectric find the resources outside Gradle.
# Usage: aapt.sh <project dir> <target dir> <framework-res.apk>
set -euo pipefail
base=$1 target=$2 framework=$3
res_args=() packages=()
unpack() { # <aar dir> <classes dir>
  local aar
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    local dir="$target/aar-unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" "$2"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2" -x 'META-INF/*'
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
}
unpack "$target/aar" "$target/classes"
test_res=("${res_args[@]}")
unpack "$target/test-aar" "$target/test-classes"
res_args=("${test_res[@]}")
extra=$(IFS=:; echo "${packages[*]}")
gen="$target/generated-sources/r"
mkdir -p "$gen" "$base/src/main/assets"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" --extra-packages "$extra" \
  -I "$framework" -J "$gen" -F "$target/resources.ap_"
config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.mivorio.dev616728.app604422
PROPS
