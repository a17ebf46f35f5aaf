#!/usr/bin/env bash
# Called by Maven (generate-sources). Maven puts no AAR on a class path: this unpacks each AAR's
# classes.jar into the class folder, then makes R and the resource apk with Debian's aapt.
set -euo pipefail
out=$1
root=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out/classes" "$out/aar" "$out/generated-sources/r"
res_args=()
packages=()
for aar in "$out"/aars/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir="$out/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -x "META-INF/*" -d "$out/classes" || [ $? -eq 11 ]; fi
  fi
  # an AAR whose code reads its own R class gives its res/ and package to aapt
  case "$name" in
    subsampling-scale-image-view-*)
      res_args+=(-S "$dir/res")
      packages+=(com.davemorrissey.labs.subscaleview) ;;
    core-[0-9]*)
      # this aapt cannot compile core's res (API 31 attributes); its code (ViewCompat, used by
      # ViewPager) reads only its ids, as view tag keys, so aapt gets those ids alone
      mkdir -p "$dir/ids-res/values"
      { echo '<resources>'; unzip -p "$aar" R.txt | awk '$2=="id"{print "<item type=\"id\" name=\""$3"\"/>"}'; echo '</resources>'; } > "$dir/ids-res/values/ids.xml"
      res_args+=(-S "$dir/ids-res")
      packages+=(androidx.core) ;;
  esac
done
extra=()
[ ${#packages[@]} -gt 0 ] && extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
aapt package -f -m --non-constant-id --auto-add-overlay \
  -J "$out/generated-sources/r" \
  -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res_args[@]}" \
  -A "$root/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${extra[@]}" \
  -F "$out/resources.ap_"
