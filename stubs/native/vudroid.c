/*
 * Stand-in for VuDroid's native PDF library "vudroid", which can't be had.
 * VuDroidLibraryLoader loads it before the PDF codec (the PdfContext stand-in) opens a document;
 * that stand-in calls no native method, so the library only has to exist.
 */
#include <jni.h>
