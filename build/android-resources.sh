#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources (see pom.xml). Needs: aapt, android-framework-res (Debian), a JDK.
#  1. unzips every AAR copied by maven-dependency-plugin (target/aar = main scope, target/aar-test = test only);
#  2. puts their classes (classes.jar + libs/*.jar) into target/classes resp. target/test-classes,
#     because Maven never puts an AAR on a class path;
#  3. runs aapt: R.java for the app package and for every library package that has resources
#     (--extra-packages, all with the app's final ids), plus a binary resources apk for Robolectric;
#  4. writes com/android/tools/test_config.properties (Robolectric's "build system API") into target/test-classes.
set -euo pipefail

BASEDIR="$1"                 # ${project.basedir}
TARGET="$2"                  # ${project.build.directory}
JAR="${3:-jar}"              # ${java.home}/bin/jar
FRAMEWORK="${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
AAPT="${AAPT:-aapt}"

MANIFEST="$BASEDIR/src/main/AndroidManifest.xml"
APP_RES="$BASEDIR/src/main/res"
APP_ASSETS="$BASEDIR/src/main/assets"
AAR_DIR="$TARGET/aar"
AAR_TEST_DIR="$TARGET/aar-test"
GEN="$TARGET/generated-sources/r"
OUT="$TARGET/android"
APK="$OUT/resources.ap_"

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "missing $FRAMEWORK: apt-get install android-framework-res" >&2; exit 1; }
mkdir -p "$OUT"

# -- 1+2: unzip AARs, extract their classes ---------------------------------------------------
# unzip is ~10x faster than one `jar xf` JVM per archive (20 s -> 2 s for ~45 AARs); jar is the fallback
if command -v unzip >/dev/null; then
  unpack() { unzip -qo "$1" -d "$2"; }
else
  unpack() { (cd "$2" && "$JAR" xf "$1"); }
fi

aar_classes() {   # $1 = dir with the copied *.aar (repository layout), $2 = class output dir
  local src="$1" dest="$2" list
  [ -d "$src" ] || return 0
  list="$(find "$src" -name '*.aar' | sort)"
  [ -n "$list" ] || return 0
  # redo only when the set of AARs changed (a stale class of a removed AAR stays until mvn clean)
  if [ -f "$dest/.aars" ] && [ "$(cat "$dest/.aars")" = "$list" ]; then return 0; fi
  mkdir -p "$dest"
  while read -r a; do
    local d="${a%.aar}"
    rm -rf "$d"; mkdir -p "$d"
    unpack "$a" "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unpack "$j" "$dest"
    done
  done <<< "$list"
  rm -rf "$dest/META-INF"
  printf '%s' "$list" > "$dest/.aars"
}
aar_classes "$AAR_DIR" "$TARGET/classes"
aar_classes "$AAR_TEST_DIR" "$TARGET/test-classes"

# -- 3: aapt -----------------------------------------------------------------------------------
APP_PKG="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n1)"

# inputs unchanged since the last run? then keep R.java and the apk (saves a javac recompile)
if [ -f "$APK" ] && [ -d "$GEN" ] && [ -z "$(find "$MANIFEST" "$APP_RES" "$TARGET/classes/.aars" \
      $( [ -d "$APP_ASSETS" ] && echo "$APP_ASSETS" ) -newer "$APK" -print -quit)" ]; then
  echo "aapt: resources up to date"
else
  RES_ARGS=(); PKGS=(); ASSET_ARGS=()
  # one -S per library with resources; the app's res comes first = highest priority
  while read -r m; do
    d="$(dirname "$m")"
    if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then
      RES_ARGS+=(-S "$d/res")
      PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -n1)")
    fi
    if [ -d "$d/assets" ] && [ -n "$(find "$d/assets" -type f -print -quit)" ]; then
      ASSET_ARGS+=(-A "$d/assets")
    fi
  done < <(find "$AAR_DIR" -name AndroidManifest.xml | sort)
  [ -d "$APP_ASSETS" ] && ASSET_ARGS=(-A "$APP_ASSETS" "${ASSET_ARGS[@]}")
  EXTRA="$(printf '%s\n' "${PKGS[@]}" | sort -u | { grep -vx "$APP_PKG" || true; } | paste -sd: -)"
  [ -n "$EXTRA" ] && EXTRA_ARGS=(--extra-packages "$EXTRA") || EXTRA_ARGS=()

  rm -rf "$GEN"; mkdir -p "$GEN"
  set -x
  "$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
    -M "$MANIFEST" \
    -I "$FRAMEWORK" \
    -S "$APP_RES" "${RES_ARGS[@]}" \
    "${ASSET_ARGS[@]}" \
    "${EXTRA_ARGS[@]}" \
    -J "$GEN" \
    -F "$APK"
  { set +x; } 2>/dev/null
fi

# -- 4: Robolectric binary resources -------------------------------------------------------------
mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$APP_PKG
PROPS
