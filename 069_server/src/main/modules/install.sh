#!/bin/sh
# Lays out the modules folder the server loads from its config directory DIR (after `mvn install`):
# DIR/modules/<id>/module.xml, plugins/<bundle>_<version>.jar (the parts' bundles that module.xml names) and
# install/database (the parts' migration scripts); the parts on the server's own classpath go to
# DIR/modules/framework/shared, whose exports the frameworks share with the server. From Maven Central (framework/pom.xml):
# the third-party libraries the framework module.xml names, as bundles in DIR/modules/framework/plugins, and
# DIR/war/bridge.war, the Equinox servlet bridge with the framework bundles each servlet runs (not signed: the server's
# own start refuses it at its signature check).
# Usage: sh 069_server/src/main/modules/install.sh DIR
set -e
root=$(cd "$(dirname "$0")/../../../.." && pwd)
mkdir -p "${1:?config directory}"
out="$(cd "$1" && pwd)/modules"
rm -rf "$out/framework/plugins" # the third-party libraries of this version only
mvn -q -B -f "$root/069_server/src/main/modules/framework/pom.xml" package -Dout="$(cd "$1" && pwd)"
mkdir -p "$out/../war" "$out/../.framework/bridge/WEB-INF/eclipse/configuration"
echo "# each servlet's framework reads its own config.ini, in conf/<servlet>" > "$out/../.framework/bridge/WEB-INF/eclipse/configuration/config.ini"
# the launcher's settings: none of the server's own osgi/eclipse properties, the web application's class loader as parent
printf 'osgi.*=@null\norg.osgi.*=@null\neclipse.*=@null\nosgi.parentClassloader=app\nosgi.contextClassLoaderParent=app\n' > "$out/../.framework/bridge/WEB-INF/eclipse/launch.ini"
(cd "$out/../.framework/bridge" && jar cf ../../war/bridge.war .)
for m in "$root"/069_server/src/main/modules/*/; do
	id=$(basename "$m")
	mkdir -p "$out/$id/plugins"
	cp "$m/module.xml" "$out/$id/"
	for b in $(sed -n 's/.*<Bundle name="\([^"]*\)".*/\1/p' "$m/module.xml"); do
		jar=$(ls "$root"/*/target/"$b"_*.jar 2>/dev/null) || continue # a third-party library, laid out above
		cp "$jar" "$out/$id/plugins/"
		install="${jar%/target/*}/src/main/resources/install"
		if [ -d "$install" ]; then cp -r "$install" "$out/$id/"; fi
	done
done
mkdir -p "$out/framework/shared"
cd "$root/069_server"
for part in $(mvn -q -B dependency:list -DincludeScope=runtime -DincludeGroupIds=com.evleren.panel -DoutputFile=/dev/stdout | sed -n 's/.*com\.evleren\.panel:\([0-9a-z_]*\):jar.*/\1/p'); do
	cp "$root/$part"/target/*_*.jar "$out/framework/shared/"
done
