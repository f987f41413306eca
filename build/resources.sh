#!/usr/bin/env bash
# Unzips the AARs that Maven copied to target/aar (classes onto the class path, res for aapt),
# links the app's and the libraries' resources with Debian's aapt into R and target/resources.ap_,
# and writes the small R classes of the library packages and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes $T/aar-res $T/generated-sources/r
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  out=$T/aar-res/$name
  [ -f "$out/.done" ] && [ "$out/.done" -nt "$aar" ] && continue
  rm -rf "$out"; mkdir -p "$out"
  unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$out" 2>/dev/null || true
  dest=$T/classes
  case "$name" in monitor-*) dest=$T/test-classes ;; esac
  for jar in "$out"/classes.jar "$out"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
  done
  if [ -d "$out/res" ]; then
    # aapt v1 does not read three aapt2-only forms
    find "$out/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" ?/>#<item type="id" name="\1"/>#g' {} +
    find "$out/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#$1#g; s#<attr\s+format="[^"]*"\s+(name="android:[^"]*")#<attr $1#g' {} +
    find "$out/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#="@id/#="@+id/#g' {} +
  fi
  touch "$out/.done"
done

args=(-S src/main/res)
for d in $(ls -d $T/aar-res/*/res 2>/dev/null | sort -r); do args+=(-S "$d"); done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk "${assets[@]}" \
  --extra-packages com.zendelix.skyline:com.zendelix.resources:com.zendelix.showcase:com.huawei.wearengine \
  -J $T/generated-sources/r -F $T/resources.ap_ 2>&1 | grep -v 'nothing matches overlay file' || true
[ -f $T/generated-sources/r/com/zendelix/erzgebirge/R.java ] || { echo "aapt failed" >&2; exit 1; }

appR=$T/generated-sources/r/com/zendelix/erzgebirge/R.java
sed -i 's/public static final class/public static class/' "$appR"
kinds=$(grep -oE 'public static class [a-z_]+' "$appR" | awk '{print $4}')
for m in $T/aar-res/*/AndroidManifest.xml; do
  pkg=$(grep -oE 'package="[^"]+"' "$m" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] || continue
  dir=$T/generated-sources/r/${pkg//.//}
  [ -f "$dir/R.java" ] && continue
  mkdir -p "$dir"
  { echo "package $pkg;"; echo "public final class R {"
    for k in $kinds; do echo "  public static final class $k extends com.zendelix.erzgebirge.R.$k {}"; done
    echo "}"; } > "$dir/R.java"
done

mkdir -p $T/test-classes/com/android/tools
abs=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$abs/src/main/AndroidManifest.xml
android_merged_resources=$abs/src/main/res
android_merged_assets=$abs/src/main/assets
android_resource_apk=$abs/$T/resources.ap_
android_custom_package=com.zendelix.erzgebirge
PROPS
