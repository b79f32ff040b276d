#!/bin/sh
# Stand-in for dex2jar's d2j-dex2jar.sh: runs dex2jar from Maven Central
# (de.femtopedia.dex2jar:dex-tools, whose jars the build puts in lib/ beside this script) on the
# given classes.dex and writes classes-dex2jar.jar into the working directory.
dir=$(dirname "$0")
dex="$1"
name=$(basename "$dex" .dex)
exec java -cp "$dir/lib/*" com.googlecode.dex2jar.tools.Dex2jarCmd --force -o "$name-dex2jar.jar" "$dex"
