#!/usr/bin/env bash
# Build step (run by Maven at generate-sources): unpacks every AAR's classes into target/classes,
# links the AARs' resources with the app's manifest into target/app.apk with aapt2, compiles their
# R classes, points Robolectric at the apk, and makes the localhost certificate of the server stand-in.
set -e
t=target; rm -rf $t/res $t/gen; mkdir -p $t/classes $t/res $t/gen $t/test-classes/com/android/tools
pkgs=(); res=()
for a in $t/aar/*.aar; do
  d=$t/res/$(basename $a .aar); mkdir -p $d
  unzip -qo $a classes.jar 'res/*' AndroidManifest.xml -d $d || true
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes
  [ -d $d/res ] || continue
  grep -rl 'android:lStar' $d/res | xargs -r sed -i '/android:lStar/d'
  aapt2 compile --dir $d/res -o $d.zip
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)); res+=(-R $d.zip)
done
aapt2 link -o $t/app.apk -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay --java $t/gen --extra-packages $(IFS=:; echo "${pkgs[*]}") "${res[@]}"
javac -nowarn -d $t/classes $(find $t/gen -name '*.java')
echo "android_resource_apk=$PWD/$t/app.apk" > $t/test-classes/com/android/tools/test_config.properties
[ -f $t/server.p12 ] || keytool -genkeypair -alias localhost -keyalg RSA -dname CN=localhost -ext san=dns:localhost \
  -validity 3650 -storetype PKCS12 -keystore $t/server.p12 -storepass changeit -keypass changeit
