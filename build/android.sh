#!/usr/bin/env bash
# Android's build steps for Maven: unpacks the AARs that pom.xml copied (their classes onto the class path),
# makes R and the resource apk with Debian's aapt, and tells Robolectric where the app is.
set -e
cd "$(dirname "$0")/.."
top=$PWD t=$PWD/target
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() packages=()
for scope in main test; do
  dest=$t/classes; [ $scope = test ] && dest=$t/test-classes
  for aar in "$t/aars/$scope"/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest"
    if [ $scope = main ]; then
      [ -d "$dir/res" ] && res+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A stubs/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/videoconvertor.ap_" -m -J "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/videoconvertor.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/stubs/assets
android_custom_package=com.nortalia.videoconvertor
PROPS
