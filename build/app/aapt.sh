#!/bin/bash
# Runs Debian's aapt: R for the app and for every AAR package, and the resource package
# (target/resources.ap_) that Robolectric loads through com/android/tools/test_config.properties.
set -e
app=$(cd "$(dirname "$0")" && pwd)
main=$(cd "$app/../../src/main" && pwd)
aars=$(cd "$app/../deps/target/aar" && pwd)
out=${AAPT_OUT:-$app/target}
mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools"
# dependents before their dependencies: the first -S wins for a resource defined twice
first="material preference appcompat-1 appcompat-resources fragment"
dirs=(); pkgs=()
for n in $first; do for d in "$aars"/$n*; do [ -d "$d" ] && dirs+=("$d"); done; done
for d in "$aars"/*; do
  case " ${dirs[*]} " in *" $d "*) continue;; esac
  case "$(basename "$d")" in core-1*) continue;; esac
  dirs+=("$d")
done
for d in "$aars"/core-1*; do dirs+=("$d"); done
res=()
for d in "${dirs[@]}"; do
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # this package's R stands in src/main/java already
  [ "$p" = androidx.lifecycle.viewmodel.savedstate ] && continue
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res"); pkgs+=("$p")
done
assets=(); [ -d "$main/assets" ] && assets=(-A "$main/assets")
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$main/res" "${res[@]}" "${assets[@]}" \
  --extra-packages "$extra" -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=at.brirono.android.r2mail2
PROPS
