#!/usr/bin/env bash
# Run by Maven (antrun) in target/ after the AARs are copied to target/aars: unpacks them, puts
# their classes in target/classes, links every resource with Debian's aapt into R and
# target/resources.ap_, and tells Robolectric where that is.
set -euo pipefail
project=$1
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p classes test-classes/com/android/tools generated-sources/r
res=()
packages=()
for aar in aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d classes -x 'META-INF/*'; fi
    done
    if [ -d "$dir/res" ]; then
        # This aapt knows neither <id name="x"/> nor the API 31 attribute android:lStar.
        find "$dir"/res -path '*/values*/*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"\/>/d' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -I "$framework" -M "$project/src/main/AndroidManifest.xml" \
    -S "$project/src/main/res" "${res[@]}" -J generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F resources.ap_
# androidx.core reads ColorStateListItem_android_lStar: give it the index of lStar.
find generated-sources/r -name R.java -exec sed -i \
    's/^\(.*ColorStateListItem_\)lStar=\([0-9]*\);/&\n\1android_lStar=\2;/' {} +
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/resources.ap_
android_merged_manifest=$project/src/main/AndroidManifest.xml
android_custom_package=net.galvitec.btcontrol705
PROPS
