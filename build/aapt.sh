#!/bin/bash
# Unpacks the aars (classes into target/classes, or target/test-classes for the test aars; res/ into aapt), zips the SDK's bundled folders
# into assets, runs Debian's aapt for R and target/resources.ap_, and makes the stand-in server's
# TLS key for the host names of stubs/hosts.
set -e
T=target
rm -rf $T/aar $T/assets
mkdir -p $T/aar $T/assets $T/classes $T/test-classes $T/generated-sources/r
RES=(); PKGS=()
for aar in $T/aars/*.aar; do
    d=$T/aar/$(basename $aar .aar)
    unzip -qo $aar -d $d
    [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
    [ -d $d/res ] && RES+=(-S $d/res)
    PKGS+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
for aar in $T/test-aars/*.aar; do
    unzip -qo -d $T/test-classes $aar classes.jar && unzip -qo -d $T/test-classes $T/test-classes/classes.jar
    rm -f $T/test-classes/classes.jar
done
cp -r src/main/assets/. $T/assets/
for z in src/main/zips/*/; do
    [ -d "$z" ] && (cd $z && zip -qr -X $OLDPWD/$T/assets/$(basename $z).zip .)
done
aapt package -f -m --auto-add-overlay --extra-packages $(IFS=:; echo "${PKGS[*]}") \
    -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" -A $T/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
if [ ! -f $T/stubserver.jks ]; then
    SAN=$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' stubs/hosts)
    keytool -genkeypair -keystore $T/stubserver.jks -storepass stubserver -keypass stubserver -alias stubserver \
        -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubserver -ext SAN=$SAN
fi
