#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AndroidX/Material AARs that Maven copied to
# target/aars, puts their classes on the class path (target/classes, test AARs in
# target/test-classes), makes their res readable by Debian's aapt 1 and runs aapt, which writes
# the R classes and the resource apk that Robolectric reads.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/android" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/android" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes/com/android/tools"

res_args=()
packages=()
for scope in main test; do
  [ "$scope" = main ] && classes="$T/classes" || classes="$T/test-classes"
  for aar in "$T/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$T/aar/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
    done
    [ "$scope" = main ] && [ -d "$dir/res" ] || continue
    # aapt 1 fix-ups: resources for API 30+, <id>, format on android: attrs, fraction dimens, @id.
    rm -rf "$dir"/res/*-v3?
    find "$dir/res" -path '*/values*/*.xml' -exec perl -0pi -e '
      s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
      s/(<attr name="android:[^"]+")\s+format="[^"]*"/$1/g;
      s/(<attr)\s+format="[^"]*"(\s+name="android:)/$1$2/g;
      s/<dimen name="([^"]+)">([-0-9.]+%)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g;
    ' {} +
    find "$dir/res" -name '*.xml' -not -path '*/values*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(perl -ne 'print $1 if /package="([^"]+)"/' "$dir/AndroidManifest.xml")")
  done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/aapt" --extra-packages "$extra" \
  -F "$T/android/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$T/android/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=app.quadetix
EOF
