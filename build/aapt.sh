#!/bin/bash
# 1) unzip every AAR: classes.jar -> target/classes (test-only AARs -> target/test-classes), keep res/R.txt/manifest
# 2) aapt: R.java for the app package + every AAR package that has resources (--extra-packages), and resources.ap_
# Usage: aapt.sh <basedir> <build dir>
# The committed com/dorritec/lander/R.java is compiled, so aapt's own copy of it is dropped (public.xml pins the same ids).
set -euo pipefail
# Debian's aapt and framework-res (API 29) are the only system packages the build needs; install them when missing.
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
base=$1; target=$2
gen=$target/generated-sources/r
rm -rf "$gen" "$target/aars"; mkdir -p "$gen" "$target/classes" "$target/test-classes"
res=(-S "$base/src/main/res")
pkgs=()
for aar in "$target"/aar-files/all/*.aar; do
  name=$(basename "$aar" .aar); d=$target/aars/$name
  mkdir -p "$d"
  unzip -q -o "$aar" -d "$d" -x 'jni/*' 'assets/*' 'proguard.txt' 'lint.jar' 'public.txt' 'META-INF/*' 2>/dev/null || true
  dest=$target/test-classes; [ -e "$target/aar-files/main/$name.aar" ] && dest=$target/classes
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$dest" -x 'META-INF/MANIFEST.MF' 2>/dev/null
  if [ -d "$d/res" ]; then
    # aapt v1 does not know the aapt2 shorthand <id name="x"/>; Debian's framework-res (API 29) lacks android:lStar (API 31)
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item name="\1" type="id"/>|g' -e '/<attr name="android:lStar"/d' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
echo "aapt --extra-packages $extra"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"
rm -f "$gen/com/dorritec/lander/R.java"
