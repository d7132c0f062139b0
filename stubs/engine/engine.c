/*
 * Stand-in for the game's native engine (libtownship.so): the JNI functions of the Java side's
 * native methods. Each prints what it was given and answers plainly (README).
 */
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "engine.h"

static void append(char *buf, size_t size, const char *text) {
    size_t used = strlen(buf);
    snprintf(buf + used, size - used, "%s", text);
}

static void append_object(JNIEnv *env, char *buf, size_t size, jobject obj) {
    if (obj == NULL) { append(buf, size, "null"); return; }
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, string, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
    jstring text = (jstring) (*env)->CallStaticObjectMethod(env, string, valueOf, obj);
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    append(buf, size, chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
}

void say(JNIEnv *env, const char *name, const char *fmt, ...) {
    char line[8192] = "engine: ";
    char num[32];
    va_list args;
    append(line, sizeof line, name);
    append(line, sizeof line, "(");
    va_start(args, fmt);
    for (const char *f = fmt; *f; f++) {
        if (f != fmt) append(line, sizeof line, ", ");
        switch (*f) {
        case 'i': snprintf(num, sizeof num, "%d", va_arg(args, jint)); append(line, sizeof line, num); break;
        case 'z': append(line, sizeof line, va_arg(args, int) ? "true" : "false"); break;
        default: append_object(env, line, sizeof line, va_arg(args, jobject)); break;
        }
    }
    va_end(args);
    append(line, sizeof line, ")");
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jclass stream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

static jstring property(JNIEnv *env, const char *method) {
    char key[256];
    snprintf(key, sizeof key, "engine.%s", method);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, (*env)->NewStringUTF(env, key));
}

jstring answer_str(JNIEnv *env, const char *method, const char *def) {
    jstring value = property(env, method);
    return value != NULL ? value : (*env)->NewStringUTF(env, def);
}

jint answer_int(JNIEnv *env, const char *method, jint def) {
    jstring value = property(env, method);
    if (value == NULL) return def;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    jint result = (jint) strtol(chars, NULL, 0);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return result;
}

jboolean answer_bool(JNIEnv *env, const char *method, jboolean def) {
    jstring value = property(env, method);
    if (value == NULL) return def;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    jboolean result = strcmp(chars, "true") == 0 || strcmp(chars, "1") == 0;
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return result;
}

/* nativeGetPath(id): the game's folders under Sylarix.getExternalStoragePath(), as LogHelper's defaults. */
static jstring game_path(JNIEnv *env, jint id) {
    static const char *folders[] = {"saves/", "saves/cache/", "saves/download/", "logs/", "report"};
    jstring value = property(env, "nativeGetPath");
    if (value != NULL) return value;
    if (id < 0 || id > 4) return (*env)->NewStringUTF(env, "");
    jclass sylarix = (*env)->FindClass(env, "com/sylarix/lib/Sylarix");
    jmethodID get = (*env)->GetStaticMethodID(env, sylarix, "getExternalStoragePath", "()Ljava/lang/String;");
    jstring root = (jstring) (*env)->CallStaticObjectMethod(env, sylarix, get);
    char path[4096] = "";
    if (root != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, root, NULL);
        append(path, sizeof path, chars);
        (*env)->ReleaseStringUTFChars(env, root, chars);
        if (path[0] && path[strlen(path) - 1] != '/') append(path, sizeof path, "/");
    }
    append(path, sizeof path, folders[id]);
    return (*env)->NewStringUTF(env, path);
}

#if defined(__aarch64__)
#define ABI "arm64-v8a"
#elif defined(__arm__)
#define ABI "armeabi-v7a"
#elif defined(__x86_64__)
#define ABI "x86_64"
#else
#define ABI "x86"
#endif

/* com.sylarix.lib.Sylarix */
FN(void, com_sylarix_lib_Sylarix, nativeDisableInput)(JNIEnv *e, jclass c, jboolean a) { say(e, "Sylarix.nativeDisableInput", "z", a); }

