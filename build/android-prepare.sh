#!/usr/bin/env bash
# Maven has no Android plug-in here, so this does its part of the build (run by antrun):
# unpacks the AARs that maven-dependency-plugin copied (their classes into the class paths,
# their res for aapt), makes the resource apk and the library R classes with Debian's aapt,
# and writes the config through which Robolectric finds the manifest and resources.
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar-unpacked
gen=$target/generated-sources/aapt
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes" "$target/assets"

res_args=(-S "$base/src/main/res")
packages=()

unpack() { # aar, class output folder, take res (1/0)
    local dir
    dir=$work/$(basename "$1" .aar)
    [ -d "$dir" ] && return 0 # the test list repeats the main AARs
    unzip -q -o "$1" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$2"; fi
    for jar in "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
    [ "$3" = 1 ] || return 0
    if [ -d "$dir/res" ]; then
        # aapt v1 against the API 29 framework: ids declared as <id>, and lStar, which it lacks.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
            -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"\/>/d' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
}

for aar in "$target"/aar/main/*.aar; do unpack "$aar" "$target/classes" 1; done
for aar in "$target"/aar/test/*.aar; do unpack "$aar" "$target/test-classes" 0; done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" "${res_args[@]}" \
    -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"
# The committed R.java stays the app's R; values/public.xml gives aapt the same ids.
rm -f "$gen/com/lanmelix/familyguard/parent/R.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.lanmelix.familyguard.parent
PROPS
