// Native side of com.devsoft.core.soundtouchjni.SoundTouch over the SoundTouch library, which works
// on float samples: 16-bit samples are converted on the way in and out.
#include <jni.h>
#include <SoundTouch.h>
#include <vector>

using soundtouch::SoundTouch;

static SoundTouch *instance(jlong handle) {
    return reinterpret_cast<SoundTouch *>(handle);
}

// All the samples that are ready, as 16-bit samples.
static jshortArray receiveAll(JNIEnv *env, SoundTouch *st) {
    std::vector<jshort> out;
    float buffer[4096];
    unsigned int channels = st->numChannels();
    unsigned int got;
    while ((got = st->receiveSamples(buffer, 4096 / channels)) > 0) {
        for (unsigned int i = 0; i < got * channels; i++) {
            float v = buffer[i] * 32768.0f;
            out.push_back((jshort) (v > 32767.0f ? 32767 : v < -32768.0f ? -32768 : v));
        }
    }
    jshortArray result = env->NewShortArray(out.size());
    env->SetShortArrayRegion(result, 0, out.size(), out.data());
    return result;
}

extern "C" {

JNIEXPORT jlong JNICALL Java_com_devsoft_core_soundtouchjni_SoundTouch_create(JNIEnv *, jclass) {
    return reinterpret_cast<jlong>(new SoundTouch());
}

JNIEXPORT void JNICALL Java_com_devsoft_core_soundtouchjni_SoundTouch_setChannels(
        JNIEnv *, jclass, jlong handle, jint channels) {
    instance(handle)->setChannels(channels);
}

JNIEXPORT void JNICALL Java_com_devsoft_core_soundtouchjni_SoundTouch_setSampleRate(
        JNIEnv *, jclass, jlong handle, jint sampleRate) {
    instance(handle)->setSampleRate(sampleRate);
}

JNIEXPORT void JNICALL Java_com_devsoft_core_soundtouchjni_SoundTouch_setPitchSemiTones(
        JNIEnv *, jclass, jlong handle, jfloat semiTones) {
    instance(handle)->setPitchSemiTones((double) semiTones);
}

JNIEXPORT jshortArray JNICALL Java_com_devsoft_core_soundtouchjni_SoundTouch_putSamples(
        JNIEnv *env, jclass, jlong handle, jshortArray samples, jint count) {
    SoundTouch *st = instance(handle);
    std::vector<jshort> in(count);
    env->GetShortArrayRegion(samples, 0, count, in.data());
    std::vector<float> converted(in.begin(), in.end());
    for (float &v : converted) {
        v /= 32768.0f;
    }
    st->putSamples(converted.data(), count / st->numChannels());
    return receiveAll(env, st);
}

JNIEXPORT jshortArray JNICALL Java_com_devsoft_core_soundtouchjni_SoundTouch_flush(
        JNIEnv *env, jclass, jlong handle) {
    SoundTouch *st = instance(handle);
    st->flush();
    jshortArray rest = receiveAll(env, st);
    st->clear();
    return rest;
}

}
