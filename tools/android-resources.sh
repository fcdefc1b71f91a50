#!/bin/bash
# Unpacks AAR classes into target/classes and runs Debian's aapt (v1) over the app res plus all AAR res,
# producing R.java for the app and every AAR package whose classes use its own R, and target/resources.ap_.
set -euo pipefail
BASE=${1:-.}; T=${2:-$BASE/target}
AAR=$T/aar; FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
GEN=$T/generated-sources/r; CLS=$T/classes
mkdir -p "$CLS" "$GEN"
RES_ARGS=(); PKGS=()
for f in "$AAR"/*.aar; do
  d=$AAR/x/$(basename "$f" .aar)
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"; fi
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  ex="$d/.classes"
  if [ ! -d "$ex" ]; then
    mkdir -p "$ex"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$ex" || true
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$ex"; done
  fi
  cp -r "$ex"/. "$CLS"/ 2>/dev/null || true
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES_ARGS+=(-S "$d/res")
  fi
done
aapt dump resources "$FW" | sed -nE 's/.*spec resource (0x[0-9a-f]+) android:([a-z]+)\/([^:]+): flags=0x40000000/\1 \2 \3/p' > "$T/fw-public.txt"
python3 "$BASE/tools/fix-res.py" "$T/fw-public.txt" "$T/fix-res.json" $(printf '%s\n' "${RES_ARGS[@]}" | grep -v '^-S$')
RES_ARGS=("${RES_ARGS[@]/%\/res/\/res-aapt1}")
APP_RES=(); [ -d "$BASE/src/main/res" ] && APP_RES=(-S "$BASE/src/main/res")
# R classes that library bytecode references (e.g. androidx/core/R$styleable) -> generate those packages
EXTRA=$(grep -rhoaE '[a-z][a-z0-9_]*(/[a-z0-9_]+)+/R\$(anim|animator|array|attr|bool|color|dimen|drawable|font|fraction|id|integer|interpolator|layout|menu|mipmap|plurals|raw|string|style|styleable|transition|xml)' "$AAR"/x/*/.classes \
  | sed -E 's|/R\$.*||; s|/|.|g' | sort -u | paste -sd:)
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" "${APP_RES[@]}" "${RES_ARGS[@]}" \
  -I "$FW" -J "$GEN" --extra-packages "$EXTRA" \
  -F "$T/resources.ap_"
python3 "$BASE/tools/fix-r.py" "$T/fix-res.json" "$GEN"
# library R classes: compile once here (large), keep only the app's R.java as a source for the build
LIBR=$(find "$GEN" -name R.java ! -path "$GEN/com/norvatra/cardionet/*")
javac -nowarn -encoding UTF-8 -d "$CLS" $LIBR
rm -f $LIBR
mkdir -p "$CLS/com/android/tools"
cat > "$CLS/com/android/tools/test_config.properties" <<P
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.norvatra.cardionet
P
echo "aapt ok: $(find "$GEN" -name R.java | wc -l) R.java files"
