#!/usr/bin/env bash
# Does for Maven what Android's Gradle plugin would: unpacks the AARs copied to <target>/aar, puts their
# classes in the output folder (so they are on the compile and test class paths), then runs Debian's aapt
# over the app's resources and theirs to make R and the resource package that Robolectric loads.
# Usage: android-res.sh <target folder>
set -e
target=$1
cd "$(dirname "$0")/.."
res=(-S src/main/res)
packages=()
mkdir -p "$target/classes"
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$target/classes"
    fi
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
    fi
    # library code reads its own R, so aapt writes one for each library's package too
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done

# the Tesseract data that the home tab copies out of the assets
mkdir -p "$target/assets/tessdata" "$target/generated-sources/r"
cp /usr/share/tesseract-ocr/5/tessdata/chi_sim.traineddata /usr/share/tesseract-ocr/5/tessdata/chi_tra.traineddata \
    "$target/assets/tessdata/"

aapt package -f -m --auto-add-overlay \
    -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -A "$target/assets" -J "$target/generated-sources/r" -F "$target/resources.ap_"

# where Robolectric finds the resource package
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$target/resources.ap_
android_custom_package=velvevex.appz.funocrchinese
END
