#!/usr/bin/env bash
# Starts SonarQube 9.9 Community (unpacked under target/) with the plugin jar that `mvn package` built.
# Its Elasticsearch refuses root: run as root, it starts SonarQube as the user $SONAR_USER (created if missing).
set -euo pipefail
cd "$(dirname "$0")"
version=9.9.8.100196
home=target/sonarqube-$version
if [ ! -d "$home" ]; then
  mvn -B -ntp org.apache.maven.plugins:maven-dependency-plugin:3.6.1:unpack \
    -Dartifact=org.sonarsource.sonarqube:sonar-application:$version:zip -DoutputDirectory=target
fi
cp target/zalrolin-overview-report-plugin-*.jar "$home/extensions/plugins/"
start="cd '$PWD/$home' && exec java -jar lib/sonar-application-$version.jar"
if [ "$(id -u)" = 0 ]; then
  user=${SONAR_USER:-sonar}
  id "$user" >/dev/null 2>&1 || useradd -m "$user"
  chown -R "$user" "$home"
  exec su "$user" -c "$start"
fi
eval "$start"
