#!/usr/bin/env bash
# Runs in Maven's generate-sources phase: build.sh <basedir> <target dir>
#  - unzips the AARs that Maven copied to target/aar: classes into target/classes, res/ kept for aapt;
#  - copies src/main/java and stubs/sdk to target/src, less what build/excluded.txt lists;
#  - aapt: manifest + src/main/res + each AAR's res -> target/aapt/resources.ap_ and R.java for every
#    R package the compiled sources use, compiled here with javac into target/classes.
set -euo pipefail
BASE=$1; TARGET=$2
AAPT=${AAPT:-aapt}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
CLASSES=$TARGET/classes; GEN=$TARGET/generated-sources/aapt; OUT=$TARGET/aapt; SRC=$TARGET/src
mkdir -p "$CLASSES" "$GEN" "$OUT" "$SRC" "$TARGET/test-aar/classes"

unpack() {  # unpack <aar> <classes dir>
  local aar=$1 dir=${1%.aar}
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$2" -x 'META-INF/*' || [ $? = 11 ]; fi
    for j in "$dir"/libs/*.jar; do [ -e "$j" ] && { unzip -q -o "$j" -d "$2" -x 'META-INF/*' || [ $? = 11 ]; }; done
    touch "$dir/.done"
  fi
}
for aar in "$TARGET"/test-aar/*.aar; do [ -e "$aar" ] && unpack "$aar" "$TARGET/test-aar/classes"; done

res_args=(-S "$BASE/src/main/res")          # the app's res first: the first -S wins
lib_pkgs=""
for aar in "$TARGET"/aar/*.aar; do
  [ -e "$aar" ] || continue
  unpack "$aar" "$CLASSES"
  dir=${aar%.aar}
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    lib_pkgs=${lib_pkgs:+$lib_pkgs:}$p
  fi
done

# sources in the build: everything but the files listed in build/excluded.txt
rsync -a --delete --delete-excluded --exclude-from="$BASE/build/excluded.txt" "$BASE/src/main/java/" "$SRC/"
rsync -a "$BASE/stubs/sdk/" "$SRC/"

# the native library stand-in (stubs/native) for java.library.path
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$TARGET/native"
if [ ! -f "$TARGET/native/libDeviceInfo-v7a.so" ] || [ "$BASE/stubs/native/DeviceInfo.c" -nt "$TARGET/native/libDeviceInfo-v7a.so" ]; then
  cc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$TARGET/native/libDeviceInfo-v7a.so" "$BASE/stubs/native/DeviceInfo.c"
fi

# R packages: those the sources import R from, and the packages of files that use R unqualified
app_pkgs=$( (grep -rhoE '^import +[a-zA-Z0-9_.]+\.R(\.[a-z]+)?( |;|$)' "$SRC" | sed -E 's/^import +//; s/\.R(\.[a-z]+)?[ ;]*$//'
  grep -rlE '(^|[^.A-Za-z0-9_])R\.(id|layout|string|drawable|color|dimen|style|styleable|array|menu|raw|anim|mipmap|attr|xml)\.' "$SRC" \
    | xargs -r grep -LE '^import +[a-zA-Z0-9_.]+\.R( |;|$)' | xargs -r sed -n -E 's/^package +([a-zA-Z0-9_.]+).*/\1/p') \
  | grep -vx -e 'me.obvenia.obvenia' -e 'me.obvenia.peiwo' -e 'android' | sort -u | paste -sd: - || true)
pkgs=$app_pkgs${lib_pkgs:+${app_pkgs:+:}$lib_pkgs}

assets_args=(); [ -d "$BASE/src/main/assets" ] && assets_args=(-A "$BASE/src/main/assets")
rm -rf "$GEN"; mkdir -p "$GEN"
"$AAPT" package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" "${res_args[@]}" "${assets_args[@]}" \
  -I "$FRAMEWORK" -J "$GEN" -F "$OUT/resources.ap_" ${pkgs:+--extra-packages "$pkgs"}
find "$GEN" -name R.java > "$OUT/r-files.txt"
javac -nowarn -source 8 -target 8 -d "$CLASSES" @"$OUT/r-files.txt" 2>&1 | grep -v '^warning' || true
