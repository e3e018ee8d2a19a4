#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar/main and target/aar/test: their classes go to
# target/classes or target/test-classes, and aapt merges their resources with the app's manifest
# and assets into target/app.ap_ (read by Robolectric) and the R classes in generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")/../.."
res=() packages=()
for scope in main test; do
  classes=target/classes
  [ "$scope" = test ] && classes=target/test-classes
  mkdir -p "$classes"
  for aar in target/aar/"$scope"/*.aar; do
    dir=target/aar/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
    done
    if [ -d "$dir/res" ]; then
      # Debian's aapt reads neither the <id name="x"/> shorthand nor API 31's android:lStar.
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
      res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
  done
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/app.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
