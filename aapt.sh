#!/usr/bin/env bash
# Run by the build (generate-sources): unpacks each aar library of target/aar, puts its classes
# into target/classes and compiles its resources with the app's into com.radioappalla.R, one
# R class per library package, and target/resources.ap_ (the resources Robolectric loads).
set -e
res=(-S src/main/res)
packages=()
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    mkdir -p "$dir" target/classes
    (cd "$dir" && jar xf "../$(basename "$aar")")
    [ -f "$dir/classes.jar" ] && (cd target/classes && jar xf "../../$dir/classes.jar")
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
