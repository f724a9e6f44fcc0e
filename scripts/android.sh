#!/usr/bin/env bash
# Run by the Maven build (generate-sources) with the JDK's folder: puts the classes of the support library's
# AARs into the build, makes R for the app and for each AAR that has resources, with Debian's aapt, into one
# resource package that Robolectric reads through com/android/tools/test_config.properties, and builds the
# native hand writing recognizer over Zinnia into target/native.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=(-S src/main/res)
pkgs=()
for a in "$T"/aars/*.aar; do
    d=$T/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    out=$T/classes
    case $a in *.monitor-*) out=$T/test-classes ;; esac
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -0 xlsx -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.cyrivio.draico.jlex
PROPS
mkdir -p "$T/native"
gcc -shared -fPIC -O2 -I"$1/include" -I"$1/include/linux" src/main/c/InputRecognizer.c -lzinnia \
    -o "$T/native/libInputRecognizer.so"
