/*
 * Stand-in for the coin pusher's native engine (libcoin-jni): not the real engine. It draws
 * nothing. It keeps what Java sends it (every game event in order, the surface size, the pause
 * flag, the frames rendered, the object passed to setup as a global reference) and the coin
 * count: at setup it starts from what GameMain prepared (initial + daily + generated + login
 * bonus coins, read through its getters), a touch-down drops one coin while coins are left and
 * the game runs, event 18 adds the coins generated while away, and setCoinCount(a, b) sets a + b.
 * Event 26, the engine's part of a login, sets the coins to P1 (the server's count) plus the bonus
 * P2 and moves slot 1's mark to P1; slot 0 (the coins gained this play) is left as it is.
 * Delta slot N reads the coins gained since slot N's mark (both marks start at the initial coins)
 * and addDeltaCoinCount(N, d) moves that mark by d. saveData/loadData keep and restore the coins,
 * the maximum and the marks. On event 40 it reads the ranking text atlas through getTexture and
 * counts its lines. Back key, bingo, items and debug calls answer "not handled". The
 * launcher and the tests read what it keeps through standin.host.GameEngine.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "events.h"

#define FN(name) Java_jp_co_cyberagent_coinplaza_coinpusher_JNILib_##name

struct data {
    double coins, max, mark[2];
};

static jobject game;
static struct data now, saved;
static int has_saved, paused, width, height;
static long frames, drops, text_lines;

static void set_coins(double coins) {
    now.coins = coins;
    if (coins > now.max) {
        now.max = coins;
    }
}

static int get_int(JNIEnv *env, jobject obj, const char *name) {
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, "()I");
    return method ? (*env)->CallIntMethod(env, obj, method) : 0;
}

JNIEXPORT jboolean JNICALL FN(setup)(JNIEnv *env, jclass cls, jobject main) {
    if (game) {
        (*env)->DeleteGlobalRef(env, game);
    }
    game = main ? (*env)->NewGlobalRef(env, main) : NULL;
    if (main) {
        int initial = get_int(env, main, "getInitialCoin");
        memset(&now, 0, sizeof now);
        now.mark[0] = now.mark[1] = initial;
        set_coins(initial + get_int(env, main, "getDailyCoin") + get_int(env, main, "getGeneratedCoin")
                + get_int(env, main, "getLoginBonus"));
    }
    paused = 0;
    frames = drops = text_lines = 0;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(shutdown)(JNIEnv *env, jclass cls) {
    if (game) {
        (*env)->DeleteGlobalRef(env, game);
        game = NULL;
    }
}

JNIEXPORT void JNICALL FN(resize)(JNIEnv *env, jclass cls, jint w, jint h) {
    width = w;
    height = h;
}

JNIEXPORT void JNICALL FN(saveData)(JNIEnv *env, jclass cls) {
    saved = now;
    has_saved = 1;
}

JNIEXPORT void JNICALL FN(loadData)(JNIEnv *env, jclass cls) {
    if (has_saved) {
        now = saved;
    }
}

JNIEXPORT void JNICALL FN(pause)(JNIEnv *env, jclass cls) {
    paused = 1;
}

JNIEXPORT void JNICALL FN(resume)(JNIEnv *env, jclass cls) {
    paused = 0;
}

JNIEXPORT jboolean JNICALL FN(isPausing)(JNIEnv *env, jclass cls) {
    return paused ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(onTouch)(JNIEnv *env, jclass cls, jfloat x, jfloat y) {
    if (paused || now.coins < 1) {
        return JNI_FALSE;
    }
    set_coins(now.coins - 1);
    drops++;
    return JNI_TRUE;
}

JNIEXPORT jdouble JNICALL FN(getCoinCount)(JNIEnv *env, jclass cls) {
    return now.coins;
}

JNIEXPORT jdouble JNICALL FN(getMaxCoinCount)(JNIEnv *env, jclass cls) {
    return now.max;
}

JNIEXPORT void JNICALL FN(setMaxCoinCount)(JNIEnv *env, jclass cls, jdouble max) {
    now.max = max;
}

JNIEXPORT void JNICALL FN(setStatus)(JNIEnv *env, jclass cls, jint status, jboolean sound, jboolean flash) {
}

JNIEXPORT void JNICALL FN(addCoin)(JNIEnv *env, jclass cls, jfloat delta) {
    set_coins(now.coins + delta);
}

JNIEXPORT void JNICALL FN(addDeltaCoinCount)(JNIEnv *env, jclass cls, jint slot, jdouble delta) {
    if (slot == 0 || slot == 1) {
        now.mark[slot] += delta;
    }
}

JNIEXPORT jdouble JNICALL FN(getDeltaCoinCount)(JNIEnv *env, jclass cls, jint slot) {
    return slot == 0 || slot == 1 ? now.coins - now.mark[slot] : 0;
}

JNIEXPORT void JNICALL FN(setCoinCount)(JNIEnv *env, jclass cls, jdouble coins, jdouble added) {
    set_coins(coins + added);
}

JNIEXPORT void JNICALL FN(render)(JNIEnv *env, jclass cls) {
    frames++;
}

JNIEXPORT jboolean JNICALL FN(pressBackKey)(JNIEnv *env, jclass cls) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(clickBingo)(JNIEnv *env, jclass cls) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL FN(closeBingo)(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL FN(closeTutorial)(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL FN(sendGameEvent)(JNIEnv *env, jclass cls, jint type, jint p1, jint p2, jint p3, jint p4,
        jstring str) {
    const char *text = str ? (*env)->GetStringUTFChars(env, str, NULL) : NULL;
    size_t size = 80 + (text ? strlen(text) : 0);
    char *line = malloc(size);
    snprintf(line, size, "%d %d %d %d %d%s%s\n", type, p1, p2, p3, p4, text ? " " : "", text ? text : "");
    if (text) {
        (*env)->ReleaseStringUTFChars(env, str, text);
    }
    keep(line);
    free(line);
    if (type == 18) {
        set_coins(now.coins + p1);
    } else if (type == 26) {
        set_coins(p1 + p2);
        now.mark[1] = p1;
    } else if (type == 40 && game) {
        /* The ranking lines are ready: read the text atlas and count the lines drawn into it. */
        jmethodID get = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, game), "getTexture",
                "()Ljp/co/cyberagent/common/texture/Texture;");
        jobject texture = get ? (*env)->CallObjectMethod(env, game, get) : NULL;
        text_lines = 0;
        if (texture) {
            jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, texture), "sprites", "Ljava/util/List;");
            jobject sprites = (*env)->GetObjectField(env, texture, field);
            jmethodID size = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, sprites), "size", "()I");
            text_lines = (*env)->CallIntMethod(env, sprites, size);
        }
    }
}

