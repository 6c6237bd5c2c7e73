#!/bin/sh
# Unpacks the support library AARs (classes onto the class paths, res for aapt) and makes R with
# Debian's aapt. Maven runs it in process-sources, from the project's root.
set -e
out=target/aars
res=""
packages=""
for aar in "$out"/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    classes=target/classes
    [ "$scope" = test ] && classes=target/test-classes
    mkdir -p "$classes"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    if [ -s "$dir/R.txt" ]; then
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="${packages:+$packages:}$package"
    fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml -S src/main/res $res --extra-packages "$packages" \
    -J target/generated-sources/r -F target/client.ap_
