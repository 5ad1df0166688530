#!/usr/bin/env bash
# Unpacks the support library AARs, puts their classes on the class path and links the app's
# resources with Debian's aapt into R.java and target/resources.ap_ (read by Robolectric).
set -euo pipefail
t=target; aars=$t/aar; mkdir -p $aars $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=(-S src/main/res); pkgs=com.zalteto.epos.services
for f in $t/aar-files/*.aar; do
  d=$aars/$(basename "$f" .aar); mkdir -p "$d"
  (cd "$d" && jar xf "$PWD/../../../$f")
  [ -f "$d/classes.jar" ] && (cd $t/classes && jar xf "../../$d/classes.jar")
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$pkgs" -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=nl.miribex.mpos
P
