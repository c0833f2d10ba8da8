#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that it copied (their classes onto the class
# path, their res/ to aapt), links the resources with Debian's aapt into R and the resource apk, and
# writes Robolectric's config that points at them.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
res=() pkgs=()
mkdir -p "$t/classes" "$t/unpacked" "$t/test-classes/com/android/tools" "$t/ids/values"
for aar in "$t"/aar/*.aar "$t"/aar-test/*.aar; do
    d=$t/unpacked/$(basename "$aar" .aar)
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$d/classes"
    done
    case $aar in */aar-test/*) [ -d "$d/classes" ] && cp -r "$d/classes/." "$t/test-classes/"; continue;; esac
    [ -d "$d/classes" ] && cp -r "$d/classes/." "$t/classes/"
    # Library code that refers to its own R needs an R of its package.
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    [ -d "$d/classes" ] && grep -rq "${pkg//.//}/R\\$" "$d/classes" && pkgs+=("$pkg")
    if [ -d "$d/res" ]; then
        # aapt v1 takes neither <id name=".."/> nor a format on an android: attr inside a styleable.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
            -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
        res+=(-S "$d/res")
    fi
done
# Layouts may use an @+id/ before the file that declares it, which aapt v1 refuses: declare them all.
{
    echo '<resources>'
    grep -rhoE '@\+id/[A-Za-z0-9_]+' src/main/res "$t"/unpacked/*/res | sort -u | sed 's|@+id/\(.*\)|<item type="id" name="\1"/>|'
    echo '</resources>'
} > "$t/ids/values/ids.xml"
rm -rf "$t/generated-sources/r" && mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -S "$t/ids" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
    "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" com.belletro.apps.tresgswitch \
    > "$t/test-classes/com/android/tools/test_config.properties"
