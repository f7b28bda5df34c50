/*
 * Part of the native engine stand-ins (coinplaza-jni.c, coin-jni.c): the log of the events Java
 * sent, one line each, that the host takes. Each library that includes it keeps its own log.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *events;
static size_t length, capacity;

static void keep(const char *line) {
    size_t n = strlen(line);
    pthread_mutex_lock(&lock);
    if (length + n + 1 > capacity) {
        capacity = (length + n + 1) * 2;
        events = realloc(events, capacity);
    }
    memcpy(events + length, line, n + 1);
    length += n;
    pthread_mutex_unlock(&lock);
}

/* The lines kept since the last call, as a Java string; the log starts empty again. */
static jstring take_events(JNIEnv *env) {
    pthread_mutex_lock(&lock);
    jstring taken = (*env)->NewStringUTF(env, events ? events : "");
    length = 0;
    if (events) {
        events[0] = '\0';
    }
    pthread_mutex_unlock(&lock);
    return taken;
}
