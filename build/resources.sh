#!/usr/bin/env bash
# Unpacks the support libraries' AARs (classes onto the class path, res/ for aapt) and makes R
# and the resource package with Debian's aapt. Run by the pom in generate-sources.
set -e
framework="$1"
mkdir -p target/classes target/aar-res target/generated-sources/r
res_args=(-S src/main/res)
packages=com.pelterel.sipsdk
for f in target/aar/*.aar; do
    name=$(basename "$f" .aar)
    rm -rf "target/aar-res/$name"
    mkdir -p "target/aar-res/$name"
    unzip -qo "$f" 'res/*' AndroidManifest.xml -d "target/aar-res/$name" 2>/dev/null || true
    unzip -qo -p "$f" classes.jar > target/aar-res/classes.jar
    unzip -qo target/aar-res/classes.jar -d target/classes
    [ -d "target/aar-res/$name/res" ] && res_args+=(-S "target/aar-res/$name/res")
    pkg=$(grep -o 'package="[^"]*"' "target/aar-res/$name/AndroidManifest.xml" | cut -d'"' -f2)
    [ -n "$pkg" ] && packages="$packages:$pkg"
done
rm -f target/aar-res/classes.jar
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -A src/main/assets -I "$framework" --extra-packages "$packages" \
    -J target/generated-sources/r -F target/resources.ap_
