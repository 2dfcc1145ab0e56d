#!/usr/bin/env bash
# Builds the example packages target/upgrade.jar and target/installer.jar from the compiled
# classes and the files in example/.
set -e
cd "$(dirname "$0")/.."
mvn -B -q compile
work=target/example
rm -rf "$work" && mkdir -p "$work"
cp example/update.properties example/payload.sh "$work"
javac -cp target/classes -d "$work" example/ExampleInstaller.java

printf 'Main-Class: dtv.installer.UpgraderMain\nDefault-Extract-Directory-Linux: %s\n' "$PWD/target" > "$work/upgrade.mf"
jar cfm target/upgrade.jar "$work/upgrade.mf" -C target/classes dtv -C "$work" update.properties -C "$work" payload.sh

printf 'Main-Class: dtv.installer.util.Extractor\nInstaller-Class: ExampleInstaller\nDefault-Extract-Directory-Linux: %s\n\nName: payload.sh\nmode: 755\n' "$PWD/target/installed" > "$work/installer.mf"
jar cfm target/installer.jar "$work/installer.mf" -C target/classes dtv -C "$work" ExampleInstaller.class -C "$work" payload.sh
