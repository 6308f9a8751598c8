#!/usr/bin/env bash
# The part of the Android Gradle Plugin's work that a Robolectric test run needs, done for Maven.
# Run by maven-antrun-plugin in generate-sources, in two steps with the manifest merger between them:
#
#   android-prebuild.sh unpack BUILD_DIR FRAMEWORK_RES_APK
#     Unpacks every AAR that maven-dependency-plugin:build-classpath listed in
#     BUILD_DIR/aars-main.txt (compile+runtime) and BUILD_DIR/aars-all.txt (all scopes) into
#     BUILD_DIR/aars/{main,test}/NAME, makes library resources digestible for aapt v1 and the
#     API-29 framework-res.apk, and copies the classes of each AAR (classes.jar, libs/*.jar) into
#     BUILD_DIR/classes (test-only AARs: BUILD_DIR/test-classes), where kotlinc, javac and surefire
#     already look: Maven itself puts no AAR on a class path.
#
#   android-prebuild.sh link BUILD_DIR FRAMEWORK_RES_APK MERGED_MANIFEST APP_RES APP_ASSETS JAVAC APP_R_JAVA
#     Pins every resource of APP_RES that APP_R_JAVA (the project's own R.java, compiled as it is)
#     names to the value it has there (BUILD_DIR/public-res/values/public.xml). Keeps MERGED_MANIFEST as BUILD_DIR/AndroidManifest.xml (rewritten only when it changed), then
#     aapt v1 links the app's and all libraries' resources (and the app's assets) with it into
#     BUILD_DIR/resources.ap_ (Robolectric's android_resource_apk) and writes the app's R.java and
#     R.txt; an R.java for every library that has an R class (non-empty R.txt in its AAR) is made
#     from the two R.txt files; all R classes are compiled into BUILD_DIR/classes (test-only
#     libraries: BUILD_DIR/test-classes).
set -euo pipefail

step=$1
target=$2
framework=$3
aars=$target/aars

command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null || { echo "unzip not found: apt-get install -y unzip" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework not found: apt-get install -y android-framework-res" >&2; exit 1; }

# The AAR files; the test-only ones are those of aars-all.txt that aars-main.txt lacks
IFS=: read -r -a main_list <<<"$(cat "$target/aars-main.txt")"
IFS=: read -r -a all_list <<<"$(cat "$target/aars-all.txt")"
declare -A is_main=()
for f in "${main_list[@]}"; do [ -n "$f" ] && is_main[$f]=1; done
aar_dir() {  # AAR file -> "kind dir"
  local name kind
  name=$(basename "$1" .aar)
  if [ -n "${is_main[$1]:-}" ]; then kind=main; else kind=test; fi
  echo "$kind $aars/$kind/$name"
}

# ---------------------------------------------------------------------------------------------
if [ "$step" = unpack ]; then
  mkdir -p "$aars" "$target/classes" "$target/test-classes"
  # API level of framework-res.apk (29 for Debian's android-framework-res) and its attributes
  fw_api=$(aapt dump badging "$framework" 2>/dev/null | sed -n "s/^sdkVersion:'\([0-9]*\)'.*/\1/p")
  fw_attrs=$aars/framework-attrs.txt
  if [ ! -s "$fw_attrs" ]; then
    aapt dump resources "$framework" 2>/dev/null | grep -oE 'android:attr/[A-Za-z0-9_]+' \
      | sed 's#android:attr/##' | sort -u > "$fw_attrs"
  fi

  # Library resources that aapt v1 with an API-29 framework-res cannot take
  fix_library_res() {
    local res=$1 dir used unknown a
    # (a) configurations newer than framework-res, e.g. values-v31 of core-splashscreen
    for dir in "$res"/*/; do
      dir=${dir%/}
      if [[ ${dir##*/} =~ -v([0-9]+)$ ]] && [ "${BASH_REMATCH[1]}" -gt "$fw_api" ]; then rm -rf "$dir"; fi
    done
    # (b) aapt2's shorthand <id name="x"/> (activity, lifecycle, savedstate), and android: attrs
    #     that a styleable redeclares with a format (constraintlayout 2.2), which aapt v1 refuses
    find "$res" -path '*/values*/*.xml' -type f -exec \
      sed -i -E -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    # (c) android: attributes that framework-res lacks (android:lStar of core, API 31): a styleable
    #     entry becomes a local attr with the same R field name (ColorStateListItem_android_lStar,
    #     which core's bytecode reads); a style item or XML attribute using it is dropped.
    used=$(grep -rhoE '(name="android:[A-Za-z0-9_]+"|android:[A-Za-z0-9_]+=)' "$res" 2>/dev/null \
      | sed -E 's/^name="android:([A-Za-z0-9_]+)"$/\1/; s/^android:([A-Za-z0-9_]+)=$/\1/' | sort -u || true)
    unknown=$(comm -23 <(printf '%s\n' "$used") "$fw_attrs" | grep -v '^$' || true)
    for a in $unknown; do
      { grep -rlE "android:$a\b" "$res" || true; } | while read -r f; do
        perl -0pi -e "s#<attr name=\"android:$a\"\\s*/>#<attr name=\"android_$a\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>#g;
                      s#<item name=\"android:$a\">.*?</item>\\s*##gs;
                      s#\\sandroid:$a=\"[^\"]*\"##g" "$f"
      done
    done
  }

  for f in "${all_list[@]}"; do
    [ -n "$f" ] || continue
    read -r kind dir <<<"$(aar_dir "$f")"
    if [ ! -f "$dir/.unpacked" ]; then          # once per AAR version
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$f" -d "$dir"
      if [ -d "$dir/res" ]; then fix_library_res "$dir/res"; fi
      touch "$dir/.unpacked"
    fi
    if [ $kind = main ]; then out=$target/classes; else out=$target/test-classes; fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do   # every time: about a second in all
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
    done
  done
  exit 0
