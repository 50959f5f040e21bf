#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies left in target/aars
# (their classes into target/classes), derives the emoji drawables and their fixed ids from
# app.emoji.ids.EmojiResourceIds, and has Debian's aapt make R and target/resources.ap_.
set -euo pipefail
t=target
rm -rf $t/aar $t/res $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/generated-sources/r
cp -r src/main/res $t/res

res=(-S $t/res)
packages=()
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d $t/classes
  done
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

# Every field of EmojiResourceIds is a drawable of the same name, pinned to the field's value;
# all of them show the one placeholder image.
pairs=$(grep -oE '\b[a-z][a-z0-9_]* = [0-9]+;' src/main/java/app/emoji/ids/EmojiResourceIds.java | tr -d ';')
{
  echo '<resources>'
  echo "$pairs" | awk '{printf "    <public type=\"drawable\" name=\"%s\" id=\"0x%x\"/>\n", $1, $3}'
  echo '</resources>'
} > $t/res/values/public.xml
{
  echo '<resources>'
  echo "$pairs" | awk '{printf "    <item type=\"drawable\" name=\"%s\">@drawable/emoji_placeholder</item>\n", $1}'
  echo '</resources>'
} > $t/res/values/emoji.xml

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A src/main/assets \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
