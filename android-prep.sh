#!/usr/bin/env bash
# Run by Maven at generate-sources: Capacitor's Android sources from the npm registry, the AARs'
# classes on the class path, then R classes, a resource apk and the merged assets made by aapt.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/test-classes $T/res $T/assets $T/generated-sources/r

if [ ! -d $T/capacitor ]; then
  (cd $T && npm pack --silent @capacitor/android@6.2.1 >/dev/null && tar xzf capacitor-android-6.2.1.tgz && mv package/capacitor capacitor && rm -rf package)
fi

# Each AAR: classes.jar and libs/*.jar into the class path; res into the aapt run.
RES=() PKGS=com.getcapacitor.android
for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  for aar in $T/aar/$kind/*.aar; do
    d=$T/res/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d $out
    done
    if [ $kind = main ] && [ -d "$d/res" ]; then
      # aapt 29 reads no <id name="x"/> and no API 31 attribute android:lStar
      find "$d/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\/>/d' {} +
      RES+=(-S "$d/res")
      PKGS=$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    fi
  done
done

cp -r $T/capacitor/src/main/assets/. src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res -S $T/capacitor/src/main/res "${RES[@]}" --extra-packages "$PKGS" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_
# androidx.core reads the dropped attribute's index: give it lStar's
find $T/generated-sources/r -name R.java -exec sed -i \
  's/public static int ColorStateListItem_lStar = \([0-9]*\);/& public static int ColorStateListItem_android_lStar = \1;/' {} +

# Throwaway certificate for the tests' local HTTPS update server (the test JVM trusts it)
[ -f $T/test.jks ] || keytool -genkeypair -keystore $T/test.jks -storepass changeit -keypass changeit -alias test \
  -keyalg RSA -validity 30 -dname CN=scanlog.example -ext SAN=dns:scanlog.example,dns:raw.githubusercontent.com >/dev/null 2>&1
