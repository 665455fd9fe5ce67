#!/bin/bash
# Unpacks the AAR libraries (Maven's, plus React Native's from its npm package), puts their classes into
# the build directory (first argument, default target)'s classes and makes R and the resource package with Debian's aapt.
set -e
t=${1:-target}
mkdir -p $t/classes $t/generated-sources/r $t/aar
rn=0.59.10
if [ ! -f $t/aar/react-native-$rn.aar ]; then
  (cd $t && npm pack --silent react-native@$rn >/dev/null &&
   tar xzf react-native-$rn.tgz package/android/com/facebook/react/react-native/$rn/react-native-$rn.aar &&
   mv package/android/com/facebook/react/react-native/$rn/react-native-$rn.aar aar/ && rm -rf package react-native-$rn.tgz)
fi
res=() pkgs=(com.galnotra.sdk com.teldevo.support)
for a in $t/aar/*.aar; do
  d=${a%.aar}
  [ -d "$d" ] || unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  [ -d "$d/res" ] && res+=(-S "$d/res") && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages $extra -F $t/resources.ap_
