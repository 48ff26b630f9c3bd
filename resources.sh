#!/usr/bin/env bash
# Run by the build (generate-sources): unpacks the aars that Maven copied into target/aars and
# target/test-aars, puts their classes in target/classes and target/test-aar-classes, compiles
# src/main/res with each aar's res/ through aapt into R.java and target/resources.ap_, and tells
# Robolectric where the compiled resources and the manifest are.
set -e
cd "$(dirname "$0")"
t=target
mkdir -p $t/aar $t/classes $t/test-aar-classes $t/test-classes/com/android/tools $t/generated-sources/r
res=()
packages=()
for aar in $t/aars/*.aar $t/test-aars/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    case "$aar" in $t/test-aars/*) classes=$t/test-aar-classes ;; *) classes=$t/classes ;; esac
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $classes -x 'META-INF/*'
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
    "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
