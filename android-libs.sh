#!/usr/bin/env bash
# Build step that Maven runs in generate-sources: unpacks the AARs and jars that Maven copied to
# target/android-libs onto the class paths, links the app's, Capacitor's and the libraries'
# resources into target/resources.apk with Debian's aapt, writes the R classes of the libraries
# that use their own resources, and tells Robolectric where the apk and the manifest are.
set -euo pipefail
cd "$(dirname "$0")"
root=$PWD
libs=target/android-libs
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf $libs/aar target/generated-sources/r
mkdir -p $libs/aar target/classes target/test-classes/com/android/tools target/generated-sources/r

for jar in $libs/main/*.jar; do unzip -qo "$jar" -d target/classes; done
res=()
packages=()
for aar in $libs/main/*.aar $libs/test/*.aar; do
    dir=$libs/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    classes=target/classes
    [[ $aar == $libs/test/* ]] && classes=target/test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $classes
    done
    [ -d "$dir/res" ] || continue
    # aapt links against API 29, which lacks lStar, and it does not read the <id/> shorthand.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -e '/<attr name="android:lStar"\/>/d' \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # androidx.coordinatorlayout.R is checked in.
    [ -s "$dir/R.txt" ] && [ "$package" != androidx.coordinatorlayout ] && packages+=("$package")
done
packages+=(com.getcapacitor.android)
# A module descriptor from a jar would turn the app's compile into a module's.
rm -rf target/classes/module-info.class target/classes/META-INF/versions

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res -S $capacitor/res "${res[@]}" -A $capacitor/assets \
    -J target/generated-sources/r -F target/resources.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
# win.jxdc.tidearchive.R is checked in.
rm target/generated-sources/r/win/jxdc/tidearchive/R.java

cat > target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/target/resources.apk
android_merged_assets=$root/$capacitor/assets
android_custom_package=win.jxdc.tidearchive
PROPERTIES