/* com.sylarix.lib.SylarixNotifications */
FN(void, com_sylarix_lib_SylarixNotifications, nativeOnNotificationActivated)(JNIEnv *e, jclass c, jboolean a, jboolean b, jstring t, jstring u) { say(e, "SylarixNotifications.nativeOnNotificationActivated", "zzss", a, b, t, u); }
FN(void, com_sylarix_lib_SylarixNotifications, nativeOnNotificationReceived)(JNIEnv *e, jclass c, jboolean a, jboolean b, jstring u) { say(e, "SylarixNotifications.nativeOnNotificationReceived", "zzs", a, b, u); }

/* com.sylarix.lib.SylarixVideoAd */
#define AD_EVENT(m) FN(void, com_sylarix_lib_SylarixVideoAd, m)(JNIEnv *e, jclass c, jstring n) { say(e, "SylarixVideoAd." #m, "s", n); }
AD_EVENT(nativeOnInitService)
AD_EVENT(nativeOnVideoAdReward)
AD_EVENT(nativeOnVideoAdRewardUi)
AD_EVENT(nativeOnVideoAdFinishPlay)
AD_EVENT(nativeOnVideoAdCancelled)
AD_EVENT(nativeOnVideoAdFailed)
AD_EVENT(nativeOnVideoAdClicked)
FN(void, com_sylarix_lib_SylarixVideoAd, nativeCheckDelayedOnVideoAdWatch)(JNIEnv *e, jclass c) { say(e, "SylarixVideoAd.nativeCheckDelayedOnVideoAdWatch", ""); }
FN(void, com_sylarix_lib_SylarixVideoAd, nativeHideOverlay)(JNIEnv *e, jclass c) { say(e, "SylarixVideoAd.nativeHideOverlay", ""); }
FN(void, com_sylarix_lib_SylarixVideoAd, nativeOnVideoAdCrashByCode)(JNIEnv *e, jclass c) { say(e, "SylarixVideoAd.nativeOnVideoAdCrashByCode", ""); }
FN(jboolean, com_sylarix_lib_SylarixVideoAd, nativeShouldInitializeServiceOnStart)(JNIEnv *e, jclass c, jstring n) { say(e, "SylarixVideoAd.nativeShouldInitializeServiceOnStart", "s", n); return answer_bool(e, "nativeShouldInitializeServiceOnStart", JNI_FALSE); }

/* com.sylarix.lib.SylarixBilling */
FN(void, com_sylarix_lib_SylarixBilling, nativeOnDataResponse)(JNIEnv *e, jclass c, jobjectArray items) { say(e, "SylarixBilling.nativeOnDataResponse", "i", items == NULL ? 0 : (*e)->GetArrayLength(e, items)); }
FN(jboolean, com_sylarix_lib_SylarixBilling, nativeOnPurchaseResponse)(JNIEnv *e, jclass c, jboolean ok, jobject d) { say(e, "SylarixBilling.nativeOnPurchaseResponse", "zo", ok, d); return answer_bool(e, "nativeOnPurchaseResponse", JNI_FALSE); }
FN(void, com_sylarix_lib_SylarixBilling, nativeOnConsume)(JNIEnv *e, jclass c, jstring t) { say(e, "SylarixBilling.nativeOnConsume", "s", t); }
FN(void, com_sylarix_lib_SylarixBilling, nativeOnStoreDisconnected)(JNIEnv *e, jclass c) { say(e, "SylarixBilling.nativeOnStoreDisconnected", ""); }

/* com.sylarix.township.AnyChannel */
FN(void, com_sylarix_township_AnyChannel, nativePause)(JNIEnv *e, jclass c) { say(e, "AnyChannel.nativePause", ""); }
FN(void, com_sylarix_township_AnyChannel, nativeStartSession)(JNIEnv *e, jclass c) { say(e, "AnyChannel.nativeStartSession", ""); }
FN(void, com_sylarix_township_AnyChannel, nativeStopSession)(JNIEnv *e, jclass c) { say(e, "AnyChannel.nativeStopSession", ""); }
FN(void, com_sylarix_township_AnyChannel, nativeDestroy)(JNIEnv *e, jclass c) { say(e, "AnyChannel.nativeDestroy", ""); }
FN(jboolean, com_sylarix_township_AnyChannel, nativeIsLogin)(JNIEnv *e, jclass c) { say(e, "AnyChannel.nativeIsLogin", ""); return answer_bool(e, "nativeIsLogin", JNI_FALSE); }
FN(jstring, com_sylarix_township_AnyChannel, nativeGetChannelId)(JNIEnv *e, jclass c) { say(e, "AnyChannel.nativeGetChannelId", ""); return answer_str(e, "nativeGetChannelId", ""); }

