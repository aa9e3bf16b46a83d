#!/usr/bin/env bash
# The Android steps Maven has no plugin for, run by pom.xml after the AARs are copied:
# AAR and jar classes into target/classes (test AARs into target/test-classes), all resources
# compiled by Debian's aapt into target/resources.ap_ with the R classes in target/gen, and
# Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar" "$T/gen" "$T/assets"
mkdir -p "$T/aar" "$T/gen" "$T/classes" "$T/test-classes/com/android/tools"
res=(-S src/main/res -S $CAP/res) pkgs=com.getcapacitor.android
for f in "$T"/libs/* "$T"/test-libs/*; do
  out=$T/classes; [[ $f == "$T/test-libs/"* ]] && out=$T/test-classes
  if [[ $f == *.jar ]]; then unzip -qo "$f" -d "$out"; continue; fi
  a=$T/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$a"
  unzip -qo "$a/classes.jar" -d "$out"
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$a/AndroidManifest.xml")
  [ -d "$a/res" ] || continue
  # aapt1 knows API 29: drop API 30+ folders, spell ids its way, keep android:lStar as a local attr.
  rm -rf "$a"/res/*-v3[0-9]
  find "$a/res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
  res+=(-S "$a/res")
done
rm -rf "$T"/classes/{META-INF,module-info.class} "$T/test-classes/META-INF"
cp -r $CAP/assets "$T/assets" && cp -r src/main/assets/. "$T/assets"
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$T/assets" \
  -J "$T/gen" -F "$T/resources.ap_"
rm "$T/gen/cn/ixlenex/app/R.java"  # the committed R.java, whose ids public.xml pins, stays
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=cn.ixlenex.app
PROPS
