/*
 * Stand-in for libevbridge, the native trackpad/clock renderer: it draws nothing and writes one
 * line to stderr per call with its arguments, so a run shows what the screen was told.
 */
#include <jni.h>
#include <stdio.h>

#define FN(name) Java_com_android_portal_Evbridge_##name

/* a call without arguments: one fixed line */
#define SAY(name, line) \
    JNIEXPORT void JNICALL FN(name)(JNIEnv *env, jobject thiz) \
    { \
        fprintf(stderr, "evbridge: " line "\n"); \
    }

/* a call with a string: its name and the string */
#define SAY_STRING(name, call) \
    JNIEXPORT void JNICALL FN(name)(JNIEnv *env, jobject thiz, jstring value) \
    { \
        const char *s = value != NULL ? (*env)->GetStringUTFChars(env, value, NULL) : NULL; \
        fprintf(stderr, "evbridge: " call "(%s)\n", s != NULL ? s : "null"); \
        if (s != NULL) \
            (*env)->ReleaseStringUTFChars(env, value, s); \
    }

SAY(n_1init, "init")
SAY(n_1hide, "hide trackpad screen")
SAY(n_1show, "show trackpad screen")
SAY(n_1run, "run")
SAY(n_1hidePasswordChar, "hide password char")
SAY(n_1clockChange, "clock change")
SAY(n_1redraw, "redraw")
SAY(n_1term, "term")
SAY_STRING(n_1setTimeFormat, "time format")
SAY_STRING(n_1setLocale, "locale")
SAY_STRING(n_1setCallState, "call state")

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
