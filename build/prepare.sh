#!/usr/bin/env bash
# Unpacks the AAR libraries that Maven copied to target/aar-files, puts their classes where javac and the tests
# find them, relocates patternlock's old support-library references to AndroidX, and links every resource with
# Debian's aapt into R classes and the resource package that Robolectric loads.
# Its argument is the build directory (default target/). With RES_ONLY=DIR it only links the resources, writing R sources to DIR (for quick checks).
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=${1:-$root/target}
aars=$target/aars
framework=/usr/share/android-framework-res/framework-res.apk

if [ -z "${RES_ONLY:-}" ]; then
    rm -rf "$aars" "$target/lib-classes" "$target/test-libs"
    mkdir -p "$aars" "$target/lib-classes" "$target/test-libs" "$target/classes"
    for aar in "$target"/aar-files/*.aar; do
        name=$(basename "$aar" .aar)
        name=${name%-*}
        unzip -q -o "$aar" -d "$aars/$name"
        # Debian's aapt v1 does not take <id name="x"/> in library values
        if [ -d "$aars/$name/res/values" ]; then
            sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' "$aars/$name"/res/values/*.xml
        fi
        jar=$aars/$name/classes.jar
        [ -f "$jar" ] || continue
        case $name in
            *patternlock*)
                cat > "$target/jarjar-rules.txt" <<'RULES'
rule android.support.v4.view.animation.** androidx.interpolator.view.animation.@1
rule android.support.v4.view.** androidx.core.view.@1
rule android.support.v4.widget.ExploreByTouchHelper* androidx.customview.widget.ExploreByTouchHelper@1
rule android.support.v7.app.** androidx.appcompat.app.@1
RULES
                java -jar "$target"/aar-files/*jarjar*.jar process "$target/jarjar-rules.txt" "$jar" "$aars/$name/relocated.jar"
                jar=$aars/$name/relocated.jar ;;
            *monitor*)
                cp "$jar" "$target/test-libs/monitor.jar"
                continue ;;
        esac
        unzip -q -o "$jar" -d "$target/lib-classes" -x 'META-INF/*'
    done
    cp -r "$target/lib-classes/." "$target/classes/"
fi

# Link the app's resources with every library's, one R class per package.
res_args=()
packages=()
for dir in "$aars"/*/; do
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ -d "$dir/res" ] && packages+=("$pkg")
done
out=${RES_ONLY:-$target/generated-sources/r}
mkdir -p "$out"
extra=$(IFS=:; echo "${packages[*]}")
apk_args=(-F "$target/res.ap_")
[ -n "${RES_ONLY:-}" ] && apk_args=()
aapt package -f -m -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
    -A "$root/src/main/assets" --auto-add-overlay -I "$framework" -J "$out" "${apk_args[@]}" \
    --extra-packages "$extra"

if [ -z "${RES_ONLY:-}" ]; then
    mkdir -p "$target/test-classes/com/android/tools"
    cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/res.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.tools.devimagevault
PROPS
fi
