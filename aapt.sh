#!/usr/bin/env bash
# Called by Maven (generate-sources): puts the classes of the AARs that Maven copied to target/aar on the
# class path, links the app's, Capacitor's and the AARs' resources with Debian's aapt into the resource apk
# that Robolectric loads, and writes R for Capacitor and each library (never br.com.melbeza.app.R).
set -eu
t=target cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar-x $t/generated-sources/r $t/assets
mkdir -p $t/classes/com/android/tools $t/generated-sources/r $t/assets $t/lstar/res/values
res=() pkgs=
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar)
  mkdir -p "$d" && unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $t/classes
  done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # aapt 10 reads <item type="id" name="x"/> but not the same thing written <id name="x"/>.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    res+=(-S "$d/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  fi
done

# framework-res.apk (API 29) lacks android:attr/lStar (API 31), which androidx.core names.
echo '<manifest package="android"/>' >$t/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  >$t/lstar/res/values/lstar.xml
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -F $t/lstar.apk

cp -r $cap/assets/. src/main/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I $t/lstar.apk -A $t/assets -F $t/resources.ap_ \
  -J $t/generated-sources/r --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}" \
  2> >(grep -v '^ResourceType W' >&2)

cat >$t/classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=br.com.melbeza.app
END
