#!/usr/bin/env bash
# Links the app's resources with the AndroidX libraries' ones through Debian's aapt, unpacks
# the libraries' classes, writes their R classes and Robolectric's test_config.properties.
# Run by Maven (generate-sources) from the project root; $1 is framework-res.apk, $2 the build folder.
set -euo pipefail
framework=$1
root=$(pwd)
t=$2
rm -rf "$t/libs" "$t/generated-sources/r" "$t/r-gen"
mkdir -p "$t/libs" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/r-gen" "$t/libs-ids/values"
res_args=()
packages=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/libs/$name
  unzip -qo "$aar" -d "$dir"
  # androidx.test's AARs (Robolectric's) serve only the tests
  if [[ $name == monitor-* || $name == espresso-* ]]; then dest=$t/test-classes; else dest=$t/classes; fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest"
  [[ $dest == "$t/test-classes" ]] && continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 takes neither <id name=".."/> nor a format on a redefined android: attribute
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]+")\s+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]+")#<attr \1#g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# material's layouts refer to ids they do not declare
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  grep -rhoE '@id/[A-Za-z0-9_]+' "$t"/libs/*/res | sort -u | sed -E 's#@id/(.*)#  <item type="id" name="\1"/>#'
  echo '</resources>'
} > "$t/libs-ids/values/ids.xml"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -S "$t/libs-ids" \
  "${assets[@]}" -I "$framework" -F "$t/resources.ap_" -J "$t/r-gen"
gen=$t/r-gen/R.java
for p in "${packages[@]}"; do
  out=$t/generated-sources/r/${p//.//}
  mkdir -p "$out"
  sed "s/^package com\.privifen\.eldercaremanager;/package $p;/" "$gen" > "$out/R.java"
done
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.privifen.eldercaremanager
PROPS
