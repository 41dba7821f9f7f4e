/*
 * JNI glue of com.torvedor.talkbox.audio.codecs.OpusCodec over libopus.
 *
 * A handle holds one encoder and one decoder of the same rate and channel count. As the Java
 * callers use them: encode's bitOffset is the most bytes the packet may take (written from
 * bit[0]); decode's and recover's dataOffset is the frame size in samples per channel (written
 * from data[0]); decode's bitSamples is the packet length in bytes.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <opus/opus.h>

typedef struct {
    OpusEncoder *encoder;
    OpusDecoder *decoder;
    int channels;
} Codec;

static Codec *codec_of(jlong handle)
{
    return (Codec *) (intptr_t) handle;
}

JNIEXPORT jlong JNICALL Java_com_torvedor_talkbox_audio_codecs_OpusCodec_open(JNIEnv *env, jobject self,
        jint sampleRate, jint channels, jint application, jfloat frameSizeMs, jint maxPacketBytes,
        jboolean useFec, jboolean useDtx, jboolean useVbr)
{
    int error, bitrate = OPUS_AUTO;
    Codec *codec;

    /* A value that is not an OPUS_APPLICATION_* code is the bitrate (bit/s) of a voice coder. */
    if (application != OPUS_APPLICATION_VOIP && application != OPUS_APPLICATION_AUDIO
            && application != OPUS_APPLICATION_RESTRICTED_LOWDELAY) {
        bitrate = application;
        application = OPUS_APPLICATION_VOIP;
    }
    codec = calloc(1, sizeof(Codec));
    if (codec == NULL)
        return 0;
    codec->channels = channels;
    codec->encoder = opus_encoder_create(sampleRate, channels, application, &error);
    if (error == OPUS_OK)
        codec->decoder = opus_decoder_create(sampleRate, channels, &error);
    if (error != OPUS_OK) {
        if (codec->encoder != NULL)
            opus_encoder_destroy(codec->encoder);
        free(codec);
        return 0;
    }
    opus_encoder_ctl(codec->encoder, OPUS_SET_BITRATE(bitrate));
    opus_encoder_ctl(codec->encoder, OPUS_SET_VBR(useVbr ? 1 : 0));
    opus_encoder_ctl(codec->encoder, OPUS_SET_DTX(useDtx ? 1 : 0));
    opus_encoder_ctl(codec->encoder, OPUS_SET_INBAND_FEC(useFec ? 1 : 0));
    if (useFec)
        opus_encoder_ctl(codec->encoder, OPUS_SET_PACKET_LOSS_PERC(10));
    return (jlong) (intptr_t) codec;
}

JNIEXPORT jint JNICALL Java_com_torvedor_talkbox_audio_codecs_OpusCodec_encode(JNIEnv *env, jobject self,
        jlong handle, jbyteArray bit, jint bitOffset, jshortArray data, jint dataOffset, jint samples)
{
    Codec *codec = codec_of(handle);
    jint maxBytes = (*env)->GetArrayLength(env, bit);
    jshort *pcm;
    jbyte *out;
    int result;

    if (codec == NULL || dataOffset < 0 || samples <= 0
            || dataOffset + samples * codec->channels > (*env)->GetArrayLength(env, data))
        return OPUS_BAD_ARG;
    if (bitOffset < maxBytes)
        maxBytes = bitOffset;
    pcm = (*env)->GetShortArrayElements(env, data, NULL);
    out = (*env)->GetByteArrayElements(env, bit, NULL);
    result = opus_encode(codec->encoder, pcm + dataOffset, samples, (unsigned char *) out, maxBytes);
    (*env)->ReleaseByteArrayElements(env, bit, out, 0);
    (*env)->ReleaseShortArrayElements(env, data, pcm, JNI_ABORT);
    return result;
}

static jint decode(JNIEnv *env, Codec *codec, jshortArray data, jint frameSize, jbyteArray bit, jint length,
        jboolean decodeFec)
{
    jshort *pcm;
    jbyte *in = NULL;
    int result;

    if (codec == NULL)
        return OPUS_BAD_ARG;
    if (frameSize * codec->channels > (*env)->GetArrayLength(env, data))
        frameSize = (*env)->GetArrayLength(env, data) / codec->channels;
    if (bit != NULL && length > (*env)->GetArrayLength(env, bit))
        return OPUS_BAD_ARG;
    pcm = (*env)->GetShortArrayElements(env, data, NULL);
    if (bit != NULL)
        in = (*env)->GetByteArrayElements(env, bit, NULL);
    result = opus_decode(codec->decoder, (unsigned char *) in, in != NULL ? length : 0, pcm, frameSize,
            decodeFec ? 1 : 0);
    if (in != NULL)
        (*env)->ReleaseByteArrayElements(env, bit, in, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, data, pcm, 0);
    return result;
}

JNIEXPORT jint JNICALL Java_com_torvedor_talkbox_audio_codecs_OpusCodec_decode(JNIEnv *env, jobject self,
        jlong handle, jshortArray data, jint dataOffset, jbyteArray bit, jint bitSamples, jboolean decodeFec)
{
    return decode(env, codec_of(handle), data, dataOffset, bit, bitSamples, decodeFec);
}

/* Packet loss concealment: the frame that did not come in. */
JNIEXPORT jint JNICALL Java_com_torvedor_talkbox_audio_codecs_OpusCodec_recover(JNIEnv *env, jobject self,
        jlong handle, jshortArray data, jint dataOffset, jboolean decodeFec)
{
    return decode(env, codec_of(handle), data, dataOffset, NULL, 0, decodeFec);
}

JNIEXPORT jboolean JNICALL Java_com_torvedor_talkbox_audio_codecs_OpusCodec_close(JNIEnv *env, jobject self,
        jlong handle)
{
    Codec *codec = codec_of(handle);

    if (codec == NULL)
        return JNI_FALSE;
    opus_encoder_destroy(codec->encoder);
    opus_decoder_destroy(codec->decoder);
    free(codec);
    return JNI_TRUE;
}
