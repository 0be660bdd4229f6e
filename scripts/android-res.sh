#!/usr/bin/env bash
# Explodes the AARs onto the class paths, links the resources with aapt2 and writes Robolectric's test config.
set -euo pipefail
T=$PWD/target; X=$T/aar/x; GEN=$T/generated-sources/r; FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$X" "$T/classes" "$T/test-classes/com/android/tools" "$T/res"
for a in "$T"/aar/test/*.aar; do
  n=$(basename "$a" .aar); d=$X/$n; [ -e "$d/.done" ] && continue
  out=$T/test-classes; [ -e "$T/aar/main/$n.aar" ] && out=$T/classes
  rm -rf "$d"; unzip -q -o "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -q -o "$j" -d "$out"; fi; done
  if [ -d "$d/res" ]; then aapt2 compile --dir "$d/res" -o "$d/res.zip"; fi
  touch "$d/.done"
done
R=(); PKGS=()
for d in "$X"/*/; do
  if [ -f "$d/res.zip" ]; then R+=(-R "$d/res.zip"); fi
  if [ -s "$d/R.txt" ]; then PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"); fi
done
S=$T/res/stub; mkdir -p "$S/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$S/AndroidManifest.xml"
cat > "$S/values/attrs.xml" <<'X'
<resources>
  <attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/>
  <attr name="dataExtractionRules" format="reference"/><public type="attr" name="dataExtractionRules" id="0x0101063e"/>
</resources>
X
aapt2 compile --dir "$S" -o "$T/res/stub.zip"
aapt2 link -x -o "$T/res/stub.apk" --manifest "$S/AndroidManifest.xml" "$T/res/stub.zip"
awk '/static final class/ {t=$5} /public static int/ {n=$4; if (t=="style") gsub("_",".",n); sub(";","",$6); printf "com.telvovel.eztune:%s/%s = 0x%08x\n", t, n, $6}' \
  src/main/java/com/telvovel/eztune/R.java > "$T/res/stable-ids.txt"
aapt2 compile --dir src/main/res -o "$T/res/app.zip"
rm -rf "$GEN"; mkdir -p "$GEN"
aapt2 link -o "$T/resources.ap_" -I "$FW" -I "$T/res/stub.apk" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  "${R[@]}" -R "$T/res/app.zip" --java "$GEN" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" --stable-ids "$T/res/stable-ids.txt"
rm -f "$GEN/com/telvovel/eztune/R.java"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.telvovel.eztune\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