/* com.sylarix.township.QuickSDKManager */
FN(void, com_sylarix_township_QuickSDKManager, nativeOnQuickSDKActionResult)(JNIEnv *e, jclass c, jint r) { say(e, "QuickSDKManager.nativeOnQuickSDKActionResult", "i", r); }
FN(void, com_sylarix_township_QuickSDKManager, nativeSetUserInfo)(JNIEnv *e, jclass c, jstring u, jstring ch) { say(e, "QuickSDKManager.nativeSetUserInfo", "ss", u, ch); }
FN(void, com_sylarix_township_QuickSDKManager, nativeCheckCurrentSuccessOrder)(JNIEnv *e, jclass c, jstring o) { say(e, "QuickSDKManager.nativeCheckCurrentSuccessOrder", "s", o); }
FN(void, com_sylarix_township_QuickSDKManager, nativeSetRealNameInfo)(JNIEnv *e, jclass c, jint age, jobject real) { say(e, "QuickSDKManager.nativeSetRealNameInfo", "io", age, real); }

/* com.sylarix.township.chukong */
FN(jstring, com_sylarix_township_chukong_CkCommon, nativeGetWXMiniGameAppId)(JNIEnv *e, jclass c) { say(e, "CkCommon.nativeGetWXMiniGameAppId", ""); return answer_str(e, "nativeGetWXMiniGameAppId", ""); }
FN(void, com_sylarix_township_chukong_CkBridge, nativeSetUserId)(JNIEnv *e, jclass c, jstring id, jstring ch) { say(e, "CkBridge.nativeSetUserId", "ss", id, ch); }
FN(void, com_sylarix_township_chukong_CkBridge, nativePayResult)(JNIEnv *e, jclass c, jstring p, jstring s) { say(e, "CkBridge.nativePayResult", "ss", p, s); }

/* com.sylarix.township.lib */
FN(void, com_sylarix_township_lib_SylarixShortcuts, nativeOnShortcut)(JNIEnv *e, jclass c, jstring a) { say(e, "SylarixShortcuts.nativeOnShortcut", "s", a); }
FN(jint, com_sylarix_township_lib_LogHelper, nativeGetLogFlags)(JNIEnv *e, jclass c) { say(e, "LogHelper.nativeGetLogFlags", ""); return answer_int(e, "nativeGetLogFlags", 0); }

#define MISC_STR(m, def) FN(jstring, com_sylarix_township_lib_Misc, m)(JNIEnv *e, jclass c) { say(e, "Misc." #m, ""); return answer_str(e, #m, def); }
#define MISC_BOOL(m) FN(jboolean, com_sylarix_township_lib_Misc, m)(JNIEnv *e, jclass c) { say(e, "Misc." #m, ""); return answer_bool(e, #m, JNI_FALSE); }
MISC_STR(nativeGameLanguage, "")
MISC_STR(nativeCityId, "")
MISC_STR(nativeBuildTime, __TIME__)
MISC_STR(nativeBuildDate, __DATE__)
MISC_STR(nativeBuildAbi, ABI)
MISC_STR(nativeDeviceId, "")
MISC_STR(nativeCountryTagByIp, "")
MISC_STR(nativePublicIp, "")
MISC_STR(nativeGetRenderer, "")
MISC_BOOL(nativeIsChineseJurisdiction)
MISC_BOOL(nativeIsSaving)
MISC_BOOL(nativeIsRunningUnderTeamcity)
FN(jstring, com_sylarix_township_lib_Misc, nativeGetPath)(JNIEnv *e, jclass c, jint id) { say(e, "Misc.nativeGetPath", "i", id); return game_path(e, id); }
FN(jstring, com_sylarix_township_lib_Misc, nativeCleanEmoji)(JNIEnv *e, jclass c, jstring s) { say(e, "Misc.nativeCleanEmoji", "s", s); return answer_str(e, "nativeCleanEmoji", ""); }
