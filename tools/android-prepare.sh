#!/bin/bash
# Android build steps Maven has no plugin for (run by maven-antrun-plugin in generate-sources):
# 1. unzip each AAR copied by maven-dependency-plugin (target/aar/*.aar, target/aar-test/*.aar) into a folder,
#    and its classes.jar (+ libs/*.jar) into target/classes resp. target/test-classes (both on Maven's class paths);
# 2. compile app + AAR resources with aapt (v1) into target/resources.ap_ (the app's ids are pinned by res/values/public.xml
#    to the committed src/main/java/com/example/feishunet/R.java, so aapt's own app R.java is left aside in target/aapt-r);
# 3. R classes of the AAR packages: the fields each AAR's R.txt lists, values from the merged table (target/R.txt),
#    compiled with javac straight into target/classes;
# 4. write Robolectric's com/android/tools/test_config.properties into target/test-classes.
# Usage: tools/android-prepare.sh <build dir> <app package> <android jar/apk with resources.arsc to link against>
set -euo pipefail
B=$(realpath "$1"); PKG=$2; FW=$3
GEN=$B/aapt-r
LIBR=$B/generated-sources/r-libs
APK=$B/resources.ap_
MANIFEST=$(realpath src/main/AndroidManifest.xml)
STAMP=$B/android-prepare.stamp

explode() {  # $1: folder of .aar files, $2: class output folder
  local f d j
  mkdir -p "$2"
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d=${f%.aar}
    [ -d "$d" ] && [ "$d" -nt "$f" ] && continue
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$f" -d "$d"
    # aapt v1 does not know the <id name="x"/> shorthand that newer AARs use
    [ -d "$d/res" ] && find "$d/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && { unzip -q -o "$j" -d "$2" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' 2>/dev/null || true; }
    done
    touch "$d"
  done
}
explode "$B/aar" "$B/classes"
explode "$B/aar-test" "$B/test-classes"

# the class folders are refilled above after a clean; resources only when an input changed
if [ -f "$STAMP" ] && [ -f "$APK" ] && [ -f "$B/classes/.r-libs-done" ] \
   && [ -z "$(find src/main/res src/main/AndroidManifest.xml -newer "$STAMP" -print -quit)" ] \
   && [ -z "$(find "$B/aar" -maxdepth 1 -newer "$STAMP" -print -quit)" ]; then
  echo "android-prepare: resources up to date"; exit 0
fi
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt" >&2; exit 1; }

RES=(-S src/main/res)
declare -A RTXT=()
for d in "$B"/aar/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] || continue
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES+=(-S "$d/res")
  [ -s "$d/R.txt" ] && [ "$p" != "$PKG" ] && RTXT[$p]="${RTXT[$p]:-} $d/R.txt"
done
rm -rf "$GEN" "$LIBR"; mkdir -p "$GEN" "$LIBR"
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$MANIFEST" "${RES[@]}" "${ASSETS[@]}" -I "$FW" \
  -J "$GEN" -F "$APK" --output-text-symbols "$B"

for p in "${!RTXT[@]}"; do
  out=$LIBR/${p//.//}/R.java; mkdir -p "$(dirname "$out")"
  # shellcheck disable=SC2086
  awk -v pkg="$p" '
    NR == FNR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; jt[k] = $1; next }
    { k = $2 " " $3; if (!(k in val) || seen[k]++) next
      if (!($2 in body)) order[++n] = $2
      body[$2] = body[$2] "    public static final " jt[k] " " $3 " = " val[k] ";\n" }
    END { print "package " pkg ";\npublic final class R {"
          for (i = 1; i <= n; i++) printf "  public static final class %s {\n%s  }\n", order[i], body[order[i]]
          print "}" }' "$B/R.txt" ${RTXT[$p]} > "$out"
done
JAVAC=javac; [ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/javac" ] && JAVAC=$JAVA_HOME/bin/javac
find "$LIBR" -name R.java > "$B/r-libs.txt"
"$JAVAC" -nowarn -encoding UTF-8 --release 17 -d "$B/classes" @"$B/r-libs.txt"
touch "$B/classes/.r-libs-done"

mkdir -p "$B/test-classes/com/android/tools"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$PKG
EOF
touch "$STAMP"
echo "android-prepare: $APK, $(wc -l < "$B/r-libs.txt") library R classes"
