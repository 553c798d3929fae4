#!/usr/bin/env bash
# Android resource/AAR step of the Maven build (run by exec-maven-plugin in generate-sources).
#   build/android.sh <basedir> <build dir> [minSdk] [targetSdk]
# Needs: unzip, aapt (Debian package aapt), /usr/share/android-framework-res/framework-res.apk
# (Debian package android-framework-res).
set -euo pipefail

BASEDIR=${1:?basedir}
OUT=${2:?build dir}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MIN_SDK=${3:-26}
TARGET_SDK=${4:-34}
APP_PACKAGE=com.daldevan.pad
SRC_MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
MANIFEST=$OUT/AndroidManifest.xml   # what aapt and Robolectric (test_config.properties) read
APP_RES=$BASEDIR/src/main/res
APP_ASSETS=$BASEDIR/src/main/assets

for tool in aapt unzip; do
  command -v "$tool" >/dev/null || { echo "android.sh: '$tool' not found (apt-get install -y aapt android-framework-res unzip)" >&2; exit 1; }
done
[ -f "$FRAMEWORK_RES" ] || { echo "android.sh: $FRAMEWORK_RES missing (apt-get install -y android-framework-res)" >&2; exit 1; }

# 1. Unzip every AAR that maven-dependency-plugin copied to target/aar/{main,test};
#    put classes.jar + libs/*.jar contents into target/classes (main) or target/test-classes (test).
unpack() { # <aar dir> <exploded dir> <classes dir>
  local src=$1 dst=$2 classes=$3
  rm -rf "$dst"; mkdir -p "$dst" "$classes"
  [ -d "$src" ] || return 0
  for aar in "$src"/*.aar; do
    [ -e "$aar" ] || continue
    local name; name=$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dst/$name"
    for jar in "$dst/$name"/classes.jar "$dst/$name"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
    done
  done
}
unpack "$OUT/aar/main" "$OUT/aars" "$OUT/classes"
unpack "$OUT/aar/test" "$OUT/test-aars" "$OUT/test-classes"

# 2. Make the AARs' compiled-for-aapt2 resources acceptable to aapt v1.
#    a) aapt v1 does not know the <id name="x"/> shorthand: write <item name="x" type="id"/>.
find "$OUT/aars" -path '*/res/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
  's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g'
#    b) Libraries declare framework attributes newer than the API 29 framework-res.apk that aapt v1
#       links against (androidx.core >= 1.6: <attr name="android:lStar"/>, API 31, in the
#       ColorStateListItem styleable). Library bytecode still reads R.styleable.<S>_android_lStar,
#       so the field must exist: declare a local attr "android_lStar" instead, which yields the same
#       field name; nothing in this APK can set android:lStar, so the library falls back to app:lStar
#       exactly as it would. Style items / XML attributes naming such attributes are dropped.
aapt dump resources "$FRAMEWORK_RES" | grep -o 'android:attr/[A-Za-z0-9_.]*' | sed 's#android:attr/##' \
  | sort -u > "$OUT/framework-attrs.txt"
grep -rhoE '(<(attr|item) name="android:[A-Za-z0-9_]+"|[[:space:]]android:[A-Za-z0-9_]+=)' "$OUT"/aars/*/res 2>/dev/null \
  | sed -E 's/.*android:([A-Za-z0-9_]+).*/\1/' | sort -u \
  | comm -23 - "$OUT/framework-attrs.txt" > "$OUT/unknown-framework-attrs.txt" || true
while read -r attr; do
  [ -n "$attr" ] || continue
  echo "android.sh: framework attribute android:$attr is newer than $FRAMEWORK_RES: rewriting library resources"
  grep -rlE "android:$attr\b" "$OUT"/aars/*/res | while read -r f; do
    sed -i -E \
      -e "s#<attr name=\"android:$attr\"[[:space:]]*/>#<attr name=\"android_$attr\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>#g" \
      -e "s#<item name=\"android:$attr\"[^>]*>[^<]*</item>##g" \
      -e "s#[[:space:]]android:$attr=\"[^\"]*\"##g" "$f"
  done
done < "$OUT/unknown-framework-attrs.txt"

# 3. The manifest, as Gradle would merge it for the SDK levels: a Gradle-style manifest has no
#    <uses-sdk>, and Robolectric takes targetSdkVersion from the manifest it is given.
mkdir -p "$OUT"
if grep -q '<uses-sdk' "$SRC_MANIFEST"; then
  cp "$SRC_MANIFEST" "$MANIFEST"
else
  sed "0,/<application/s##<uses-sdk android:minSdkVersion=\"$MIN_SDK\" android:targetSdkVersion=\"$TARGET_SDK\" />\n    <application#" \
    "$SRC_MANIFEST" > "$MANIFEST"
fi

# 4. Collect library resource dirs and R packages.
RES_ARGS=(-S "$APP_RES")
PKGS=()
for dir in "$OUT"/aars/*/; do
  dir=${dir%/}
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS+=(-S "$dir/res")
  fi
  # a library needs its own R class whenever its R.txt is not empty
  if [ -s "$dir/R.txt" ] && [ -n "$pkg" ]; then
    PKGS+=("$pkg")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")

ASSET_ARGS=()
if [ -d "$APP_ASSETS" ]; then ASSET_ARGS=(-A "$APP_ASSETS"); fi

GEN=$OUT/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN"
set -x
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$MANIFEST" -I "$FRAMEWORK_RES" "${ASSET_ARGS[@]}" "${RES_ARGS[@]}" \
  --extra-packages "$EXTRA" -J "$GEN" --output-text-symbols "$OUT" \
  -F "$OUT/resources.ap_"
set +x

# 5. The app's R is hand-written (src/main/java/com/daldevan/pad/R.java): check that every id in it
#    that has a resource is the id aapt gave (res/values/public.xml pins them); R.java declares
#    many resources no code uses, which are skipped. Then drop aapt's copy of the app R.
HAND_R=$BASEDIR/src/main/java/${APP_PACKAGE//.//}/R.java
awk -v rtxt="$OUT/R.txt" '
  BEGIN { while ((getline l < rtxt) > 0) { split(l, f, " "); if (f[1] == "int") id[f[2] "/" f[3]] = f[4] } }
  /class[ \t]+[A-Za-z_]+/ { match($0, /class[ \t]+[A-Za-z_]+/); t = substr($0, RSTART, RLENGTH); sub(/class[ \t]+/, "", t) }
  /static[ \t]+(final[ \t]+)?int[ \t]+[A-Za-z0-9_]+[ \t]*=/ {
    line = $0; sub(/.*int[ \t]+/, "", line); split(line, kv, /[ \t]*=[ \t]*/); name = kv[1]; v = kv[2]; sub(/;.*/, "", v)
    if (v ~ /^0[xX]/) { want = tolower(v) } else { want = sprintf("0x%08x", v + 0) }
    got = id[t "/" name]
    if (got == "") next
    n++
    if (tolower(got) != want) { printf "android.sh: R.%s.%s = %s in R.java but aapt gave %s: pin it in res/values/public.xml\n", t, name, want, got; bad++ }
  }
  END { if (bad) exit 1; printf "android.sh: all %d ids of the hand-written R match the compiled resources\n", n }
' "$HAND_R"
rm -f "$GEN/${APP_PACKAGE//.//}/R.java"
