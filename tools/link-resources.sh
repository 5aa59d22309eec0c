#!/usr/bin/env bash
# Build step run by Maven (see pom.xml) after the AARs are copied to target/aar:
# unpacks each AAR, puts its classes on the class path (target/classes, or target/test-classes for
# the test-only AARs), links the app's resources with theirs through Debian's aapt, writes R.java
# for the app and for each AAR package that has resources, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
test_only="monitor espresso-idling-resource"
resources=() packages=()

for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar-unpacked/$name
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  classes=$target/classes
  for t in $test_only; do [[ $name == "$t"-[0-9]* ]] && classes=$target/test-classes; done
  mkdir -p "$classes"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
  done
  if [ -n "$(find "$dir/res" -type f 2>/dev/null | head -n 1)" ]; then
    # aapt v1 does not know <id name="..."/>.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g' {} +
    resources+=(-S "$dir/res")
    packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

rm -rf "$target/r" "$target/generated-sources/r" && mkdir -p "$target/r"
aapt package -f --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" -I "$framework" \
  -J "$target/r" -F "$target/resources.ap_"
# Debian's aapt writes R.java flat, one package only; each AAR package gets the same R.
for package in com.jallera.thermatikneo "${packages[@]}"; do
  mkdir -p "$target/generated-sources/r/${package//.//}"
  sed "s/^package .*;/package $package;/" "$target/r/R.java" > "$target/generated-sources/r/${package//.//}/R.java"
done

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.jallera.thermatikneo
PROPS
