#!/usr/bin/env bash
# Links the app's resources with every AAR's (copied by Maven into target/aar-files), generates R for the
# app and each library package, puts the AARs' classes into target/classes (Maven puts no AAR on a
# class path, and the output folder is on every one), and writes the configuration through which
# Robolectric finds the linked resources.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk

for file in $t/aar-files/*.aar; do
  dir=$t/aars/$(basename "$file" .aar)
  [ -d "$dir" ] || { mkdir -p "$dir" && unzip -qo "$file" -d "$dir"; }
done
if [ ! -f $t/classes/.aar-classes ]; then
  mkdir -p $t/classes
  for jar in $t/aars/*/classes.jar $t/aars/*/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -d $t/classes -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]  # 11: no META-INF to leave out
  done
  touch $t/classes/.aar-classes
fi

res=() packages=()
for aar in $t/aars/*/; do
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  if [ -s "$aar/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -rf $t/generated-sources/r && mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -A src/main/assets -I $framework \
  -J $t/generated-sources/r -F $t/resources.ap_

mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.ixnebex.myspeed
PROPS
