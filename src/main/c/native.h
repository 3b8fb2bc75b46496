/* Shared helpers of the typeless2_chewing JNI library. */
#ifndef TYPELESS2_NATIVE_H
#define TYPELESS2_NATIVE_H

#include <jni.h>
#include <stddef.h>

/* A growable list of owned UTF-8 strings, handed to Java as byte[][]. */
typedef struct {
    char **items;
    int count, capacity;
} Strings;

void strings_add(Strings *list, const char *text);
void strings_free(Strings *list);
jobjectArray strings_to_java(JNIEnv *env, const Strings *list);

/* Growable text buffer. */
typedef struct {
    char *data;
    size_t length, capacity;
} Text;

void text_add(Text *text, const char *value);
void text_addn(Text *text, const char *value, size_t length);
void text_addf(Text *text, const char *format, ...);
const char *text_str(Text *text);
void text_free(Text *text);

char *java_bytes(JNIEnv *env, jbyteArray bytes);
void throw_state(JNIEnv *env, const char *message);
void decimal(char *out, size_t size, double value);

/* One rerank path: the whole composition's text and reading with a score, plus the span whose
 * text it changes (start == end when it is the engine's own path). */
typedef struct {
    char *text, *reading, *replacement;
    int start, end;
    double score;
} RerankPath;

/* Registers a task owning the given paths and returns its id (never 0). */
jlong rerank_register(RerankPath *paths, int count);
/* Copies the span and replacement of the path the stand-in chose. Returns 0 when the task is gone,
 * not run yet, or chose the engine's own path. */
int rerank_chosen(jlong task, int *start, int *end, char **replacement);

#endif
