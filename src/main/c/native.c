/* Small helpers shared by the engine, the Opus encoder and the Lingxi stand-in. */
#include "native.h"

#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

void strings_add(Strings *list, const char *text) {
    if (list->count == list->capacity) {
        list->capacity = list->capacity ? list->capacity * 2 : 16;
        list->items = realloc(list->items, sizeof(char *) * list->capacity);
    }
    list->items[list->count++] = strdup(text ? text : "");
}

void strings_free(Strings *list) {
    for (int i = 0; i < list->count; i++) free(list->items[i]);
    free(list->items);
    list->items = NULL;
    list->count = list->capacity = 0;
}

jobjectArray strings_to_java(JNIEnv *env, const Strings *list) {
    jclass type = (*env)->FindClass(env, "[B");
    if (!type) return NULL;
    jobjectArray result = (*env)->NewObjectArray(env, list->count, type, NULL);
    for (int i = 0; result && i < list->count; i++) {
        jsize length = (jsize) strlen(list->items[i]);
        jbyteArray item = (*env)->NewByteArray(env, length);
        if (!item) return NULL;
        (*env)->SetByteArrayRegion(env, item, 0, length, (const jbyte *) list->items[i]);
        (*env)->SetObjectArrayElement(env, result, i, item);
        (*env)->DeleteLocalRef(env, item);
    }
    return result;
}

void text_addn(Text *text, const char *value, size_t length) {
    if (text->length + length + 1 > text->capacity) {
        text->capacity = (text->length + length + 1) * 2;
        text->data = realloc(text->data, text->capacity);
    }
    memcpy(text->data + text->length, value, length);
    text->length += length;
    text->data[text->length] = 0;
}

void text_add(Text *text, const char *value) { text_addn(text, value, strlen(value)); }

void text_addf(Text *text, const char *format, ...) {
    char buffer[128];
    va_list args;
    va_start(args, format);
    int length = vsnprintf(buffer, sizeof buffer, format, args);
    va_end(args);
    text_addn(text, buffer, length < (int) sizeof buffer ? (size_t) length : sizeof buffer - 1);
}

const char *text_str(Text *text) {
    if (!text->data) text_addn(text, "", 0);
    return text->data;
}

void text_free(Text *text) {
    free(text->data);
    text->data = NULL;
    text->length = text->capacity = 0;
}

/* Copies a Java byte[] into a NUL-terminated string; NULL for a null array. */
char *java_bytes(JNIEnv *env, jbyteArray bytes) {
    if (!bytes) return NULL;
    jsize length = (*env)->GetArrayLength(env, bytes);
    char *value = malloc((size_t) length + 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, length, (jbyte *) value);
    value[length] = 0;
    return value;
}

void throw_state(JNIEnv *env, const char *message) {
    jclass type = (*env)->FindClass(env, "java/lang/IllegalStateException");
    if (type) (*env)->ThrowNew(env, type, message);
}

/* Fixed four decimals with a dot, whatever the process locale. */
void decimal(char *out, size_t size, double value) {
    long long scaled = (long long) (value * 10000.0 + (value < 0 ? -0.5 : 0.5));
    const char *sign = scaled < 0 ? "-" : "";
    if (scaled < 0) scaled = -scaled;
    snprintf(out, size, "%s%lld.%04lld", sign, scaled / 10000, scaled % 10000);
}
