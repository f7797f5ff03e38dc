/*
 * Stand-in for the card-reader vendor's native library "swiperctrl", which can't be had.
 * SwiperController loads it in a static initializer; its one native method, encryptPwd,
 * has no caller, so the library only has to exist.
 */
#include <jni.h>
