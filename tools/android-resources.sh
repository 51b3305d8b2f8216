#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the compile classpath, lets Debian's aapt
# make the R classes and the resources apk, and writes the config that Robolectric reads.
# Usage: android-resources.sh AAR_DIR R_DIR CLASSES_DIR TEST_CLASSES_DIR
set -euo pipefail
aars=$1 rdir=$2 classes=$3 testclasses=$4
root=$(cd "$(dirname "$0")/.." && pwd)
target=$root/target
unpacked=$target/aar-unpacked
rm -rf "$unpacked" "$rdir"
mkdir -p "$unpacked" "$rdir" "$classes" "$testclasses/com/android/tools"

resdirs=() packages=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$unpacked/$name"
    # AAR entries are dated 1980: overwrite so they are never taken for stale.
    for jar in "$unpacked/$name"/classes.jar "$unpacked/$name"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ -d "$unpacked/$name/res" ]; then
        # aapt v1 reads <item type="id"> but not <id>.
        find "$unpacked/$name/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        resdirs+=(-S "$unpacked/$name/res")
    fi
    if [ -s "$unpacked/$name/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$unpacked/$name/AndroidManifest.xml" | head -1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${resdirs[@]}" \
    -A "$root/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$rdir" --extra-packages "$extra" -F "$target/resources.ap_"

package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$root/src/main/AndroidManifest.xml" | head -1)
cat > "$testclasses/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$package
PROPS
