/*
 * Stand-in for the title scene's native engine (libcoinplaza-jni): not the real engine. It draws
 * nothing and calls no Java method. It keeps what Java sends it (every game event in order, the
 * surface size, the pause flag, the frames rendered and the object passed to setup, as a global
 * reference), answers touches, the back key and debug calls with "not handled", and works out
 * levels with a plain formula. The launcher and the tests read what it keeps through
 * standin.host.TitleEngine.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "events.h"

static jobject game;
static int paused, width, height;
static long frames;

JNIEXPORT void JNICALL Java_jp_co_cyberagent_coinplaza_gl_JNILib_sendGameEvent(
        JNIEnv *env, jclass cls, jint type, jint a1, jint a2, jint a3, jstring str) {
    const char *text = str ? (*env)->GetStringUTFChars(env, str, NULL) : NULL;
    size_t size = 64 + (text ? strlen(text) : 0);
    char *line = malloc(size);
    snprintf(line, size, "%d %d %d %d%s%s\n", type, a1, a2, a3, text ? " " : "", text ? text : "");
    if (text) {
        (*env)->ReleaseStringUTFChars(env, str, text);
    }
    keep(line);
    free(line);
}

JNIEXPORT jboolean JNICALL Java_jp_co_cyberagent_coinplaza_gl_JNILib_setup(JNIEnv *env, jclass cls, jobject lib) {
    pthread_mutex_lock(&lock);
    if (game) {
        (*env)->DeleteGlobalRef(env, game);
    }
    game = lib ? (*env)->NewGlobalRef(env, lib) : NULL;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_jp_co_cyberagent_coinplaza_gl_JNILib_shutdown(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    if (game) {
        (*env)->DeleteGlobalRef(env, game);
        game = NULL;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_jp_co_cyberagent_coinplaza_gl_JNILib_resize(JNIEnv *env, jclass cls, jint w, jint h, jfloat scale) {
    width = w;
    height = h;
}

JNIEXPORT jboolean JNICALL Java_jp_co_cyberagent_coinplaza_gl_JNILib_onTouch(JNIEnv *env, jclass cls, jint ev, jfloat x, jfloat y) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_jp_co_cyberagent_coinplaza_gl_JNILib_pressBackKey(JNIEnv *env, jclass cls) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_jp_co_cyberagent_coinplaza_gl_JNILib_render(JNIEnv *env, jclass cls) {
    frames++;
}

JNIEXPORT void JNICALL Java_jp_co_cyberagent_coinplaza_gl_JNILib_pause(JNIEnv *env, jclass cls) {
    paused = 1;
}

JNIEXPORT jboolean JNICALL Java_jp_co_cyberagent_coinplaza_gl_JNILib_isPausing(JNIEnv *env, jclass cls) {
    return paused ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_jp_co_cyberagent_coinplaza_gl_JNILib_resume(JNIEnv *env, jclass cls) {
    paused = 0;
}

JNIEXPORT jint JNICALL Java_jp_co_cyberagent_coinplaza_gl_JNILib_clickDebug(JNIEnv *env, jclass cls, jint x, jint y) {
    return 0;
}

/* One level for every 100 coins, from level 1 up to 99. */
JNIEXPORT jint JNICALL Java_jp_co_cyberagent_coinplaza_gl_JNILib_calcLevel(JNIEnv *env, jclass cls, jint coins) {
    int level = coins <= 0 ? 1 : 1 + coins / 100;
    return level > 99 ? 99 : level;
}

/* For the host: the events sent since the last call, one "id p1 p2 p3 [text]" line each. */
JNIEXPORT jstring JNICALL Java_standin_host_TitleEngine_takeEvents(JNIEnv *env, jclass cls) {
    return take_events(env);
}

/* For the host: whether setup was given an object, the pause flag, the surface and frame count. */
JNIEXPORT jstring JNICALL Java_standin_host_TitleEngine_state(JNIEnv *env, jclass cls) {
    char state[128];
    snprintf(state, sizeof state, "setup=%d paused=%d surface=%dx%d frames=%ld", game != NULL, paused, width,
            height, frames);
    return (*env)->NewStringUTF(env, state);
}
