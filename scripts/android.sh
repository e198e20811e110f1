#!/bin/bash
# Run by Maven (generate-sources): puts the AARs' classes on the classpath (target/classes),
# and runs Debian's aapt over src/main/res and the libraries' resources: R for the app and every
# library package, the resource apk, and test_config.properties for Robolectric.
set -e
T=$(realpath "$1"); R=$PWD
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
paquetes=(); recursos=()
for f in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$f" .aar)"
  if [ ! -d "$d" ]; then
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" -x 'META-INF/*'; done
    if [ -d "$d/res" ]; then
      # constructs that aapt of API 29 can't read
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' -e '/<macro /d' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    fi
  fi
  paquetes+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  [ -d "$d/res" ] && recursos+=(-S "$d/res")
done
rm -f "$T/classes/module-info.class"
extra=$(IFS=:; echo "${paquetes[*]}")
aapt package -f -m -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${recursos[@]}" \
  -A src/main/assets --auto-add-overlay --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/res.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<FIN
android_resource_apk=$T/res.ap_
android_merged_manifest=$R/src/main/AndroidManifest.xml
android_custom_package=norvivex.ltc
FIN
