#!/usr/bin/env bash
# Build step (Maven's generate-sources): makes the AARs that Maven copied to $1/aars usable.
# - their classes.jar and libs/*.jar are unpacked into $1/classes, which the pom puts on the
#   compile and test class paths;
# - their res/ is compiled with Debian's aapt into R classes (also in $1/classes) and a resources
#   apk, which Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail

dir=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
manifest=$root/src/main/AndroidManifest.xml

rm -rf "$dir/unpacked" "$dir/classes" "$dir/gen"
mkdir -p "$dir/unpacked" "$dir/classes" "$dir/gen"

packages=()
res_args=()
for aar in "$dir"/aars/*.aar; do
    out=$dir/unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$out"
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$dir/classes"
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
    if [ -d "$out/res" ]; then res_args+=(-S "$out/res"); fi
done

# aapt v1 rejects <id name="x"/>; and the API-29 framework lacks newer public attrs (android:lStar):
# each such attr becomes a local attr android_X, which keeps the R.styleable names.
aapt dump resources "$framework" | grep -oE 'android:attr/[A-Za-z_]+' | sort -u > "$dir/framework-attrs.txt"
missing=$(cat "$dir"/unpacked/*/res/values*/*.xml 2>/dev/null | grep -oE 'name="android:[A-Za-z_]+"' \
    | sed -E 's/name="android:(.*)"/\1/' | sort -u \
    | while read -r attr; do grep -qx "android:attr/$attr" "$dir/framework-attrs.txt" || echo "$attr"; done)
for values in "$dir"/unpacked/*/res/values*/*.xml; do
    sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' "$values"
    for attr in $missing; do
        sed -i -E "/<item name=\"android:$attr\"/d; s#<attr name=\"android:$attr\" */>#<attr name=\"android_$attr\" format=\"reference|float|integer|color|dimension|string|boolean\"/>#g" "$values"
    done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M "$manifest" -I "$framework" \
    "${res_args[@]}" --extra-packages "$extra" -J "$dir/gen" -F "$dir/resources.apk"
find "$dir/gen" -name R.java -print0 | xargs -0 javac -J-XX:TieredStopAtLevel=1 -nowarn -d "$dir/classes"

mkdir -p "$dir/classes/com/android/tools"
cat > "$dir/classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$dir/resources.apk
android_merged_manifest=$manifest
android_custom_package=ad.elo.androidsdk
EOF
