#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved onto the class paths and packages the app's resources with aapt:
# R goes to target/generated-sources/r, the resources and assets to target/resources.ap_, and Robolectric's
# test_config.properties points at them.
# Arguments: framework-res.apk, the main AARs, the test AARs (each a space-separated list).
set -euo pipefail
framework=$1; main_aars=$2; test_aars=$3
T=target; mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
unpack() { # aar, classes dir
  local d=$T/aar/$(basename "$1" .aar)
  rm -rf "$d"; unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && { unzip -qo "$j" -d "$2" -x 'META-INF/*' >&2 || [ $? -eq 11 ]; }
  done
  echo "$d"
}
packages=(); res=()
for aar in $main_aars; do
  d=$(unpack "$aar" $T/classes)
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # aapt 1 takes neither <id name="x"/>, format= on android: attrs in styleables, nor forward @id/ references.
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*"[[:space:]]+(name="android:[^"]*")#<attr \1#g' {} +
    find "$d/res" -name '*.xml' -path '*/layout*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d/res")
  fi
done
for aar in $test_aars; do unpack "$aar" $T/test-classes > /dev/null; done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -I "$framework" -M src/main/AndroidManifest.xml -A src/main/assets \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$extra" -S src/main/res "${res[@]}"
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.mivalia.jinghao.w3
PROPS
