#!/bin/sh
# The build's resource step. Unpacks the AAR and apklib dependencies (AAR classes into target/classes, apklib sources into
# target/generated-sources/apklib, resources beside them) and runs aapt over them and src/main/res.
set -e
T=target
mkdir -p $T/classes $T/generated-sources/r $T/generated-sources/apklib $T/aar-res
RES=""; PKGS=""
for lib in $T/aar/*.aar $T/aar/*.apklib; do
  [ -f "$lib" ] || continue
  n=$(basename "$lib"); d=$T/aar-res/$n
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$lib" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes
  [ -d "$d/src" ] && cp -r "$d/src/." $T/generated-sources/apklib/
  if [ -n "$(ls "$d/res" 2>/dev/null)" ]; then
    RES="$RES -S $d/res"; PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $([ -d src/main/assets ] && echo -A src/main/assets) $RES \
  ${PKGS:+--extra-packages ${PKGS#:}} -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
mkdir -p $T/skins && for s in stubs/skin/*/; do aapt package -f -M stubs/skin/AndroidManifest.xml -S $s -I /usr/share/android-framework-res/framework-res.apk -F $T/skins/$(basename $s).apk; done
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$(pwd)/$T/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.lorvifen.chaochao
P
