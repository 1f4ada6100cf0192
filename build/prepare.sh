#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): takes in the unpacked aars, makes R and the
# resource package with Debian's aapt, writes Robolectric's test_config.properties, builds libapdl.
# Usage: build/prepare.sh BUILD_DIR
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out=$1
framework=/usr/share/android-framework-res/framework-res.apk

# Classes of the aars (classes.jar and libs/*.jar) join the compiled classes.
mkdir -p "$out/classes"
res_args=() packages=(com.garsatro.apdk)
for file in "$out"/aar/*.aar; do
    aar=${file%.aar}/
    [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$out/classes"
    done
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        res_args+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    fi
done

# R for the app, the SDK and every library with resources; the resource package Robolectric loads.
mkdir -p "$out/generated-sources/r" "$root/src/main/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
    -A "$root/src/main/assets" -I "$framework" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"

mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.branenor.ruqya
PROPS

# The download library's native engine.
if [ -f "$root/src/main/cpp/Makefile" ]; then
    make -s -C "$root/src/main/cpp" OUT="$out/native"
fi
