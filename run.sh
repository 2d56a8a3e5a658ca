#!/usr/bin/env bash
# Runs the add-on as Locus Map would: under Robolectric, with the Locus Map stand-in (stubs/test),
# one step per argument, in order. See README.md.
#   key=value            store a preference as the settings screen would
#   map=LAT,LON,ZOOM     set Locus's map
#   open                 open the add-on from Locus's menu
#   apps                 open the add-on from Android's app list (its settings)
#   tap=TEXT             tap the view (or preference) whose text or id name is TEXT
#   update               send one periodic update
#   notification=TEXT    tap the notification's action titled TEXT
#   detail=CODE          press the detail button of the received cache CODE
#   pickFolder=DIR       the folder Locus's folder picker answers with
#   pickDocument=FILE    the file Android's document picker answers with
#   fetch=URL            fetch a description's image link, as Locus does
#   wait=SECONDS         let time pass
set -eo pipefail
cd "$(dirname "$0")"
steps=$(mktemp)
trap 'rm -f "$steps"' EXIT
printf '%s\n' "$@" > "$steps"
# the Locus API library prints each Locus package that is not installed: left out
mvn -q test -Dtest=LocusMapRun -Dsurefire.failIfNoSpecifiedTests=false -Dlocus.run="$steps" -Dtest.redirect=false $RUN_OPTS \
    | grep -v '^LocusUtils - getAvailableVersions' 
