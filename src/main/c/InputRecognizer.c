/*
 * The native side of jl_reference.InputRecognizer: hand writing recognition over the Zinnia recognizer.
 * One recognizer, one character and the last result are kept between calls.
 */
#include <jni.h>
#include <stddef.h>
#include <zinnia.h>

#define CANDIDATES 10

static zinnia_recognizer_t *recognizer;
static zinnia_character_t *character;
static zinnia_result_t *result;

#define FN(name) Java_com_cyrivio_draico_jlex_jl_1reference_InputRecognizer_##name

static void drop_result(void) {
    if (result) zinnia_result_destroy(result);
    result = NULL;
}

JNIEXPORT void JNICALL FN(create)(JNIEnv *env, jclass cls, jstring path) {
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    if (!recognizer) recognizer = zinnia_recognizer_new();
    zinnia_recognizer_open(recognizer, file);
    (*env)->ReleaseStringUTFChars(env, path, file);
}

JNIEXPORT void JNICALL FN(createChar)(JNIEnv *env, jclass cls) {
    if (character) zinnia_character_destroy(character);
    character = zinnia_character_new();
}

JNIEXPORT void JNICALL FN(clear)(JNIEnv *env, jclass cls) {
    if (character) zinnia_character_clear(character);
    drop_result();
}

JNIEXPORT void JNICALL FN(setWidth)(JNIEnv *env, jclass cls, jint width) {
    if (character) zinnia_character_set_width(character, (size_t) width);
}

JNIEXPORT void JNICALL FN(setHeight)(JNIEnv *env, jclass cls, jint height) {
    if (character) zinnia_character_set_height(character, (size_t) height);
}

JNIEXPORT void JNICALL FN(addPoint)(JNIEnv *env, jclass cls, jint stroke, jint x, jint y) {
    if (character) zinnia_character_add(character, (size_t) stroke, x, y);
}

/* Classifies the strokes so far; the best candidate, or null. */
JNIEXPORT jstring JNICALL FN(classify)(JNIEnv *env, jclass cls) {
    drop_result();
    if (!recognizer || !character) return NULL;
    result = zinnia_recognizer_classify(recognizer, character, CANDIDATES);
    if (!result || zinnia_result_size(result) == 0) return NULL;
    return (*env)->NewStringUTF(env, zinnia_result_value(result, 0));
}

JNIEXPORT jobjectArray JNICALL FN(result)(JNIEnv *env, jclass cls) {
    size_t n = result ? zinnia_result_size(result) : 0;
    jobjectArray values = (*env)->NewObjectArray(env, (jsize) n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (size_t i = 0; i < n; i++)
        (*env)->SetObjectArrayElement(env, values, (jsize) i, (*env)->NewStringUTF(env, zinnia_result_value(result, i)));
    return values;
}

JNIEXPORT jfloatArray JNICALL FN(score)(JNIEnv *env, jclass cls) {
    size_t n = result ? zinnia_result_size(result) : 0;
    jfloatArray scores = (*env)->NewFloatArray(env, (jsize) n);
    for (size_t i = 0; i < n; i++) {
        jfloat s = zinnia_result_score(result, i);
        (*env)->SetFloatArrayRegion(env, scores, (jsize) i, 1, &s);
    }
    return scores;
}

JNIEXPORT void JNICALL FN(clearRecognizer)(JNIEnv *env, jclass cls) {
    drop_result();
    if (character) zinnia_character_destroy(character);
    character = NULL;
    if (recognizer) zinnia_recognizer_destroy(recognizer);
    recognizer = NULL;
}
