#!/bin/bash
# Unpacks each AAR copied to target/aar-files: its classes.jar and libs/*.jar into target/classes,
# the rest (res/, AndroidManifest.xml) into target/aar/<artifact> for aapt.
set -e
cd "$(dirname "$0")/target"
mkdir -p classes aar
for f in aar-files/*/*.aar; do
  d=aar/$(basename "$f" .aar)
  rm -rf "$d"; mkdir -p "$d"
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d classes -x "META-INF/*" >/dev/null
  done
done
exit 0
