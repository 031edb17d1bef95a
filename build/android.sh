#!/usr/bin/env bash
# Run by Maven in generate-sources: puts each AAR's classes on the class path, makes R with aapt
# and writes the key store of the site's stand-in (see README).
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() packages=()
for aar in "$t"/aar/test/*.aar; do
  name=$(basename "$aar" .aar) x=$t/aar/x/$name out=$t/classes
  [ -f "$t/aar/main/$name.aar" ] || out=$t/test-classes
  rm -rf "$x" && mkdir -p "$x" && unzip -qo "$aar" -d "$x"
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out"; done
  [ "$out" = "$t/classes" ] || continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  # aapt 1 reads neither the short id form nor support-compat 27's attrs beside androidx.core's
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ] && [[ $name != support-compat-* ]]; then
    find "$x/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=\("[^"]*"\)[^>]*\/>/<item type="id" name=\1\/>/g' {} +
    res+=(-S "$x/res")
  fi
done
extra=$(printf "%s\n" ch.dordario.apgconnect "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=ch.garnefen.watson
EOF
[ -f "$t/localhost.p12" ] || keytool -genkeypair -alias localhost -keyalg RSA -dname CN=localhost \
  -ext san=dns:localhost,ip:127.0.0.1 -validity 3650 -storetype PKCS12 -keystore "$t/localhost.p12" \
  -storepass localhost -keypass localhost
