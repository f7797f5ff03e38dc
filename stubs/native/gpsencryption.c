/*
 * Stand-in for the map vendor's native library "gpsencryption" (datum shift of GPS coordinates),
 * which can't be had. It leaves the coordinates as they are and reports success.
 */
#include <jni.h>

static jint keep(JNIEnv *env, jobject self, jintArray lonLat) {
    (void) env; (void) self; (void) lonLat;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_veltebex_mapapi_GeoPoint_ltMapGpsEncryption(JNIEnv *env, jobject self, jintArray lonLat) {
    return keep(env, self, lonLat);
}

JNIEXPORT jint JNICALL Java_com_veltebex_mapapi_Geocoder_ltMapGpsEncryption(JNIEnv *env, jobject self, jintArray lonLat) {
    return keep(env, self, lonLat);
}
