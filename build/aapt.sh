#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes R with Debian's aapt.
# Arguments: the project folder and its build folder. The AAR lists come from
# dependency:build-classpath (aars-main.txt for main code, aars-test.txt for tests).
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$target/aars" "$target/generated-sources/r"

# unpack LIST CLASSES: unzips each AAR of LIST and its jars into CLASSES; prints the AAR folders
unpack() {
    [ -s "$1" ] || return 0
    tr ':' '\n' < "$1" | while read -r aar || [ -n "$aar" ]; do
        [ -n "$aar" ] || continue
        dir="$target/aars/$(basename "$aar" .aar)"
        if [ ! -d "$dir" ]; then
            unzip -qo "$aar" -d "$dir"
        fi
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
        done
        echo "$dir"
    done
}

resources=()
packages=()
while read -r dir; do
    if [ -d "$dir/res" ]; then
        resources+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done < <(unpack "$target/aars-main.txt" "$target/classes")
unpack "$target/aars-test.txt" "$target/test-classes" > /dev/null

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resources[@]}" \
    -A "$base/src/main/assets" -I "$framework" \
    -J "$target/generated-sources/r" --extra-packages "$extra" \
    -F "$target/resources.ap_"
# The app has its own com.dralario.pogodowyalert.Manifest; aapt writes one into every package.
find "$target/generated-sources/r" -name Manifest.java -delete
