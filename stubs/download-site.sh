#!/usr/bin/env bash
# Stand-in for the whisper.cpp download locations: prepares a folder laid out like them, to be served
# with the JDK's jwebserver. Usage: stubs/download-site.sh DIR [version] [model]
#   DIR/v<version>/whisper-bin-x64.zip  holds Release/whisper-cli (a copy of stubs/whisper-cli)
#   DIR/ggml-<model>.bin                any model file; the stand-in whisper-cli does not read it
set -eu
dir=$1 version=${2:-1.8.4} model=${3:-base}
here=$(cd "$(dirname "$0")" && pwd)
tmp=$(mktemp -d)
mkdir -p "$tmp/Release" "$dir/v$version"
cp "$here/whisper-cli" "$tmp/Release/whisper-cli"
(cd "$tmp" && jar --create --no-manifest --file "$tmp/whisper-bin-x64.zip" Release/whisper-cli)
mv "$tmp/whisper-bin-x64.zip" "$dir/v$version/whisper-bin-x64.zip"
echo "stand-in model $model" > "$dir/ggml-$model.bin"
rm -rf "$tmp"
echo "prepared $dir"
