#!/usr/bin/env bash
# Maven's initialize step for this Android app (there is no Gradle or Android SDK here): unpacks
# the AndroidX AARs that pom.xml fetched into target/androidx onto the class path (target/classes),
# then links every resource folder with Debian's aapt2 into R sources and the resource apk that
# Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")"
t=target
framework=/usr/share/android-framework-res/framework-res.apk

if [ ! -f $t/unpacked.stamp ]; then
  rm -rf $t/unpacked $t/res
  mkdir -p $t/classes $t/res
  for f in $t/androidx/*; do
    name=$(basename "${f%.*}")
    if [ "${f##*.}" = jar ]; then
      unzip -qo "$f" -d $t/classes
      continue
    fi
    d=$t/unpacked/$name
    mkdir -p "$d"
    unzip -qo "$f" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
    done
    # API 29's framework has no android:lStar; a local attr keeps the styleable index name.
    [ -f "$d/res/values/values.xml" ] &&
      sed -i 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' "$d/res/values/values.xml"
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      aapt2 compile --dir "$d/res" -o $t/res/"$name".zip
    fi
  done
  # Multi-release and module entries of the jars don't belong in a plain class folder.
  rm -rf $t/classes/module-info.class $t/classes/META-INF/versions
  touch $t/unpacked.stamp
fi

packages=()
for d in $t/unpacked/*; do
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt2 compile --dir src/main/res -o $t/app-res.zip
overlays=()
for zip in $t/res/*.zip $t/app-res.zip; do overlays+=(-R "$zip"); done
rm -rf $t/generated-sources/r
mkdir -p $t/generated-sources/r
aapt2 link -o $t/resources.apk -I $framework --manifest src/main/AndroidManifest.xml \
  --java $t/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  --auto-add-overlay "${overlays[@]}"
