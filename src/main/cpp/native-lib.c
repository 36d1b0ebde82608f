/*
 * native-lib: the JNI side of Partner's native codec methods. G.722 goes through spandsp,
 * Opus through libopus. Handles are the codec state pointers, passed to Java as longs.
 */
#include <jni.h>
#include <stdint.h>
#include <opus/opus.h>
#include <spandsp/telephony.h>
#include <spandsp/g722.h>

#define PARTNER(name) Java_com_evvevo_partnerlibrary_Partner_##name

JNIEXPORT jlong JNICALL PARTNER(OpusEncoderCreate)(JNIEnv *env, jobject thiz, jint fs, jint channels, jintArray error)
{
    int err = 0;
    OpusEncoder *enc = opus_encoder_create(fs, channels, OPUS_APPLICATION_VOIP, &err);
    if (error != NULL && (*env)->GetArrayLength(env, error) > 0)
        (*env)->SetIntArrayRegion(env, error, 0, 1, &err);
    return (jlong) (intptr_t) enc;
}

JNIEXPORT void JNICALL PARTNER(OpusEncoderDestroy)(JNIEnv *env, jobject thiz, jlong obj)
{
    opus_encoder_destroy((OpusEncoder *) (intptr_t) obj);
}

JNIEXPORT jint JNICALL PARTNER(OpusEncoderSetSignal)(JNIEnv *env, jobject thiz, jlong obj, jlong signal)
{
    return opus_encoder_ctl((OpusEncoder *) (intptr_t) obj, OPUS_SET_SIGNAL((opus_int32) signal));
}

JNIEXPORT jint JNICALL PARTNER(OpusEncoderSetBitrate)(JNIEnv *env, jobject thiz, jlong obj, jlong bitrate)
{
    return opus_encoder_ctl((OpusEncoder *) (intptr_t) obj, OPUS_SET_BITRATE((opus_int32) bitrate));
}

JNIEXPORT jint JNICALL PARTNER(OpusEncode)(JNIEnv *env, jobject thiz, jlong obj, jshortArray pcm, jint frame_size, jbyteArray data, jint max_data_bytes)
{
    jshort *in = (*env)->GetShortArrayElements(env, pcm, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, data, NULL);
    int n = opus_encode((OpusEncoder *) (intptr_t) obj, in, frame_size, (unsigned char *) out, max_data_bytes);
    (*env)->ReleaseShortArrayElements(env, pcm, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, data, out, 0);
    return n;
}

JNIEXPORT jlong JNICALL PARTNER(OpusDecoderCreate)(JNIEnv *env, jobject thiz, jint fs, jint channels, jintArray error)
{
    int err = 0;
    OpusDecoder *dec = opus_decoder_create(fs, channels, &err);
    if (error != NULL && (*env)->GetArrayLength(env, error) > 0)
        (*env)->SetIntArrayRegion(env, error, 0, 1, &err);
    return (jlong) (intptr_t) dec;
}

JNIEXPORT void JNICALL PARTNER(OpusDecoderDestroy)(JNIEnv *env, jobject thiz, jlong obj)
{
    opus_decoder_destroy((OpusDecoder *) (intptr_t) obj);
}

JNIEXPORT jint JNICALL PARTNER(OpusDecoderSetGain)(JNIEnv *env, jobject thiz, jlong obj, jlong gain)
{
    return opus_decoder_ctl((OpusDecoder *) (intptr_t) obj, OPUS_SET_GAIN((opus_int32) gain));
}

JNIEXPORT jint JNICALL PARTNER(OpusDecode)(JNIEnv *env, jobject thiz, jlong obj, jbyteArray data, jint len, jshortArray pcm, jint frame_size, jint decode_fec)
{
    jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
    jshort *out = (*env)->GetShortArrayElements(env, pcm, NULL);
    int n = opus_decode((OpusDecoder *) (intptr_t) obj, (const unsigned char *) in, len, out, frame_size, decode_fec);
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, pcm, out, 0);
    return n;
}

JNIEXPORT jlong JNICALL PARTNER(G722EncoderCreate)(JNIEnv *env, jobject thiz)
{
    return (jlong) (intptr_t) g722_encode_init(NULL, 64000, 0);
}

JNIEXPORT void JNICALL PARTNER(G722EncoderDestroy)(JNIEnv *env, jobject thiz, jlong obj)
{
    g722_encode_free((g722_encode_state_t *) (intptr_t) obj);
}

JNIEXPORT jint JNICALL PARTNER(G722Encode)(JNIEnv *env, jobject thiz, jlong obj, jshortArray pcm, jbyteArray encoded, jint len)
{
    jshort *in = (*env)->GetShortArrayElements(env, pcm, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, encoded, NULL);
    int n = g722_encode((g722_encode_state_t *) (intptr_t) obj, (uint8_t *) out, in, len);
    (*env)->ReleaseShortArrayElements(env, pcm, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, encoded, out, 0);
    return n;
}

JNIEXPORT jlong JNICALL PARTNER(G722DecoderCreate)(JNIEnv *env, jobject thiz)
{
    return (jlong) (intptr_t) g722_decode_init(NULL, 64000, 0);
}

JNIEXPORT void JNICALL PARTNER(G722DecoderDestroy)(JNIEnv *env, jobject thiz, jlong obj)
{
    g722_decode_free((g722_decode_state_t *) (intptr_t) obj);
}

JNIEXPORT jint JNICALL PARTNER(G722Decode)(JNIEnv *env, jobject thiz, jlong obj, jbyteArray encoded, jshortArray pcm, jint len)
{
    jbyte *in = (*env)->GetByteArrayElements(env, encoded, NULL);
    jshort *out = (*env)->GetShortArrayElements(env, pcm, NULL);
    int n = g722_decode((g722_decode_state_t *) (intptr_t) obj, out, (const uint8_t *) in, len);
    (*env)->ReleaseByteArrayElements(env, encoded, in, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, pcm, out, 0);
    return n;
}