JNIEXPORT jboolean JNICALL FN(canUseItem)(JNIEnv *env, jclass cls) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL FN(useItem)(JNIEnv *env, jclass cls, jint item) {
}

JNIEXPORT void JNICALL FN(clickItem)(JNIEnv *env, jclass cls) {
}

JNIEXPORT jint JNICALL FN(clickDebug)(JNIEnv *env, jclass cls, jint mode, jint param) {
    return 0;
}

/* For the host: the events sent since the last call, one "id p1 p2 p3 p4 [text]" line each. */
JNIEXPORT jstring JNICALL Java_standin_host_GameEngine_takeEvents(JNIEnv *env, jclass cls) {
    return take_events(env);
}

/* For the host: setup, pause flag, coins, maximum, delta slots, drops, atlas lines, surface, frames. */
JNIEXPORT jstring JNICALL Java_standin_host_GameEngine_state(JNIEnv *env, jclass cls) {
    char state[256];
    snprintf(state, sizeof state,
            "setup=%d paused=%d coins=%.0f max=%.0f delta=%.0f,%.0f drops=%ld text=%ld surface=%dx%d frames=%ld",
            game != NULL, paused, now.coins, now.max, now.coins - now.mark[0], now.coins - now.mark[1], drops,
            text_lines, width, height, frames);
    return (*env)->NewStringUTF(env, state);
}
