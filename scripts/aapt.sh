#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar and makes R with Debian's aapt.
# BASE, TARGET and AAPT_OUT come from pom.xml.
set -euo pipefail
res=() packages=()
for aar in "$TARGET"/aar/main/*.aar "$TARGET"/aar/test/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    case "$aar" in
        */main/*) jars_to="$TARGET/classes" ;;
        *) jars_to="$TARGET/aar/test-classes" ;;
    esac
    mkdir -p "$jars_to"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$jars_to"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
mkdir -p "$AAPT_OUT"
aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$AAPT_OUT" -F "$TARGET/aar/resources.ap_"
