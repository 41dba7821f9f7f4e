/*
 * STAND-IN for the iLBC codec behind com.torvedor.talkbox.audio.codecs.ILBCCodec: no package
 * serves iLBC, so this is NOT iLBC (RFC 3951). It keeps the block sizes the Java expects (160
 * samples to 38 bytes in 20 ms mode, 240 samples to 50 bytes in 30 ms mode) so the pipeline
 * runs: each block keeps the high bytes of evenly spaced samples, and decoding holds each of
 * them over its share of the block. The sound is a rough copy of the input.
 */
#include <jni.h>

static int block_samples = 160;
static int block_bytes = 38;

JNIEXPORT void JNICALL Java_com_torvedor_talkbox_audio_codecs_ILBCCodec_init(JNIEnv *env, jobject self,
        jshort mode)
{
    block_samples = mode == 30 ? 240 : 160;
    block_bytes = mode == 30 ? 50 : 38;
}

JNIEXPORT jint JNICALL Java_com_torvedor_talkbox_audio_codecs_ILBCCodec_encode(JNIEnv *env, jobject self,
        jbyteArray encoded, jshortArray pcm, jint length)
{
    jint blocks = length / block_samples, room = (*env)->GetArrayLength(env, encoded) / block_bytes;
    jshort *in;
    jbyte *out;
    int b, i;

    if (length > (*env)->GetArrayLength(env, pcm))
        blocks = (*env)->GetArrayLength(env, pcm) / block_samples;
    if (blocks > room)
        blocks = room;
    in = (*env)->GetShortArrayElements(env, pcm, NULL);
    out = (*env)->GetByteArrayElements(env, encoded, NULL);
    for (b = 0; b < blocks; b++)
        for (i = 0; i < block_bytes; i++)
            out[b * block_bytes + i] = (jbyte) (in[b * block_samples + i * block_samples / block_bytes] >> 8);
    (*env)->ReleaseByteArrayElements(env, encoded, out, 0);
    (*env)->ReleaseShortArrayElements(env, pcm, in, JNI_ABORT);
    return blocks * block_bytes;
}

JNIEXPORT jint JNICALL Java_com_torvedor_talkbox_audio_codecs_ILBCCodec_decode(JNIEnv *env, jobject self,
        jshortArray pcm, jbyteArray encoded, jint length)
{
    jint blocks = length / block_bytes, room = (*env)->GetArrayLength(env, pcm) / block_samples;
    jshort *out;
    jbyte *in;
    int b, i;

    if (length > (*env)->GetArrayLength(env, encoded))
        blocks = (*env)->GetArrayLength(env, encoded) / block_bytes;
    if (blocks > room)
        blocks = room;
    out = (*env)->GetShortArrayElements(env, pcm, NULL);
    in = (*env)->GetByteArrayElements(env, encoded, NULL);
    for (b = 0; b < blocks; b++)
        for (i = 0; i < block_samples; i++)
            out[b * block_samples + i] = (jshort) (in[b * block_bytes + i * block_bytes / block_samples] << 8);
    (*env)->ReleaseByteArrayElements(env, encoded, in, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, pcm, out, 0);
    return blocks * block_samples;
}
