#!/usr/bin/env bash
# Build step run by pom.xml: unpacks the AARs that Maven copied to target/aar (their classes into
# target/classes, their res/ for aapt), then has aapt make R and target/resources.ap_
# (its messages in target/aapt.log).
set -e
cd "$(dirname "$0")/.."
t=target; a=$t/aar
mkdir -p $t/classes $t/generated-sources/r
res=(); pkgs=()
for f in $a/*.aar; do
  d=$a/$(basename "$f" .aar)
  [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$f" -d "$d"; }
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && { unzip -qo "$j" -d $t/classes -x 'META-INF/MANIFEST.MF' 2>/dev/null || true; }
  done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" > $t/aapt.log 2>&1 || { cat $t/aapt.log >&2; exit 1; }
