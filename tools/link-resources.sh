#!/usr/bin/env bash
# Builds what Gradle's Android plugin would: unpacks the AARs that Maven copied to target/aars,
# puts their classes in target/classes, links all resources with aapt2 into target/resources.ap_,
# writes R.java for the app and for each library package, and Robolectric's test_config.properties.
set -euo pipefail
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
out=target
gen=$out/generated-sources/r
mkdir -p $out/aar $out/aapt $out/classes/com/android/tools $gen
overlays=()
for aar in $out/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$out/aar/$name
    if [ ! -d "$dir" ]; then
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d $out/classes
        done
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            aapt2 compile --dir "$dir/res" -o $out/aapt/$name.zip
        fi
    fi
    [ -f $out/aapt/$name.zip ] && overlays+=(-R $out/aapt/$name.zip)
done
rm -f $out/aapt/app.zip
aapt2 compile --dir src/main/res -o $out/aapt/app.zip
# The APK is Robolectric's alone, so the tests' word lists (src/test/assets) go in beside the app's.
aapt2 link -o $out/resources.ap_ -I "$framework" --manifest src/main/AndroidManifest.xml \
    -A src/main/assets -A src/test/assets --auto-add-overlay --java $gen "${overlays[@]}" -R $out/aapt/app.zip
app=$gen/com/dorraria/wordgame/R.java
# Library R classes extend the app's, whose nested classes therefore must not be final.
sed -i 's/public static final class/public static class/' $app
for dir in $out/aar/*/; do
    [ -s "$dir/R.txt" ] || continue
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
    [ "$pkg" = com.dorraria.wordgame ] && continue
    mkdir -p "$gen/${pkg//.//}"
    {
        echo "package $pkg;"
        echo "public final class R {"
        for type in $(cut -d' ' -f2 "$dir/R.txt" | sort -u); do
            echo "    public static class $type extends com.dorraria.wordgame.R.$type {}"
        done
        echo "}"
    } > "$gen/${pkg//.//}/R.java"
done
cat > $out/classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.dorraria.wordgame
PROPS
