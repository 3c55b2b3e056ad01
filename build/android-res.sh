#!/usr/bin/env bash
# Runs in generate-sources, after Maven copied the AndroidX and Material AARs to target/aars:
# unpacks their classes for kotlinc, javac and surefire, links their resources and the app's with
# Debian's aapt2 at the numbers the hand-written R.java gives, and tells Robolectric where the
# linked resources are.
set -euo pipefail
t=target
rm -rf $t/res $t/gen
mkdir -p $t/res $t/gen $t/classes $t/test-classes/com/android/tools
libs=""
pkgs=""
for aar in $t/aars/*.aar; do
  d=$t/res/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  case $aar in *monitor*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $out; fi
  if [ -d "$d/res" ]; then
    aapt2 compile --dir "$d/res" -o "$d.zip"
    libs="$libs -R $d.zip"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done

# One line a resource of R.java, such as click.puresourcing.app:id/toolbar = 0x7f0801b7.
awk '/static final class/ { type = $5 }
  /public static int/ { name = $4; if (type == "style") gsub("_", ".", name)
    printf "click.puresourcing.app:%s/%s = 0x%x\n", type, name, $6 }' \
  src/main/java/click/puresourcing/app/R.java > $t/stable-ids.txt

aapt2 compile --dir src/main/res -o $t/res/app.zip
aapt2 link -o $t/app.ap_ -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml $libs -R $t/res/app.zip --auto-add-overlay \
  --stable-ids $t/stable-ids.txt --extra-packages "${pkgs#:}" -A src/main/assets --java $t/gen
# The app keeps its hand-written R.java; the libraries' R classes are compiled here.
rm $t/gen/click/puresourcing/app/R.java
javac -nowarn -d $t/classes $(find $t/gen -name R.java)

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=click.puresourcing.app
PROPS
