#!/usr/bin/env bash
# Run by the Maven build (antrun, generate-sources): unpacks the AARs that maven-dependency-plugin
# copied to target/aars, puts their classes on the class paths and compiles the app's and their
# resources with Debian's aapt into R (target/generated-sources/r) and target/resources.ap_,
# then writes the config that tells Robolectric where these are.
set -e
FRAMEWORK_RES=$1
T=target; rm -rf $T/aar $T/generated-sources/r; mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res=(); pkgs=()
for f in $T/aars/*.aar; do
  d=$T/aar/$(basename $f .aar); unzip -q -o $f -d $d
  out=$T/classes; case $f in */monitor-*|*/espresso-*) out=$T/test-classes;; esac
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -q -o $j -d $out -x 'META-INF/*'; done
  [ -d $d/res ] && res+=(-S $d/res)
  [ -s $d/R.txt ] && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
done
# what aapt 10 can't read in these AARs
find $T/aar -path '*/res/values*' -name '*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g; s/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
find $T/aar/material-*/res -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I $FRAMEWORK_RES -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages $(IFS=:; echo "${pkgs[*]}")
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.rallenix.edu\n' \
  $PWD/src/main/AndroidManifest.xml $PWD/$T/resources.ap_ $PWD/src/main/assets > $T/test-classes/com/android/tools/test_config.properties
