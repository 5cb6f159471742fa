#!/usr/bin/env bash
# Android build glue, run by Maven (exec-maven-plugin, phase initialize) after maven-dependency-plugin copied the
# module's AAR dependencies to target/aars/*.aar (its unpack goal has no 'aar' unarchiver).
#
#   (a 4th argument, TARGET_DIR, replaces MODULE_DIR/target)
#   android-prep.sh classes   MODULE_DIR
#       every AAR's classes.jar (+ libs/*.jar) -> MODULE_DIR/target/classes   (for the android-libs modules: a
#       reactor module's target/classes is on its dependents' compile and test class paths)
#   android-prep.sh resources MODULE_DIR APP_PACKAGE
#       Debian's aapt (v1, framework-res of API 29) over src/main/res + every AAR's res/ ->
#         target/resources.ap_                        binary resources for Robolectric
#         target/generated-sources/r/<app>/R.java     the app's R (a source root: kotlinc and javac compile it)
#         target/classes/<lib>/R*.class               R of every AAR package that has resources (--extra-packages),
#                                                     same ids, compiled here with javac (only library code uses them)
#         target/test-classes/com/android/tools/test_config.properties   tells Robolectric where these are
set -euo pipefail
mode=$1; mod=$(cd "$2" && pwd); pkg=${3:-}
t=${4:-$mod/target}
aars=$t/aars
stamp=$t/android-prep-$mode.stamp

changed() {  # anything newer than the stamp?
  [ -f "$stamp" ] || return 0
  [ -n "$({ find "$aars" -name '*.aar' -newer "$stamp"; [ "$mode" = resources ] && find "$mod/src/main/res" "$mod/src/main/AndroidManifest.xml" -newer "$stamp"; } 2>/dev/null | head -1)" ]
}
if ! changed; then echo "android-prep $mode: up to date"; exit 0; fi

unpack_aars() {  # target/aars/X.aar -> target/aars/X/{classes.jar,libs,res,R.txt,AndroidManifest.xml,assets}
  for a in "$aars"/*.aar; do
    [ -f "$a" ] || continue
    d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$a" -d "$d" 'classes.jar' 'libs/*' 'res/*' 'R.txt' 'AndroidManifest.xml' 'assets/*' 2>/dev/null || true
  done
}

if [ "$mode" = classes ]; then
  unpack_aars
  mkdir -p "$t/classes"; n=0
  for j in "$aars"/*/classes.jar "$aars"/*/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qo "$j" -d "$t/classes" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*'
    n=$((n+1))
  done
  echo "android-prep classes: $n AAR class jars -> $t/classes"
  touch "$stamp"; exit 0
fi

[ "$mode" = resources ] || { echo "usage: $0 classes|resources MODULE_DIR [APP_PACKAGE]" >&2; exit 2; }
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "android-prep: aapt not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$framework" ] || { echo "android-prep: $framework not found (apt-get install android-framework-res)" >&2; exit 1; }
JAVAC=${JAVA_HOME:+$JAVA_HOME/bin/}javac
unpack_aars

# aapt2-only syntax that aapt v1 rejects: <id name="x"/> -> <item name="x" type="id"/>
find "$aars" -path '*/res/values*/*.xml' -print0 | xargs -0 -r \
  sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g'
# Framework attributes newer than Debian's framework-res (API 29), e.g. android:lStar (API 31) in androidx.core:
# drop them from the libraries' XML, then (below) alias R.styleable.X_android_attr to X_attr.
aapt dump resources "$framework" 2>/dev/null | grep -oE 'android:attr/[A-Za-z_]+' | sed 's#android:attr/##' | sort -u > "$t/framework-attrs.txt"
find "$aars" -path '*/res/*' -name '*.xml' -print0 | xargs -0 -r grep -hoE '(name="android:[A-Za-z_]+"|android:[A-Za-z_]+=)' \
  | sed -E 's/name="android:([A-Za-z_]+)"/\1/; s/android:([A-Za-z_]+)=/\1/' | sort -u > "$t/used-android-attrs.txt"
missing=$(comm -23 "$t/used-android-attrs.txt" "$t/framework-attrs.txt" | tr '\n' ' ')
for x in $missing; do
  echo "android-prep: dropping android:$x from library resources (not in $framework)"
  find "$aars" -path '*/res/*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e "s#<attr name=\"android:$x\"[[:space:]]*/>##g" -e "s#[[:space:]]android:$x=\"[^\"]*\"##g"
done

res_args=()
[ -d "$mod/src/main/res" ] && res_args+=(-S "$mod/src/main/res")
pkgs=()
for d in "$aars"/*/; do
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    p=$(grep -o '[[:space:]]package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | sed 's/.*="\(.*\)"/\1/')
    [ -n "$p" ] && [ "$p" != "$pkg" ] && pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
gen=$t/generated-sources/r
rm -rf "$gen" "$t/r-lib-src"; mkdir -p "$gen" "$t/r-lib-src" "$t/classes"
assets=(); [ -d "$mod/src/main/assets" ] && assets=(-A "$mod/src/main/assets")
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$mod/src/main/AndroidManifest.xml" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$t/r-lib-src" \
  --custom-package "$pkg" ${extra:+--extra-packages "$extra"} \
  -F "$t/resources.ap_"
for x in $missing; do   # alias Styleable_android_x -> Styleable_x so library code that reads it still links
  find "$t/r-lib-src" -name R.java -print0 | xargs -0 -r sed -i -E \
    "s#^([[:space:]]*)public static (final )?int ([A-Za-z0-9_]+)_${x} *= *([0-9]+);#&\n\1public static final int \3_android_${x} = \4;#"
done
# the app's R stays a source (the app's Kotlin refers to it); the libraries' R are compiled now
apppath=${pkg//.//}
mkdir -p "$gen/$apppath"; mv "$t/r-lib-src/$apppath/R.java" "$gen/$apppath/R.java"
find "$t/r-lib-src" -name R.java > "$t/r-lib-sources.txt"
if [ -s "$t/r-lib-sources.txt" ]; then
  "$JAVAC" -nowarn -encoding UTF-8 --release 17 -d "$t/classes" @"$t/r-lib-sources.txt"
fi
echo "android-prep resources: $t/resources.ap_, app R.java, $(wc -l < "$t/r-lib-sources.txt") library R classes"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$mod/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=$pkg
EOF
touch "$stamp"
