#!/usr/bin/env bash
# Unpacks the support library AARs onto the class paths and makes R and the resource table with Debian's aapt.
set -euo pipefail
target=$1
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/assets"
unpack() { # $1: main or test, $2: classes folder
  local aar name
  for aar in "$target/aar/$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    rm -rf "$target/aar/$1/$name"
    unzip -q -o "$aar" -d "$target/aar/$1/$name"
    for jar in "$target/aar/$1/$name/classes.jar" "$target/aar/$1/$name"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -q -o "$jar" -x "META-INF/*" -d "$2" || [ $? -eq 11 ]; fi
    done
  done
}
unpack main "$target/classes"
unpack test "$target/test-classes"
res=(-S src/main/res)
packages=com.cn21.lib
for dir in "$target/aar/main"/*/; do
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -n "$pkg" ]; then packages="$packages:$pkg"; fi
done
assets=src/main/assets
[ -d "$assets" ] || assets="$target/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$assets" -I "$fw" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$packages"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.cn21.flowcon
PROPS
if [ -d stubs/native ]; then
  mkdir -p "$target/native"
  jh=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  for c in stubs/native/*.c; do
    if [ -e "$c" ]; then gcc -shared -fPIC -I"$jh/include" -I"$jh/include/linux" -o "$target/native/lib$(basename "$c" .c).so" "$c"; fi
  done
fi
exit 0
