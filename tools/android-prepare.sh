#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs and apklibs that maven-dependency-plugin copied to
# target/aar, puts their classes where javac and the tests see them, and runs aapt to make R (for the
# app and every library package) and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
t=$base/target
a=$t/aar
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/apklib-src" "$t/test-classes/com/android/tools"

res=() packages=()
for f in "$a"/*.aar "$a"/*.apklib; do
    name=$(basename "${f%.*}")
    dir=$a/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$f")
        if [ -f "$dir/classes.jar" ] && [ "$name" != monitor ]; then
            (cd "$t/classes" && jar xf "$dir/classes.jar" && rm -rf META-INF)
        fi
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# Of the apklibs' sources, the app uses all of pull-to-refresh and two classes of viewpagerindicator.
cp -r "$a/pulltorefresh/src/." "$t/apklib-src/"
mkdir -p "$t/apklib-src/com/viewpagerindicator"
cp "$a"/viewpagerindicator/src/com/viewpagerindicator/{CirclePageIndicator,PageIndicator}.java "$t/apklib-src/com/viewpagerindicator/"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.dortaza.weism
PROPS
