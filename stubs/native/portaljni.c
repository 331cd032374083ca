/*
 * Stand-in for libportaljni, the phone's display driver interface (a device): the natives of
 * PortalServiceJni only. The portal parameters are a register table indexed by the
 * PORTAL_PARAM_* ids, except the monitor's resolution list, which is appended to by each set of
 * PORTAL_PARAM_HDMI_RES_LIST_ENTRY and read back one entry per get. Each call writes a line to
 * stderr.
 */
#include <jni.h>
#include <stdio.h>

#define PORTAL_PARAM_HDMI_RES_LIST_CNT   7
#define PORTAL_PARAM_HDMI_RES_LIST_RST   8
#define PORTAL_PARAM_HDMI_RES_LIST_ENTRY 9
#define PORTAL_PARAM_NUM_OF              15
#define RES_LIST_MAX                     32

static jobject service_ref;
static int portal_regs[PORTAL_PARAM_NUM_OF] = {
    -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
static int params[PORTAL_PARAM_NUM_OF] = {
    -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
static int res_list[RES_LIST_MAX];
static int res_count;
static int res_next;
static int blank_state;

static int valid(int param)
{
    return param >= 0 && param < PORTAL_PARAM_NUM_OF;
}

JNIEXPORT jint JNICALL
Java_com_android_portal_PortalServiceJni_nativeInit(JNIEnv *env, jobject thiz, jobject ref)
{
    service_ref = (*env)->NewGlobalRef(env, ref);
    fprintf(stderr, "portaljni: init\n");
    return 0;
}

JNIEXPORT void JNICALL
Java_com_android_portal_PortalServiceJni_nativeTerm(JNIEnv *env, jobject thiz)
{
    if (service_ref != NULL) {
        (*env)->DeleteGlobalRef(env, service_ref);
        service_ref = NULL;
    }
    fprintf(stderr, "portaljni: term\n");
}

JNIEXPORT jint JNICALL
Java_com_android_portal_PortalServiceJni_nativeSetParameter(JNIEnv *env, jobject thiz,
                                                           jint param, jint value)
{
    if (!valid(param))
        return -1;
    params[param] = value;
    fprintf(stderr, "portaljni: set parameter %d = %d\n", param, value);
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_android_portal_PortalServiceJni_nativeGetParameter(JNIEnv *env, jobject thiz, jint param)
{
    if (!valid(param))
        return -1;
    fprintf(stderr, "portaljni: get parameter %d -> %d\n", param, params[param]);
    return params[param];
}

JNIEXPORT jint JNICALL
Java_com_android_portal_PortalServiceJni_nativePortalSetParameter(JNIEnv *env, jobject thiz,
                                                                 jint param, jint value)
{
    if (!valid(param))
        return -1;
    if (param == PORTAL_PARAM_HDMI_RES_LIST_ENTRY) {
        if (res_count == RES_LIST_MAX)
            return -1;
        res_list[res_count++] = value;
        fprintf(stderr, "portaljni: resolution list entry %d = %d\n", res_count - 1, value);
    } else if (param == PORTAL_PARAM_HDMI_RES_LIST_CNT) {
        /* keeps the first value entries: 0 empties the list */
        if (value >= 0 && value < res_count)
            res_count = value;
        fprintf(stderr, "portaljni: resolution list count = %d\n", res_count);
    } else if (param == PORTAL_PARAM_HDMI_RES_LIST_RST) {
        res_next = 0;
        fprintf(stderr, "portaljni: resolution list rewound\n");
    } else {
        portal_regs[param] = value;
        fprintf(stderr, "portaljni: set portal parameter %d = %d\n", param, value);
    }
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_android_portal_PortalServiceJni_nativePortalGetParameter(JNIEnv *env, jclass clazz,
                                                                 jint param)
{
    int value;

    if (!valid(param))
        return -1;
    if (param == PORTAL_PARAM_HDMI_RES_LIST_CNT)
        value = res_count;
    else if (param == PORTAL_PARAM_HDMI_RES_LIST_ENTRY)
        value = res_next < res_count ? res_list[res_next++] : -1;
    else
        value = portal_regs[param];
    fprintf(stderr, "portaljni: get portal parameter %d -> %d\n", param, value);
    return value;
}

JNIEXPORT jint JNICALL
Java_com_android_portal_PortalServiceJni_nativeBlankDisplay(JNIEnv *env, jclass clazz, jint param)
{
    blank_state = param;
    fprintf(stderr, "portaljni: blank display %d\n", blank_state);
    return 0;
}
