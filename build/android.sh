#!/usr/bin/env bash
# Run by Maven (generate-sources) in the project folder, after the AARs were copied to target/aar.
# Puts each AAR's classes on the class path (target/classes, or target/test-classes for test-only
# ones), makes every R class and the resource APK with Debian's aapt, and writes the
# test_config.properties through which Robolectric finds the app's manifest and resources.
set -euo pipefail
t=target
rm -rf $t/aar/x $t/r
mkdir -p $t/aar/x $t/r $t/classes $t/test-classes/com/android/tools
res=()
pkgs=()
for aar in $t/aar/all/*.aar; do
  n=$(basename "$aar" .aar)
  d=$t/aar/x/$n
  unzip -q -o "$aar" -d "$d"
  out=$t/test-classes
  [ -e "$t/aar/main/$n.aar" ] && out=$t/classes
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -e "$jar" ] && unzip -q -o "$jar" -d "$d/c"
  done
  # Same-named Kotlin module files would overwrite each other and hide top-level functions.
  for m in "$d"/c/META-INF/*.kotlin_module; do
    [ -e "$m" ] && mv "$m" "$d/c/META-INF/${n}_$(basename "$m")"
  done
  [ -d "$d/c" ] && cp -r "$d/c/." "$out/"
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # This aapt is older than the libraries: it knows no <id> element and no android:lStar.
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/r -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/r -name R.java)
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.fenravio.callshieldai
EOF
# The servers' stand-in (stubs/ServerStub.kt): a self-signed certificate for their host names, which
# is also the tests' trust store, and a hosts file that sends those names to this machine.
mkdir -p $t/stub
if [ ! -e $t/stub/stub.p12 ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
    -ext SAN=dns:www.api-host.example,dns:service.example \
    -keystore $t/stub/stub.p12 -storetype PKCS12 -storepass changeit -keypass changeit 2>/dev/null
fi
echo "127.0.0.1 localhost www.api-host.example service.example" > $t/stub/hosts
