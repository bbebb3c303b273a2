#!/usr/bin/env bash
# Does the Android build steps that Maven has no plugin for (run by exec-maven-plugin in
# generate-sources): puts the classes of the AARs that Maven resolved on the class paths, builds
# the resource package with Debian's aapt and the R classes of the libraries, and writes
# Robolectric's test_config.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] || {
    echo "aapt and $framework are needed: apt-get install aapt android-framework-res" >&2
    exit 1
}

rm -rf "$target/aar-unpacked" "$target/generated-sources/r"
mkdir -p "$target/aar-unpacked" "$target/generated-sources/r" "$target/classes" "$target/test-classes"
res_args=()
packages=()

# Unpacks one AAR: its jars into the given class folder, its res for aapt.
unpack() {
    local aar=$1 classes=$2 name dir
    name=$(basename "$aar" .aar)
    dir="$target/aar-unpacked/$name"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 reads neither the short id form nor API 31's lStar attribute.
        find "$dir/res" -name '*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e '/android:lStar/d' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
}

for aar in "$target"/aars/main/*.aar; do
    unpack "$aar" "$target/classes"
done
for aar in "$target"/aars/test/*.aar; do
    [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

# The resource package serves Robolectric alone; its manifest is the app's, merged with the activity that createComposeRule hosts.
mkdir -p "$target/test-manifest" "$target/test-classes/com/android/tools"
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="false" />\n    </application>#' \
    src/main/AndroidManifest.xml >"$target/test-manifest/AndroidManifest.xml"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$target/test-manifest/AndroidManifest.xml" -I "$framework" \
    -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
# These two R classes are committed with the ids that public.xml pins.
rm -f "$target/generated-sources/r/com/lanlavo/fastcontrol/R.java" \
    "$target/generated-sources/r/androidx/lifecycle/runtime/R.java"

cat >"$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/$target/test-manifest/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.lanlavo.fastcontrol
EOF