fi

# ---------------------------------------------------------------------------------------------
if [ "$step" = link ]; then
  manifest=$target/AndroidManifest.xml
  cmp -s "$4" "$manifest" || cp -f "$4" "$manifest"
  appres=$5
  assets=()
  if [ -d "$6" ]; then assets=(-A "$6"); fi
  javac=$7
  gen=$target/generated-sources/aapt
  apk=$target/resources.ap_
  res_dirs=()     # -S after the app's own res, which wins over every library
  for f in "${all_list[@]}"; do
    [ -n "$f" ] || continue
    read -r kind dir <<<"$(aar_dir "$f")"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_dirs+=(-S "$dir/res"); fi
  done
  app_pkg=$(grep -o 'package="[^"]*"' "$manifest" | head -1 | cut -d'"' -f2)

  # nothing to do when no input is newer than the last resource apk
  if [ -f "$apk" ] && [ -f "$target/classes/${app_pkg//.//}/R.class" ] && [ -z "$(find "$manifest" \
      "$appres" "$6" "$8" "$target/aars-all.txt" "$0" -newer "$apk" -print -quit 2>/dev/null)" ]; then
    exit 0
  fi

  # <public> for each resource of R.java that the app's res defines, so that aapt gives it R.java's value
  app_r_java=$8
  pub=$target/public-res/values
  mkdir -p "$pub"
  {
    echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
    awk '/static final class/ { type = $5 } /static final int [A-Za-z0-9_]+ = 0x/ { sub(/;/, "", $7); print type, $5, $7 }' "$app_r_java" |
    while read -r type name id; do
      # aapt v1 wants attr as the first type (0x01), where R.java has anim: anim stays unpinned
      [ "${id:4:2}" = 01 ] && continue
      case $type in
        drawable|layout|mipmap|navigation|raw|xml|font|anim) ls "$appres"/$type*/"$name".* >/dev/null 2>&1 || continue ;;
        id) grep -rqE "(@\+id/$name\"|type=\"id\" name=\"$name\")" "$appres" || continue ;;
        *) grep -rqE "<[a-z-]+ name=\"$name\"" "$appres"/values* 2>/dev/null || continue ;;
      esac
      echo "  <public type=\"$type\" name=\"$name\" id=\"$id\"/>"
    done
    echo '</resources>'
  } > "$pub/public.xml"

  rm -rf "$gen"; mkdir -p "$gen"
  aapt package -f -m --auto-add-overlay \
    -M "$manifest" -S "$appres" -S "$target/public-res" "${res_dirs[@]}" "${assets[@]}" \
    -I "$framework" \
    -J "$gen" --output-text-symbols "$target" \
    -F "$apk.tmp"
  mv -f "$apk.tmp" "$apk"

  # A library's R class, as AGP makes it: the symbols of the library's own R.txt, with the values
  # that the app's R.txt (aapt's --output-text-symbols) gives them.
  library_r() {  # package, library R.txt
    awk -v pkg="$1" '
      { sub(/\r$/, "") }
      FNR == NR { k = $2 " " $3; t[k] = $1
                  if ($1 == "int[]") { v = $0; sub(/^[^{]*/, "", v); val[k] = "new int[] " v } else val[k] = $4
                  next }
      { k = $2 " " $3
        if (!(k in val)) { missing++; next }   # old AARs also list the symbols of their dependencies
        if (!($2 in body)) order[n++] = $2
        body[$2] = body[$2] "        public static final " t[k] " " $3 " = " val[k] ";\n" }
      END { print "package " pkg ";\n\npublic final class R {"
            for (i = 0; i < n; i++) printf "    public static final class %s {\n%s    }\n", order[i], body[order[i]]
            print "}"
            if (missing) print pkg ": " missing " symbols of its R.txt are not resources of this app, left out" > "/dev/stderr" }' \
      "$target/R.txt" "$2"
  }
  main_r=()     # the app's own R is R.java of the sources, whose values public.xml pinned
  test_r=()
  for f in "${all_list[@]}"; do
    [ -n "$f" ] || continue
    read -r kind dir <<<"$(aar_dir "$f")"
    [ -s "$dir/R.txt" ] || continue
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    out=$gen/${pkg//.//}/R.java
    mkdir -p "$(dirname "$out")"
    library_r "$pkg" "$dir/R.txt" > "$out"
    if [ $kind = main ]; then main_r+=("$out"); else test_r+=("$out"); fi
  done
  "$javac" -nowarn -encoding UTF-8 -implicit:none --release 17 -d "$target/classes" "${main_r[@]}"
  if [ ${#test_r[@]} -gt 0 ]; then
    "$javac" -nowarn -encoding UTF-8 -implicit:none --release 17 -d "$target/test-classes" "${test_r[@]}"
  fi
  exit 0
fi

echo "usage: $0 unpack|link ..." >&2
exit 2
