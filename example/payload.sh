#!/bin/sh
# Example payload, shipped in both example packages: shows where it runs and what lies beside it.
echo "payload running in $(pwd), given: $*"
ls "$(dirname "$0")"
