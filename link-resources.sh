#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AndroidX AARs copied to target/aars,
# puts their classes in target/classes, fixes their res for aapt1, and links them with the app's
# res into target/dortelin.ap_ using Debian's aapt. The libraries' R classes go to
# target/generated-sources/aapt; the app keeps its hand-written R.java.
set -e
t=target; gen=$t/generated-sources/aapt
rm -rf "$gen"; mkdir -p "$gen" "$t/classes"
S=(); pkgs=''
for a in "$t"/aars/*.aar; do
  d=${a%.aar}
  if [ ! -d "$d" ]; then
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$t/classes" -x 'META-INF/*'; done
    if [ -d "$d/res" ]; then
      # aapt1 reads neither <id name="x"/> nor android:lStar (API 31, absent from framework-res 29).
      find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
    fi
  fi
  if [ -d "$d/res" ]; then
    S+=(-S "$d/res")
    pkgs="$pkgs:$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -J "$gen" -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${S[@]}" \
  --extra-packages "${pkgs#:}" -F "$t/dortelin.ap_"
rm -f "$gen/com/dortelin/app/R.java"
