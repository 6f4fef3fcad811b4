#!/usr/bin/env bash
# Links the app's resources and the AAR libraries' resources with Debian's aapt into R.java and a
# resource APK, unpacks the AARs' classes for javac, and writes the classpath file Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=${1:-target}
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=(-S src/main/res)
pkgs=()
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -qo "$jar" -d $t/classes -x 'META-INF/*' 2>/dev/null || { rc=$?; [ $rc -eq 1 ] || [ $rc -eq 11 ]; }
    done
    # androidx.core 1.9 names android:lStar (API 31), which the API 29 framework lacks.
    sed -i '/name="android:lStar"/d' "$d/res/values/values.xml" 2>/dev/null || true
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  --extra-packages "$extra" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_
# ...so the field that its classes read is pointed at the library's own lStar attribute.
grep -rl 'ColorStateListItem_lStar' $t/generated-sources/r | xargs sed -i -E \
  's/^(\s*)public static final int ColorStateListItem_lStar\s*=\s*(.*);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/'
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$(realpath $t/resources.ap_)
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.welberel.wellfit
PROPS
