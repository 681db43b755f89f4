#!/bin/sh
# generate-sources step, after maven-dependency-plugin copied every AAR to target/aar/*.aar:
# unzip each AAR, put its classes.jar (+ libs/*.jar) into target/classes, then let aapt (aapt1)
# compile src/main/res + the AARs' res/ (and assets/) into target/resources.ap_ and write R.java (same ids)
# for the app and for every AAR whose code uses its own R.
set -eu
T=target
mkdir -p $T/classes $T/generated-sources/r
res="" pkgs="" assets=""
[ -d src/main/assets ] && assets="-A src/main/assets"
for f in $T/aar/*.aar; do
  d=${f%.aar}
  rm -rf "$d" && unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && { unzip -qo "$j" -d $T/classes || [ $? = 1 ]; }  # 1 = warning, e.g. empty jar
  done
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  if unzip -p "$d/classes.jar" 2>/dev/null | grep -qa "$(echo "$p" | tr . /)/R\\$"; then pkgs="$pkgs:$p"; fi
  [ -d "$d/assets" ] && assets="$assets -A $d/assets"
  [ -d "$d/res" ] || continue
  rm -rf "$d"/res/*-v3[0-9]  # API 30+ resources (e.g. @android:color/system_*) need a newer framework
  # aapt2-only syntax that aapt1 rejects: <id name=".."/>, format= on android: attrs in styleables,
  # <dimen>30%</dimen>, and @id/x used before @+id/x
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's#<id name=\("[^"]*"\) */>#<item type="id" name=\1/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
    -e 's#<dimen name=\("[^"]*"\)>\([0-9.]*%\)</dimen>#<item name=\1 type="dimen">\2</item>#g' {} +
  find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  res="$res -S $d/res"
done
rm -f $T/classes/module-info.class
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res $assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "${pkgs#:}"
