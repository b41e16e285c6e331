#!/usr/bin/env bash
# Unpacks the AAR libraries that the dependency plugin copied to target/aar (classes into
# target/classes, or target/test-libs for the test ones), then builds R for the app and each
# library package, and the resource package that Robolectric loads, with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/../.."
rm -rf target/aar-x
res=()
packages=()
for aar in $(find target/aar -name '*.aar' | sort); do
  dir=target/aar-x/${aar#target/aar/}
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  case "$aar" in target/aar/test/*) out=target/test-libs ;; *) out=target/classes ;; esac
  mkdir -p "$out"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if [ -d "$dir/res" ] && [ "$out" = target/classes ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# aapt 10 reads neither the short <id name="..."/> form nor an attr that androidx.core and the
# support library both define with their values: androidx.core refers to the support library's.
find target/aar-x -path '*/res/values*/*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
perl -0pi -e 's#<attr (?:format="integer" )?name="(fontProviderFetchStrategy|fontProviderFetchTimeout|fontStyle)">.*?</attr>#<attr name="$1"/>#gs' \
  target/aar-x/main/androidx/core/core/*/*/res/values/values.xml

mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J target/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F target/resources.ap_
