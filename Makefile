LIBS := target/classes/libs
ARGS := -shared -s -Wall -Wl,--kill-at -Isrc/main/c -I$(dir $(realpath $(shell which javac)))../include src/main/c/PSUtils.c -lshlwapi

all:
	mkdir -p $(LIBS)
	x86_64-w64-mingw32-gcc -o $(LIBS)/PSUtils_x64.dll $(ARGS)
	i686-w64-mingw32-gcc -o $(LIBS)/PSUtils.dll $(ARGS)
	mvn -B package
