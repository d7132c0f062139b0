/*
 * Stand-in for the game's native engine (libtownship.so), which is not part of this project.
 * Each JNI method prints one line "engine: Class.method(args)" through Java's System.out and
 * answers plainly; the Java system property "engine.<method>" replaces an answer.
 */
#ifndef ENGINE_H
#define ENGINE_H
#include <jni.h>

#define FN(ret, cls, m) JNIEXPORT ret JNICALL Java_##cls##_##m

/* Prints "engine: name(args)"; fmt has one letter an argument: s String, i int, z boolean, o Object. */
void say(JNIEnv *env, const char *name, const char *fmt, ...);
/* The answer of a method: the system property engine.<method>, or the given default. */
jstring answer_str(JNIEnv *env, const char *method, const char *def);
jint answer_int(JNIEnv *env, const char *method, jint def);
jboolean answer_bool(JNIEnv *env, const char *method, jboolean def);

#endif
