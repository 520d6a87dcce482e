#!/usr/bin/env bash
# Builds and runs the tests: a fresh database backend_test on the local MariaDB (started if none
# runs), then Maven's build and tests.
set -e
cd "$(dirname "$0")/.."
bash scripts/db.sh backend_test
mvn -B test
