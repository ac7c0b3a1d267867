#!/bin/bash
# Unzips the aars that maven-dependency-plugin copied: their classes go beside the app's (the
# test-only ones beside the tests'), and aapt makes R and resources.ap_ from their res and the app's.
# Argument: Maven's target folder.
set -e
target=$1
res_args=()
packages=()
for aar in "$target"/aar/main/*.aar "$target"/aar/test/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    if [[ $aar == */test/* ]]; then
        classes="$target/test-classes"
    else
        classes="$target/classes"
        if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
    mkdir -p "$classes" && unzip -qo "$dir/classes.jar" -d "$classes"
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res_args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
