#!/usr/bin/env bash
# Packs src/main/res with the library resources of the AARs that Maven copied to target/aar, the
# way the Android Gradle plugin would: the AAR classes go to target/classes (test-only AARs to
# target/test-classes), aapt writes the library R classes and target/resources.ap_, and
# Robolectric is told where the manifest and the resource APK are.
set -euo pipefail
cd "$(dirname "$0")/.."
T="$PWD/target"
X="$T/aar-x"
rm -rf "$X" "$T/generated-sources/r"
mkdir -p "$X" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

# Resource priority: dependents before their dependencies (pom.xml order), then the rest.
ORDER="material play-services-location play-services-base play-services-tasks play-services-basement
viewpager2 transition recyclerview legacy-support-core-ui swiperefreshlayout slidingpanelayout
dynamicanimation legacy-support-core-utils print localbroadcastmanager documentfile coordinatorlayout
constraintlayout cardview asynclayoutinflater appcompat drawerlayout appcompat-resources
vectordrawable-animated interpolator vectordrawable fragment loader lifecycle-livedata viewpager
customview cursoradapter activity tracing lifecycle-viewmodel-savedstate lifecycle-livedata-core
savedstate lifecycle-viewmodel core versionedparcelable lifecycle-runtime core-runtime
annotation-experimental viewbinding"

res_args=() pkgs=() later=()
add() { # $1 = unpacked AAR folder
  local d="$1"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
}

for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dest="$T/classes"
  case "$name" in androidx.test*) dest="$T/test-classes";; esac
  mkdir -p "$X/$name"
  unzip -q -o "$aar" -d "$X/$name"
  [ -f "$X/$name/classes.jar" ] && unzip -q -o "$X/$name/classes.jar" -d "$dest"
  for j in "$X/$name"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$dest"; done
  if [ -d "$X/$name/res" ]; then
    # aapt v1 reads a narrower XML dialect than the libraries were built for.
    find "$X/$name/res" -path '*/values*' -name '*.xml' -exec perl -pi -e \
      's#<id name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g; s#<attr format="[^"]*" name="(android:[^"]+)"\s*/>#<attr name="$1"/>#g;
       s#<attr name="android:lStar"\s*/>##g' {} +
    find "$X/$name/res" -name '*.xml' ! -path '*/values*' -exec perl -pi -e 's#"\@id/#"\@+id/#g' {} +
  fi
done

for a in $ORDER; do
  for d in "$X"/*."$a"; do [ -d "$d" ] && add "$d"; done
done
for d in "$X"/*; do
  case "$(basename "$d")" in androidx.test*) continue;; esac
  case " $(echo $ORDER) " in *" ${d##*.} "*) continue;; esac
  add "$d"
done

extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^com.belredor.tempo$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# android:lStar (API 31) is unknown to API 29's framework: core's colour state list inflater reads
# the app-namespace lStar in its place, which is all a colour state list here can carry.
find "$T/generated-sources/r" -name R.java -exec perl -pi -e \
  's#^(\s*public static int ColorStateListItem_)lStar( = \d+;)#$1lStar$2\n$1android_lStar$2#' {} +
# The committed R.java carries the app's ids (pinned by res/values/public.xml): compile that one,
# keep aapt's beside it to compare.
mv "$T/generated-sources/r/com/belredor/tempo/R.java" "$T/R.generated.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.belredor.tempo
PROPS
