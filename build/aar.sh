#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin has copied every
# AAR (transitively) to target/aars/<scope>/<artifactId>-<version>.aar.
#  1. Unzips each AAR to target/aars/<scope>/<artifactId>-<version>/ and puts its classes.jar
#     (+ libs/*.jar) on the class path by extracting it into target/classes (compile/runtime
#     AARs) or target/test-classes (test AARs, e.g. Robolectric's androidx.test:monitor).
#  2. If ANDROID_ALL_JAR is given: builds target/framework-stub.apk, an "android" package holding
#     the public attrs that Debian's framework-res.apk (API 29) lacks, at the ids android-all's
#     android.R.attr gives them (e.g. android:lStar = 0x01010647, used by androidx.core >= 1.7).
#  3. Compiles each AAR's res/ and src/main/res with Debian's aapt2 and links them once, against
#     framework-res.apk (+ the stub): R.java for the manifest package, every AAR package and
#     the EXTRA packages -> target/generated-sources/r; resources APK -> target/resources.apk.
# Usage: aar.sh BASEDIR TARGETDIR FRAMEWORK_RES_APK [EXTRA:PACKAGES] [ANDROID_ALL_JAR]
set -euo pipefail
BASE=$1 TARGET=$2 FRAMEWORK=$3 EXTRA=${4:-} ANDROID_ALL=${5:-}
AARS=$TARGET/aars GEN=$TARGET/generated-sources/r APK=$TARGET/resources.apk FLAT=$TARGET/aapt2
command -v aapt2 >/dev/null || { echo "aapt2 not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install android-framework-res" >&2; exit 1; }
mkdir -p "$TARGET/classes" "$TARGET/test-classes" "$FLAT"

unpack() { # $1 = .aar, $2 = class output dir; prints the unpacked dir
  local aar=$1 dest=$2 dir=${1%.aar}
  if [ ! -e "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$dest"; fi
    done
    touch "$dir/.done"
  fi
  echo "$dir"
}

# 1 + 3a: AAR classes and compiled AAR resources (cached per AAR)
res_args=() asset_args=() pkgs=()
for aar in "$AARS"/compile/*.aar "$AARS"/runtime/*.aar; do
  if [ ! -f "$aar" ]; then continue; fi
  d=$(unpack "$aar" "$TARGET/classes")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
  if [ -d "$d/res" ]; then
    out=$FLAT/$(basename "$d").flata
    if [ ! "$out" -nt "$d/.done" ]; then aapt2 compile --dir "$d/res" -o "$out"; fi
    res_args+=(-R "$out")
  fi
  if [ -d "$d/assets" ]; then asset_args+=(-A "$d/assets"); fi
done
for aar in "$AARS"/test/*.aar; do
  if [ -f "$aar" ]; then unpack "$aar" "$TARGET/test-classes" >/dev/null; fi
done

# 2: framework stub for attrs newer than API 29
includes=(-I "$FRAMEWORK")
if [ -n "$ANDROID_ALL" ]; then
  STUB=$TARGET/framework-stub
  if [ ! -f "$STUB.apk" ]; then
    rm -rf "$STUB" && mkdir -p "$STUB/res/values"
    aapt2 dump resources "$FRAMEWORK" 2>/dev/null \
      | sed -n 's/^ *resource 0x0101[0-9a-f]* attr\/\([A-Za-z0-9_]*\).*/\1/p' | sort -u > "$STUB/have.txt"
    javap -constants -cp "$ANDROID_ALL" 'android.R$attr' \
      | sed -n 's/.*public static final int \([A-Za-z0-9_]*\) = \([0-9]*\);/\1 \2/p' \
      | awk 'NR == FNR { have[$1] = 1; next }
             !($1 in have) { printf "  <attr name=\"%s\"/><public type=\"attr\" name=\"%s\" id=\"0x%08x\"/>\n", $1, $1, $2 }' \
            "$STUB/have.txt" - > "$STUB/attrs.txt"
    { echo '<resources>'; cat "$STUB/attrs.txt"; echo '</resources>'; } > "$STUB/res/values/public.xml"
    echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$STUB/AndroidManifest.xml"
    aapt2 compile --dir "$STUB/res" -o "$STUB/stub.flata"
    aapt2 link -x --allow-reserved-package-id --manifest "$STUB/AndroidManifest.xml" -o "$STUB.apk" "$STUB/stub.flata"
    echo "framework stub: $(wc -l < "$STUB/attrs.txt") attrs that $(basename "$FRAMEWORK") lacks"
  fi
  includes+=(-I "$STUB.apk")
fi

# 3b: app resources, then one link. -R has overlay semantics (the last given wins):
# libraries first, the app's own res last.
if [ -n "$EXTRA" ]; then pkgs+=(${EXTRA//:/ }); fi
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
app_assets=()
if [ -d "$BASE/src/main/assets" ]; then app_assets=(-A "$BASE/src/main/assets"); fi
aapt2 compile --dir "$BASE/src/main/res" -o "$FLAT/app.flata"
rm -rf "$GEN" && mkdir -p "$GEN"
aapt2 link -o "$APK" \
  --manifest "$BASE/src/main/AndroidManifest.xml" \
  "${includes[@]}" \
  --auto-add-overlay "${res_args[@]}" -R "$FLAT/app.flata" \
  "${app_assets[@]}" "${asset_args[@]}" \
  --java "$GEN" --extra-packages "$extra"
echo "aapt2: $(find "$GEN" -name R.java | wc -l) R.java, $(stat -c %s "$APK") bytes in $APK"
