#!/usr/bin/env bash
# Android build steps Maven can't do: puts the AARs' classes on the class path, links the resources
# with Debian's aapt2 (R classes + the resource APK) and writes Robolectric's test_config.properties.
# Called by pom.xml (exec-maven-plugin) after the AARs are copied to target/aar-main and target/aar-all.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/res-flat $T/gen-r $T/r-classes; mkdir -p $T/aar-x $T/res-flat $T/gen-r $T/r-classes $T/classes $T/test-classes
pkgs=()
for aar in $T/aar-all/*.aar; do
  n=$(basename "$aar" .aar); d=$T/aar-x/$n
  unzip -q -o "$aar" -d "$d"
  if [ -f "$T/aar-main/$n.aar" ]; then out=$T/classes; else out=$T/test-classes; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$out"; done
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # framework-res is API 29: androidx.core's android:lStar becomes a local attr
    grep -rl "android:lStar" "$d/res" | xargs -r sed -i "s/android:lStar/lStar/g" || true
    aapt2 compile --dir "$d/res" -o "$T/res-flat/$n.zip"
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
mkdir -p $T/res-extra/values
echo '<resources><attr name="lStar" format="float"/></resources>' > $T/res-extra/values/lstar.xml
aapt2 compile --dir $T/res-extra -o $T/res-flat/zz-extra.zip
aapt2 compile --dir src/main/res -o $T/app-res.zip
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt2 link -o $T/app.apk -I $FW --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  --extra-packages "$extra" --java $T/gen-r $(for z in $T/res-flat/*.zip; do echo -R "$z"; done) -R $T/app-res.zip
javac -nowarn -d $T/classes $(find $T/gen-r -name R.java)
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.apk
android_custom_package=com.elromex.machtlove
P
