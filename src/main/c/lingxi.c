/*
 * LingxiNative — STAND-IN. The Lingxi reranker's neural model cannot be had here, so this part
 * runs no model: warm only checks that the stand-in model file is there, and run always keeps the
 * engine's own order (index 0, "before" equal to "after"). The task registry, the paths and the
 * Result layout are real, so the controller's whole rerank flow runs through it unchanged.
 */
#include "native.h"

#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MODEL_MAGIC "LINGXI-STANDIN 1"

typedef struct {
    jlong id;
    RerankPath *paths;
    int count, chosen, ran, cancelled;
} Task;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Task *tasks;
static int task_count, task_capacity;
static jlong next_id = 1;
static int model_loaded;

static void free_paths(RerankPath *paths, int count) {
    for (int i = 0; i < count; i++) {
        free(paths[i].text);
        free(paths[i].reading);
        free(paths[i].replacement);
    }
    free(paths);
}

jlong rerank_register(RerankPath *paths, int count) {
    pthread_mutex_lock(&lock);
    if (task_count == task_capacity) {
        task_capacity = task_capacity ? task_capacity * 2 : 8;
        tasks = realloc(tasks, sizeof(Task) * task_capacity);
    }
    Task *task = &tasks[task_count++];
    memset(task, 0, sizeof *task);
    task->id = next_id++;
    task->paths = paths;
    task->count = count;
    jlong id = task->id;
    pthread_mutex_unlock(&lock);
    return id;
}

/* Callers hold the lock. */
static Task *find(jlong id) {
    for (int i = 0; i < task_count; i++)
        if (tasks[i].id == id) return &tasks[i];
    return NULL;
}

int rerank_chosen(jlong id, int *start, int *end, char **replacement) {
    int found = 0;
    pthread_mutex_lock(&lock);
    Task *task = find(id);
    if (task && task->ran && !task->cancelled && task->chosen > 0 && task->chosen < task->count) {
        RerankPath *path = &task->paths[task->chosen];
        *start = path->start;
        *end = path->end;
        *replacement = strdup(path->replacement);
        found = 1;
    }
    pthread_mutex_unlock(&lock);
    return found;
}

JNIEXPORT void JNICALL Java_ai_welratec_typeless2_LingxiNative_cancel(JNIEnv *env, jclass type, jlong id) {
    pthread_mutex_lock(&lock);
    Task *task = find(id);
    if (task) task->cancelled = 1;
    pthread_mutex_unlock(&lock);
}

/* Closing an unknown or already closed task does nothing. */
JNIEXPORT void JNICALL Java_ai_welratec_typeless2_LingxiNative_close(JNIEnv *env, jclass type, jlong id) {
    pthread_mutex_lock(&lock);
    Task *task = find(id);
    if (task) {
        free_paths(task->paths, task->count);
        *task = tasks[--task_count];
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_ai_welratec_typeless2_LingxiNative_releaseModel(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    model_loaded = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_ai_welratec_typeless2_LingxiNative_nativeWarm(JNIEnv *env, jclass type,
        jbyteArray path) {
    char *name = java_bytes(env, path);
    FILE *file = name ? fopen(name, "rb") : NULL;
    char header[sizeof MODEL_MAGIC] = {0};
    int ok = file && fread(header, 1, strlen(MODEL_MAGIC), file) == strlen(MODEL_MAGIC)
            && memcmp(header, MODEL_MAGIC, strlen(MODEL_MAGIC)) == 0;
    if (file) fclose(file);
    free(name);
    if (!ok) {
        throw_state(env, "Lingxi model unreadable");
        return;
    }
    pthread_mutex_lock(&lock);
    model_loaded = 1;
    pthread_mutex_unlock(&lock);
}

/* Result layout: status, index, margin, milliseconds, text before, text after. */
JNIEXPORT jobjectArray JNICALL Java_ai_welratec_typeless2_LingxiNative_nativeRun(JNIEnv *env, jclass type,
        jlong id, jbyteArray context, jdouble interpolation, jdouble threshold) {
    struct timespec started, finished;
    clock_gettime(CLOCK_MONOTONIC, &started);
    Strings result = {0};
    char number[48];
    pthread_mutex_lock(&lock);
    Task *task = find(id);
    const char *status = !task ? "closed" : task->cancelled ? "cancelled"
            : !model_loaded ? "model_not_loaded" : task->count == 0 ? "no_paths" : "ok";
    double margin = 0;
    const char *text = task && task->count > 0 ? task->paths[0].text : "";
    if (task && strcmp(status, "ok") == 0) {
        task->ran = 1;
        task->chosen = 0;
        if (task->count > 1) margin = task->paths[0].score - task->paths[1].score;
    }
    strings_add(&result, status);
    strings_add(&result, "0");
    decimal(number, sizeof number, margin);
    strings_add(&result, number);
    clock_gettime(CLOCK_MONOTONIC, &finished);
    decimal(number, sizeof number, (finished.tv_sec - started.tv_sec) * 1e3
            + (finished.tv_nsec - started.tv_nsec) / 1e6);
    strings_add(&result, number);
    strings_add(&result, text);
    strings_add(&result, text);
    pthread_mutex_unlock(&lock);
    jobjectArray array = strings_to_java(env, &result);
    strings_free(&result);
    return array;
}

/* Flat triples of text, reading and score, the engine's own path first. */
JNIEXPORT jobjectArray JNICALL Java_ai_welratec_typeless2_LingxiNative_nativePaths(JNIEnv *env, jclass type,
        jlong id) {
    Strings result = {0};
    char number[48];
    pthread_mutex_lock(&lock);
    Task *task = find(id);
    for (int i = 0; task && i < task->count; i++) {
        strings_add(&result, task->paths[i].text);
        strings_add(&result, task->paths[i].reading);
        decimal(number, sizeof number, task->paths[i].score);
        strings_add(&result, number);
    }
    pthread_mutex_unlock(&lock);
    jobjectArray array = strings_to_java(env, &result);
    strings_free(&result);
    return array;
}
