#!/usr/bin/env bash
# The Android part of the build, run by Maven before compiling (pom.xml): it takes the AARs that
# Maven copied to target/aar, puts their classes on the class path (target/classes) and compiles
# the app's, Capacitor's, the splash plugin's and the AARs' resources with Debian's aapt into
# target/resources.ap_ and the libraries' R classes. Robolectric finds both through
# com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/splash-screen ] || npm ci --no-audit --no-fund
T=target
CAP=node_modules/@capacitor
rm -rf $T/aar-res $T/generated-sources/r
mkdir -p $T/aar-res $T/generated-sources/r $T/classes/com/android/tools
res=(-S src/main/res -S $CAP/android/capacitor/src/main/res -S $CAP/splash-screen/android/src/main/res)
packages=com.capacitorjs.plugins.splashscreen
for aar in $T/aar/*.aar; do
    dir=$T/aar-res/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ ! -f "$jar" ] || unzip -qo "$jar" -d $T/classes
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
# What aapt v1 (API 29's framework) can't read: the short id form, API 31 attributes and lStar.
rm -rf $T/aar-res/*/res/values-v31
find $T/aar-res -path '*/res/values*' -name '*.xml' -exec sed -i \
    -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|' -e '/<attr name="android:lStar"\/>/d' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -A src/main/assets -A $CAP/android/capacitor/src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ -J $T/generated-sources/r \
    --custom-package com.getcapacitor.android --extra-packages "$packages"
cat > $T/classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=tech.lansalix.app
PROPERTIES
