#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here (no Android SDK, no Gradle):
#   aars   - unzip the AARs that maven-dependency-plugin copied, put their classes on the class paths
#   aapt   - make R for the app and each library package, and the resources apk, with Debian's aapt
#   config - tell Robolectric where the manifest, resources and assets are
set -euo pipefail
T=target
case "$1" in
aars)
  for scope in main test; do
    out=$T/classes; [ $scope = test ] && out=$T/test-classes
    mkdir -p "$out"
    find "$T/aars-$scope" -name '*.aar' 2>/dev/null | sort | while read -r aar; do
      name=$(basename "$aar" .aar)
      [ $scope = test ] && [ -d "$T/aar/$name" ] && continue
      dir=$T/aar/$name; rm -rf "$dir"; mkdir -p "$dir"
      unzip -qo "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && { unzip -qo "$jar" -d "$out" -x "META-INF/*" || [ $? = 11 ]; }
      done
      echo "$aar" > "$dir/.source"
    done
  done ;;
aapt)
  res=(); pkgs=()
  for dir in $T/aar/*/; do
    [ -f "$dir/AndroidManifest.xml" ] || continue
    if [ -s "$dir/R.txt" ]; then
      pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
    grep -q '/androidx/' "$dir/.source" && continue
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
  done
  mkdir -p $T/generated-sources/r
  aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/generated-sources/r -F $T/resources.ap_ ;;
config)
  mkdir -p $T/test-classes/com/android/tools
  cat > $T/test-classes/com/android/tools/test_config.properties <<EOC
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.ralrinix.fps
EOC
  ;;
esac
