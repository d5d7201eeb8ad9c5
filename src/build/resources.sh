#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar and target/aar-test: their classes go to the
# class path, their res/ folders and manifest packages to aapt, which makes R and the resource apk.
set -euo pipefail
cd "$(dirname "$0")/../.."
t=target
rm -rf "$t/aar-unpacked" && mkdir -p "$t/aar-unpacked" "$t/classes" "$t/test-aar-classes" "$t/generated-sources/r" "$t/res-apk"
res=(); pkgs=()
for aar in "$t"/aar/*.aar; do
  d="$t/aar-unpacked/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$t/classes" -x 'META-INF/*'; fi
  done
  if [ -d "$d/res" ]; then
    { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's|<id name="\([^"]*\)"[^/]*/>|<item type="id" name="\1"/>|g'
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in "$t"/aar-test/*.aar; do
  if [ -f "$t/aar/$(basename "$aar")" ]; then continue; fi
  d="$t/aar-unpacked/test-$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$t/test-aar-classes" -x 'META-INF/*'; fi
done
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -F "$t/res-apk/resources.apk" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
