#!/usr/bin/env bash
# Run by the Maven build (pom.xml) from the project folder: builds the JNI library
# libtypeless2_chewing.so for this machine into <build dir>/native and the app's assets into
# <build dir>/assets (the committed ones, Debian's libchewing3-data files and the manifests).
# Needs gcc, libchewing3-dev, libchewing3-data and libopus-dev.
set -euo pipefail
out=$1 jdk=$2
arch=$(gcc -print-multiarch)
mkdir -p "$out/native" "$out/assets"
gcc -shared -fPIC -O2 -o "$out/native/libtypeless2_chewing.so" src/main/c/*.c \
    -I"$jdk/include" -I"$jdk/include/linux" -I"/usr/include/$arch/chewing" -I/usr/include/opus \
    -lchewing -lopus -lm
# System.loadLibrary("chewing") looks for libchewing.so on java.library.path.
ln -sf "/usr/lib/$arch/libchewing.so" "$out/native/libchewing.so"

assets=$out/assets
rm -rf "$assets" && mkdir -p "$assets"
cp -r src/main/assets/. "$assets/"
cp /usr/share/libchewing/{dictionary.dat,index_tree.dat,pinyin.tab,swkb.dat,symbols.dat} "$assets/chewing/"
sha() { sha256sum "$1" | cut -d' ' -f1; }
{
    printf '{"files":['
    sep=
    for name in dictionary.dat index_tree.dat pinyin.tab swkb.dat symbols.dat phonetic_lexicon.tsv \
            mcbopomofo_lexicon.tsv mcbopomofo_associated.tsv conversational_unigrams.tsv bopomofo_char_readings.tsv; do
        printf '%s{"name":"%s","sha256":"%s"}' "$sep" "$name" "$(sha "$assets/chewing/$name")"
        sep=,
    done
    printf ']}\n'
} > "$assets/chewing/manifest.json"
printf '{"sha256":"%s","bytes":%s}\n' "$(sha "$assets/bigram/model.bin")" "$(stat -c %s "$assets/bigram/model.bin")" \
    > "$assets/bigram/manifest.json"
