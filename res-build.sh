#!/usr/bin/env bash
# Run by Maven (generate-sources). It
#  1. lays the app's sources out in target/app-src, less those named in sources-left-out.txt;
#  2. unzips every aar: classes of compile/runtime aars into target/classes, of test-only aars into
#     target/test-classes (Maven never puts an aar on a classpath);
#  3. runs aapt once for the app and every aar, so all R classes share the same final ids, and
#     writes R2 (ButterKnife's copy of R) beside each vchat R;
#  4. writes Robolectric's test_config.properties (resources apk, manifest, package).
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PACKAGES="vchat.account:vchat.common:vchat.contacts:vchat.faceme.message:vchat.video"

# 1. sources
rm -rf "$T/app-src"
mkdir -p "$T/app-src"
{ grep -v '^\s*#' sources-left-out.txt || true; } | awk 'NF {print $1}' | sort -u > "$T/left-out.list"
(cd src/main/java && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./|src/main/java/|' | sort) \
    | comm -23 - "$T/left-out.list" | sed 's|^src/main/java/||' > "$T/app-src.list"
if [ -s "$T/app-src.list" ]; then
    (cd src/main/java && xargs -a "../../../$T/app-src.list" cp --parents -t "../../../$T/app-src")
fi

# 2. aars
mkdir -p "$T/aar/x" "$T/classes" "$T/test-classes"
RES_DIRS=()
EXTRA=()
for aar in "$T"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar/x/$name"
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        if [ -d "$dir/res" ]; then
            # aapt v1 does not know aapt2's <id name="x"/>, nor android:lStar (API 31).
            grep -rl '<id name=' "$dir/res" | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'  || true
            grep -rl 'android:lStar' "$dir/res" | xargs -r sed -i 's/android:lStar/lStarMissingInApi29/g' || true
            if grep -rq 'lStarMissingInApi29' "$dir/res"; then
                printf '<resources><attr name="lStarMissingInApi29" format="float"/></resources>\n' > "$dir/res/values/lstar.xml"
            fi
        fi
        if [ -f "$aar" ] && [ -f "$T/aar/main/$name.aar" ]; then dest="$T/classes"; else dest="$T/test-classes"; fi
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest" -x "META-INF/*" 2>/dev/null || true
        for jar in "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x "META-INF/*" 2>/dev/null || true
        done
        touch "$dir/.done"
    fi
    case "$name" in com.android.support.*|android.arch.*) continue ;; esac
    if [ -d "$dir/res" ]; then RES_DIRS+=(-S "$dir/res"); fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && EXTRA+=("$pkg")
done

# 3. resources
rm -rf "$T/generated-sources/r"
mkdir -p "$T/generated-sources/r"
extra="$APP_PACKAGES"
for p in "${EXTRA[@]}"; do extra="$extra:$p"; done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${RES_DIRS[@]}" \
    -A src/main/assets \
    -I "$FRAMEWORK" \
    --extra-packages "$extra" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
# androidx.core reads R.styleable.ColorStateListItem_android_lStar; it keeps the index of the renamed attr.
for r in $(grep -rl 'ColorStateListItem_lStarMissingInApi29' "$T/generated-sources/r" || true); do
    sed -i -E 's/(public static (final )?int )ColorStateListItem_lStarMissingInApi29( *= *[0-9]+;)/&\n    \1ColorStateListItem_android_lStar\3/' "$r"
done
for p in vchat.faceme ${APP_PACKAGES//:/ }; do
    d="$T/generated-sources/r/${p//.//}"
    sed 's/public final class R /public final class R2 /' "$d/R.java" > "$d/R2.java"
done

# 4. Robolectric
mkdir -p "$T/generated-test-resources/robolectric/com/android/tools"
cat > "$T/generated-test-resources/robolectric/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=vchat.faceme
android_merged_assets=$PWD/src/main/assets
EOF
