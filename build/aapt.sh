#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars and runs Debian's aapt over the
# app's resources plus theirs (see README, "Build"). Usage: build/aapt.sh <target dir>
set -euo pipefail
target="$1"
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework is missing: apt-get install android-framework-res" >&2; exit 1; }

unpack() { # $1 = aars dir, $2 = classes dir, $3 = collect resources (1/0)
    for aar in "$1"/*/*.aar; do
        [ -f "$aar" ] || continue
        local name out
        name=$(basename "$aar" .aar)
        out="$target/aars/unpacked/$name"
        rm -rf "$out" && mkdir -p "$out" && unzip -q -o "$aar" -d "$out"
        mkdir -p "$2"
        for jar in "$out"/classes.jar "$out"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
        done
        if [ "$3" = 1 ] && [ -d "$out/res" ]; then
            mkdir -p "$target/aars/res/$name"
            cp -r "$out/res/." "$target/aars/res/$name/"
            # aapt1 rejects <id name="x"/>
            find "$target/aars/res/$name" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
            resdirs+=(-S "$target/aars/res/$name")
            pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$out/AndroidManifest.xml" | head -1)
            [ -n "$pkg" ] && packages+=("$pkg")
        fi
    done
}

resdirs=()
packages=()
rm -rf "$target/aars/res" "$target/aars/unpacked"
unpack "$target/aars/app" "$target/classes" 1
unpack "$target/aars/test" "$target/test-classes" 0

gen="$target/generated-sources/aapt"
rm -rf "$gen" && mkdir -p "$gen" "$target/apk" "$target/tmp"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" -A src/main/assets \
    -I "$framework" -J "$gen" -F "$target/apk/resources.ap_" --extra-packages "$extra"
# The hand-written src/main/java/com/evvano/tv/R.java stays the app's R.
rm -f "$gen/com/evvano/tv/R.java"
