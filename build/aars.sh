#!/usr/bin/env bash
# Maven puts no AAR on a class path. This unpacks the AARs that Maven copied to target/aars, puts
# their classes in target/classes, and links the app's, Capacitor's and the AARs' resources with
# Debian's aapt into target/resources.ap_ (the apk Robolectric loads), writing the R classes of
# Capacitor and of each AAR package to target/generated-sources/aapt. The app's R is committed.
# Usage: bash build/aars.sh <Capacitor's src/main dir>, from the project's root.
set -euo pipefail
capacitor=$1
out=target/generated-sources/aapt
rm -rf target/aar "$out"
mkdir -p target/classes "$out"
res=(-S src/main/res -S "$capacitor/res")
packages=()
for aar in target/aars/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    python3 -m zipfile -e "$aar" "$dir"
    if [ -f "$dir/classes.jar" ]; then
        python3 -m zipfile -e "$dir/classes.jar" target/classes
    fi
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        # aapt 1 reads <id name="x"/> only in the form <item type="id" name="x"/>.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" --auto-add-overlay -J "$out" \
    --custom-package com.getcapacitor.android --extra-packages "$extra" -F target/resources.ap_
