/* NativeOpus: 20 ms frames of 16 kHz mono PCM16 (little-endian) to Opus packets through libopus. */
#include "native.h"

#include <opus.h>
#include <stdint.h>
#include <stdlib.h>

#define SAMPLE_RATE 16000
#define MAX_PACKET 1275

JNIEXPORT jlong JNICALL Java_ai_welratec_typeless2_NativeOpus_create(JNIEnv *env, jclass type) {
    int error = OPUS_OK;
    OpusEncoder *encoder = opus_encoder_create(SAMPLE_RATE, 1, OPUS_APPLICATION_VOIP, &error);
    if (error != OPUS_OK || !encoder) {
        throw_state(env, opus_strerror(error));
        return 0;
    }
    opus_encoder_ctl(encoder, OPUS_SET_BITRATE(24000));
    opus_encoder_ctl(encoder, OPUS_SET_SIGNAL(OPUS_SIGNAL_VOICE));
    return (jlong) (intptr_t) encoder;
}

JNIEXPORT jbyteArray JNICALL Java_ai_welratec_typeless2_NativeOpus_encode(JNIEnv *env, jclass type,
        jlong handle, jbyteArray pcm) {
    OpusEncoder *encoder = (OpusEncoder *) (intptr_t) handle;
    if (!encoder || !pcm) {
        throw_state(env, "Opus encoder closed");
        return NULL;
    }
    jsize bytes = (*env)->GetArrayLength(env, pcm);
    int samples = bytes / 2;
    jbyte *raw = (*env)->GetByteArrayElements(env, pcm, NULL);
    opus_int16 *frame = malloc(sizeof(opus_int16) * samples);
    for (int i = 0; i < samples; i++)
        frame[i] = (opus_int16) ((uint8_t) raw[2 * i] | ((uint8_t) raw[2 * i + 1] << 8));
    (*env)->ReleaseByteArrayElements(env, pcm, raw, JNI_ABORT);
    unsigned char packet[MAX_PACKET];
    opus_int32 length = opus_encode(encoder, frame, samples, packet, MAX_PACKET);
    free(frame);
    if (length < 0) {
        throw_state(env, opus_strerror(length));
        return NULL;
    }
    jbyteArray result = (*env)->NewByteArray(env, length);
    if (result) (*env)->SetByteArrayRegion(env, result, 0, length, (const jbyte *) packet);
    return result;
}

/* The encoder's lookahead in 16 kHz samples, which the callers write as the Ogg pre-skip. */
JNIEXPORT jint JNICALL Java_ai_welratec_typeless2_NativeOpus_lookahead(JNIEnv *env, jclass type, jlong handle) {
    OpusEncoder *encoder = (OpusEncoder *) (intptr_t) handle;
    if (!encoder) {
        throw_state(env, "Opus encoder closed");
        return 0;
    }
    opus_int32 lookahead = 0;
    opus_encoder_ctl(encoder, OPUS_GET_LOOKAHEAD(&lookahead));
    return lookahead;
}

JNIEXPORT void JNICALL Java_ai_welratec_typeless2_NativeOpus_destroy(JNIEnv *env, jclass type, jlong handle) {
    if (handle) opus_encoder_destroy((OpusEncoder *) (intptr_t) handle);
}
