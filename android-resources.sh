#!/usr/bin/env bash
# Maven's generate-sources step: puts the classes of the AARs in target/aar on the class path
# (target/classes), links their res with src/main/res by Debian's aapt into target/app.ap_, writes
# the library packages' R classes, and tells Robolectric where the manifest and resources are.
set -euo pipefail
root=$PWD
cd target
rm -rf aar-unpacked generated-sources/r && mkdir -p aar-unpacked classes generated-sources/r test-classes/com/android/tools
res=() packages=()
for aar in aar/*.aar; do
    dir=aar-unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
    if [ -d "$dir/res" ]; then
        # Two things Debian's aapt can't parse: <id name=".."/> and a format on an android: attr.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="dimension" name="(android:translation[XYZ])"/>#<attr name="\1"/>#g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res[@]}" -I framework.jar -J generated-sources/r -F app.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's and recyclerview's R classes are committed under src/main/java.
rm generated-sources/r/com/example/kheladekho/R.java generated-sources/r/androidx/recyclerview/R.java
cat > test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/target/app.ap_
android_custom_package=com.example.kheladekho
EOF
