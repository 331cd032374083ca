/*
 * Stand-in for libevbridge, the native trackpad/clock renderer: it draws nothing and writes one
 * line to stderr per call with its arguments, so a run shows what the screen was told.
 */
#include <jni.h>
#include <stdio.h>

#define FN(name) Java_com_android_portal_Evbridge_##name

static void say_string(JNIEnv *env, const char *call, jstring value)
{
    const char *s = value != NULL ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    fprintf(stderr, "evbridge: %s(%s)\n", call, s != NULL ? s : "null");
    if (s != NULL)
        (*env)->ReleaseStringUTFChars(env, value, s);
}

JNIEXPORT void JNICALL FN(n_1init)(JNIEnv *env, jobject thiz)
{
    fprintf(stderr, "evbridge: init\n");
}

JNIEXPORT void JNICALL FN(n_1hide)(JNIEnv *env, jobject thiz)
{
    fprintf(stderr, "evbridge: hide trackpad screen\n");
}

JNIEXPORT void JNICALL FN(n_1show)(JNIEnv *env, jobject thiz)
{
    fprintf(stderr, "evbridge: show trackpad screen\n");
}

JNIEXPORT void JNICALL FN(n_1run)(JNIEnv *env, jobject thiz)
{
    fprintf(stderr, "evbridge: run\n");
}

JNIEXPORT void JNICALL FN(n_1setTimeFormat)(JNIEnv *env, jobject thiz, jstring format)
{
    say_string(env, "time format", format);
}

JNIEXPORT void JNICALL FN(n_1setTouchpadParams)(JNIEnv *env, jobject thiz, jint xslope,
                                                jint xoffset, jint yslope, jint yoffset)
{
    fprintf(stderr, "evbridge: touchpad params(%d, %d, %d, %d)\n", xslope, xoffset, yslope,
            yoffset);
}

JNIEXPORT void JNICALL FN(n_1setDeviceOrientation)(JNIEnv *env, jobject thiz, jint val)
{
    fprintf(stderr, "evbridge: orientation(%d)\n", val);
}

JNIEXPORT void JNICALL FN(n_1hidePasswordChar)(JNIEnv *env, jobject thiz)
{
    fprintf(stderr, "evbridge: hide password char\n");
}

JNIEXPORT void JNICALL FN(n_1clockChange)(JNIEnv *env, jobject thiz)
{
    fprintf(stderr, "evbridge: clock change\n");
}

JNIEXPORT void JNICALL FN(n_1setLocale)(JNIEnv *env, jobject thiz, jstring locale)
{
    say_string(env, "locale", locale);
}

JNIEXPORT void JNICALL FN(n_1redraw)(JNIEnv *env, jobject thiz)
{
    fprintf(stderr, "evbridge: redraw\n");
}

JNIEXPORT void JNICALL FN(n_1setCallState)(JNIEnv *env, jobject thiz, jstring state)
{
    say_string(env, "call state", state);
}

JNIEXPORT void JNICALL FN(n_1term)(JNIEnv *env, jobject thiz)
{
    fprintf(stderr, "evbridge: term\n");
}
