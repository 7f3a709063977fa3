#!/usr/bin/env bash
# Build step run by pom.xml (maven-antrun-plugin): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the class path, and runs Debian's aapt to make R.java for the app and for every
# library with resources, and the resource package that Robolectric loads.
# Arguments: the build directory and framework-res.apk.
set -euo pipefail
cd "$(dirname "$0")"
target=$1 framework=$2
aar=$target/aar gen=$target/generated-sources/r assets=$target/assets
for scope in main test; do
  classes=$target/classes
  [ $scope = test ] && classes=$target/test-classes
  mkdir -p "$classes" "$aar/x/$scope"
  for f in "$aar/$scope"/*.aar; do
    [ -e "$f" ] || continue
    d=$aar/x/$scope/$(basename "$f" .aar)
    [ -d "$d" ] && continue
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] && unzip -qo "$j" -d "$classes"
    done
    rm -f "$classes"/META-INF/MANIFEST.MF "$classes"/META-INF/*.SF "$classes"/META-INF/*.RSA "$classes"/META-INF/*.DSA
    # aapt v1 doesn't know aapt2's <id name="x"/>
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
  done
done
res=(-S src/main/res) packages=()
rm -rf "$assets" && mkdir -p "$assets" "$gen"
[ -d src/main/assets ] && cp -r src/main/assets/. "$assets"
for d in "$aar"/x/main/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$assets"
  if [ -s "$d/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" \
  -A "$assets" -J "$gen" -F "$target/resources.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")"
