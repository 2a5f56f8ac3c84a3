#!/usr/bin/env bash
# Prepares the Android side of the Maven build:
#  - copies src/main/java into target/main-src, less the files still pending (pom property pending.sources);
#  - unpacks the AARs: classes.jar into target/classes (test-only ones into target/test-classes), res/ for aapt;
#  - runs Debian's aapt: R for the app and every library package (constant ids), the resource file for Robolectric;
#  - writes BuildConfig and Robolectric's test_config.properties.
set -euo pipefail
base="$1"; target="$2"; pkg="$3"; pending="${4:-}"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }

rm -rf "$target/main-src"; mkdir -p "$target/main-src"
cp -r "$base/src/main/java/." "$target/main-src/"
for f in $pending; do rm -f "$target/main-src/$f"; done

mkdir -p "$target/classes" "$target/test-classes" "$target/aars" "$target/generated-sources/r" "$target/aapt"
unpack() { # list-file dest-classes
  local list="$1" dest="$2" aar name dir
  [ -f "$list" ] || return 0
  tr ':' '\n' < "$list" | while IFS= read -r aar || [ -n "$aar" ]; do
    [ -n "$aar" ] || continue
    name=$(basename "$aar" .aar); dir="$target/aars/$name"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"; (cd "$dir" && unzip -qo "$aar")
      if [ -d "$dir/res" ]; then   # aapt2-only idioms that Debian's aapt1 rejects
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
          -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
          -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
          -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
        find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
      fi
      case "$name" in   # compiled against the old support library: point them at AndroidX (Jetifier's job)
        core-0.9.6.0|library-1.4.2|picasso-*|facebook-*)
          java -cp "$target/tools/asm-9.7.1.jar:$target/tools/asm-commons-9.7.1.jar:$target/tools/asm-tree-9.7.1.jar" \
            "$base/scripts/Jetify.java" "$dir/classes.jar" "$dir/classes-x.jar" && mv "$dir/classes-x.jar" "$dir/classes.jar"
          if [ -d "$dir/res" ]; then find "$dir/res" -name '*.xml' -exec sed -i \
            -e 's#android\.support\.v7\.widget\.CardView#androidx.cardview.widget.CardView#g' \
            -e 's#android\.support\.v7\.widget\.RecyclerView#androidx.recyclerview.widget.RecyclerView#g' \
            -e 's#android\.support\.v7\.widget\.#androidx.appcompat.widget.#g' {} +; fi
          ;;
      esac
    fi
    echo "$name" >> "$target/aars/.list.$(basename "$dest")"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then (cd "$dest" && unzip -qo "$jar"); fi
    done
  done
}
rm -f "$target/aars/.list."*
unpack "$target/aar-files.txt" "$target/classes"
# test-only AARs
if [ -f "$target/aar-files-test.txt" ]; then
  tr ':' '\n' < "$target/aar-files-test.txt" | grep -vxF -f <(tr ':' '\n' < "$target/aar-files.txt") > "$target/aar-files-testonly.txt" || true
  unpack "$target/aar-files-testonly.txt" "$target/test-classes"
fi

resargs=(); pkgs=()
while IFS= read -r name || [ -n "$name" ]; do
  dir="$target/aars/$name"
  [ -d "$dir/res" ] && resargs+=(-S "$dir/res")
  if [ -f "$dir/AndroidManifest.xml" ]; then
    p=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$p" ] && [ "$p" != "$pkg" ] && pkgs+=("$p")
  fi
done < "$target/aars/.list.classes"
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
  -S "$base/src/main/res" "${resargs[@]}" "${assets[@]}" --custom-package "$pkg" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/aapt/resources.ap_"

pdir="$target/generated-sources/r/${pkg//.//}"; mkdir -p "$pdir"
cat > "$pdir/BuildConfig.java" <<JAVA
package $pkg;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "$pkg";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
JAVA

mkdir -p "$target/test-classes/com/android/tools"
{
  echo "android_merged_manifest=$base/src/main/AndroidManifest.xml"
  echo "android_resource_apk=$target/aapt/resources.ap_"
  echo "android_custom_package=$pkg"
  if [ -d "$base/src/main/assets" ]; then echo "android_merged_assets=$base/src/main/assets"; fi
} > "$target/test-classes/com/android/tools/test_config.properties"
