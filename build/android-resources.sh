#!/usr/bin/env bash
# Does for Maven what the Android Gradle plugin would: unpacks the AARs that
# the dependency plugin copied to target/aar (their classes into
# target/classes), compiles their resources, Capacitor's and the app's with
# aapt2, links them against Debian's framework-res.apk with the ids that R.java
# names, and writes the R classes of Capacitor and the libraries.
# Argument: Capacitor's src/main folder.
set -euo pipefail
cap=$1 t=target
rm -rf $t/aar/*/ $t/flat && mkdir -p $t/flat $t/classes $t/generated-sources/r
pkgs=com.getcapacitor.android overlays=()
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
  done
  if [ -d "$d/res" ]; then
    aapt2 compile --dir "$d/res" -o "$d.flat.zip"
    overlays+=(-R "$d.flat.zip")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  fi
done
aapt2 compile --dir "$cap/res" -o $t/flat/capacitor.zip
aapt2 compile --dir src/main/res -o $t/flat/app.zip
aapt2 link -o $t/resources.ap_ -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --auto-add-overlay --stable-ids build/resource-ids.txt \
  "${overlays[@]}" -R $t/flat/capacitor.zip -R $t/flat/app.zip -A "$cap/assets" -A src/main/assets \
  --java $t/generated-sources/r --custom-package com.getcapacitor.android --extra-packages "$pkgs"
