#!/bin/bash
# Run by exec-maven-plugin at generate-sources, after maven-dependency-plugin copied every AAR
# (the app's and Robolectric's) to target/aar/. It
#  1. unpacks each AAR's classes.jar (and libs/*.jar) into target/classes: Maven puts no AAR on a class path;
#  2. patches the AARs' res/ so that aapt 1 links them against the API 29 framework (fix_res);
#  3. links app + library resources into target/android/resources.ap_ with aapt and compiles an R class for
#     every library package into target/classes (none for the app: its R.java is committed, and
#     tools/public_xml.py pins each app resource to the value R.java gives it);
#  4. writes target/test-classes/com/android/tools/test_config.properties, which points Robolectric at that APK.
set -euo pipefail
cd "$(dirname "$0")/.."
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PACKAGE=app.quadetix
T=target OUT=target/android
CONFIG=$T/test-classes/com/android/tools/test_config.properties
R_FILES="src/main/java/app/quadetix/R.java src/main/java/app/quadetix/branding/R.java"

command -v aapt >/dev/null && [ -f $FRAMEWORK ] || {
  echo "android-prepare: needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res)" >&2
  exit 1
}
# Up to date: nothing under these inputs changed since the last run (mvn clean after changing AAR versions).
if [ -f $OUT/done ] && [ -f $CONFIG ] &&
   [ -z "$(find pom.xml tools src/main/AndroidManifest.xml src/main/res $(ls -d src/main/assets 2>/dev/null) $R_FILES -newer $OUT/done | head -1)" ]; then
  rm -rf $T/aar; exit 0
fi

# aapt 1 (Android 10) against the API 29 framework rejects some things that aapt2 accepts. These edits only
# touch the unpacked copies under target/android/aar.
fix_res() {
  local res=$1
  # resources for API 30+: material's values-v31 (@android:color/system_*) and color-v31 (android:lStar)
  find "$res" -maxdepth 1 -type d -name '*-v3[0-9]' -exec rm -rf {} +
  find "$res" -path "$res/values*" -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
    -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#' {} +
  # @id/x before its @+id/x in the same layout (aapt2 allows forward references)
  find "$res" -name '*.xml' ! -path "$res/values*" -exec sed -i 's#"@id/#"@+id/#g' {} +
  # <macro> (aapt2 only, material >= 1.9): replace each @macro/name by its value
  local v=$res/values/values.xml
  if [ -f "$v" ] && grep -q '<macro ' "$v"; then
    perl -i -pe 'BEGIN { open my $f, "<", shift; while (<$f>) { $m{$1} = $2 if /<macro name="([^"]+)">([^<]*)</ } }
                 s#\@macro/(\w+)#$m{$1}#g; $_ = "" if /<macro /' "$v" $(grep -rl '@macro/' "$res")
  fi
}

rm -rf $OUT && mkdir -p $OUT/aar $OUT/r $T/classes "$(dirname $CONFIG)"
RES=() PKGS=()
for aar in $T/aar/*.aar; do
  d=$OUT/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $T/classes
  done
  if [ -d "$d"/res ]; then fix_res "$d"/res; RES+=(-S "$d"/res); fi
  # a library with a non-empty R.txt reads its own <package>.R at run time
  [ -s "$d"/R.txt ] && PKGS+=("$(grep -o 'package="[^"]*"' "$d"/AndroidManifest.xml | head -1 | cut -d'"' -f2)")
done
rm -rf $T/aar   # consumed: the next build copies the current dependency set again
PKGS=($(printf '%s\n' "${PKGS[@]}" | sort -u) app.quadetix.sdk.widgets.speedlimit)  # + the app's own library R
EXTRA=(); [ ${#PKGS[@]} -gt 1 ] && EXTRA=(--extra-packages "$(IFS=:; echo "${PKGS[*]:1}")")
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
# the app's res/ with public.xml generated from the committed R.java
cp -r src/main/res $OUT/res
python3 tools/public_xml.py $OUT/res $R_FILES > $OUT/res/values/public.xml

# The app's res/ (its copy) comes first and wins; each library res/ is an overlay (--auto-add-overlay).
# -m -J: R.java per package dir, written for --custom-package and each --extra-packages, so for library
# packages only and never for app.quadetix.
aapt package -f --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I $FRAMEWORK \
  -S $OUT/res "${RES[@]}" "${ASSETS[@]}" \
  -F $OUT/resources.ap_ -m -J $OUT/r --custom-package "${PKGS[0]}" "${EXTRA[@]}"
javac -nowarn -encoding UTF-8 -d $T/classes $(find $OUT/r -name R.java)

cat > $CONFIG <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$OUT/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
touch $OUT/done
