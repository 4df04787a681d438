#!/bin/sh
# Build step (run by the pom): turns the AARs copied by maven-dependency-plugin into something javac/kotlinc/Robolectric can use:
#  1. classes.jar (+ libs/*.jar) of each AAR -> target/classes (test-scoped AARs -> target/test-classes)
#  2. aapt: merged res of app + Capacitor + all AARs -> R.java for every package, resources.ap_ (incl. assets)
#  3. Robolectric's com/android/tools/test_config.properties
set -eu
T=$1; CAP=$2; FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r" "$T/merged-assets"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/merged-assets"
RES=""; PKGS=""
for scope in main test; do
  dest="$T/classes"; [ $scope = test ] && dest="$T/test-classes"
  for f in "$T"/aar-$scope/*.aar; do
    [ -f "$f" ] || continue
    d="$T/aar/$(basename "$f" .aar)"
    unzip -q -o "$f" -d "$d"
    unzip -q -o "$d/classes.jar" -d "$dest"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$dest"; done
    [ $scope = main ] || continue
    if [ -d "$d/res" ]; then
      # aapt1 does not know aapt2's <id name="x"/> shorthand
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g' \
        -e '/<attr name="android:lStar"\/>/d' {} +
      RES="$RES -S $d/res"
    fi
    [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/merged-assets/"
    # an R class is only needed for packages whose classes reference it
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    unzip -p "$d/classes.jar" | grep -aq "$(echo "$pkg" | tr . /)/R\\$" && PKGS="$PKGS:$pkg"
  done
done
cp -r "$CAP/assets/." src/main/assets/. "$T/merged-assets/"
aapt package -f -m --auto-add-overlay --no-version-vectors --custom-package com.siemens \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$CAP/res" $RES \
  -A "$T/merged-assets" -I $FW \
  --extra-packages "com.getcapacitor.android$PKGS" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# android:lStar (API 31) is unknown to Debian's API-29 framework-res.apk: it was dropped above; alias its index
find "$T/generated-sources/r" -name R.java -exec sed -i \
  's/^\( *public static final int ColorStateListItem\)_lStar\( = [0-9]*;\)/&\n\1_android_lStar\2/' {} +
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOP
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.siemens
EOP
