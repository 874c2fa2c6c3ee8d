# Unpacks the AARs, merges their classes and compiles the app's resources with Debian's aapt.
set -e
b=${1:-target}; t=$b/aar; res=(); pk=()
for a in $t/*.aar; do d=${a%.aar}; rm -rf $d; mkdir -p $d; (cd $d && unzip -qo ../$(basename $a) classes.jar 'res/*' AndroidManifest.xml 2>/dev/null || true)
  [ -d $d/res ] && sed -i "s|<id name=\([^/]*\)/>|<item type=\"id\" name=\1/>|g" $d/res/values/values.xml 2>/dev/null || true; [ -d $d/res ] && res+=(-S $d/res) && pk+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)); done
pk+=(com.bralevo.middle com.bralevo.gameplatform login.facebook.com.facebookloginsdk)
mkdir -p $b/generated-sources/r $b/aar/merged
aapt package -f -m --auto-add-overlay -J $b/generated-sources/r -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${res[@]}" \
  --extra-packages $(IFS=:; echo "${pk[*]}") -I /usr/share/android-framework-res/framework-res.apk -F $b/resources.ap_
mkdir -p $b/classes; for j in $t/*/classes.jar; do unzip -qo $j -x "META-INF/*" -d $b/classes; done
