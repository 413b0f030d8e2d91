/* Stand-in for the Qt side's native library (C++/QML, not in this project): implements the native
 * methods that the Java side calls. Each logs its call through android.util.Log, tag "Qt", message
 * "<method>: <arguments>", so that a run or a test can read what Qt received. */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <strings.h>

static jstring text(JNIEnv *env, const char *chars)
{
    return (*env)->NewStringUTF(env, chars);
}

/* String.valueOf(a) + String.valueOf(b), as Java joins them (null gives "null"). */
static jstring join(JNIEnv *env, jobject a, jobject b)
{
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, string, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
    jmethodID concat = (*env)->GetMethodID(env, string, "concat", "(Ljava/lang/String;)Ljava/lang/String;");
    jobject left = (*env)->CallStaticObjectMethod(env, string, valueOf, a);
    return (*env)->CallObjectMethod(env, left, concat, (*env)->CallStaticObjectMethod(env, string, valueOf, b));
}

/* Log.d("Qt", prefix + args), the prefix being "<method>: ". */
static void logCall(JNIEnv *env, const char *prefix, jobject args)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, d, text(env, "Qt"), join(env, text(env, prefix), args));
}

/* Arrays.toString(array), for an Object[] or an int[] as the signature says. */
static jstring arrayText(JNIEnv *env, const char *signature, jobject array)
{
    jclass arrays = (*env)->FindClass(env, "java/util/Arrays");
    return (*env)->CallStaticObjectMethod(env, arrays, (*env)->GetStaticMethodID(env, arrays, "toString", signature), array);
}

JNIEXPORT void JNICALL Java_com_torvifen_huilingdun_MainActivity_sendMessageToQt(JNIEnv *env, jclass cls, jstring message)
{
    logCall(env, "sendMessageToQt: ", message);
}

JNIEXPORT void JNICALL Java_com_torvifen_huilingdun_MainActivity_permissionsResultFromSystem(
    JNIEnv *env, jclass cls, jint requestCode, jobjectArray permissions, jintArray grantResults)
{
    char code[16];
    snprintf(code, sizeof code, "%d, ", (int) requestCode);
    jstring args = join(env, text(env, code), arrayText(env, "([Ljava/lang/Object;)Ljava/lang/String;", permissions));
    args = join(env, join(env, args, text(env, ", ")), arrayText(env, "([I)Ljava/lang/String;", grantResults));
    logCall(env, "permissionsResultFromSystem: ", args);
}

JNIEXPORT void JNICALL Java_com_torvifen_huilingdun_ImagePickerActivity_onImageSelected(JNIEnv *env, jobject self, jstring uri)
{
    logCall(env, "onImageSelected: ", uri);
}

JNIEXPORT void JNICALL Java_com_torvifen_huilingdun_ImagePickerActivity_onSelectionCanceled(JNIEnv *env, jobject self)
{
    logCall(env, "onSelectionCanceled: ", text(env, ""));
}

JNIEXPORT void JNICALL Java_com_torvifen_huilingdun_ImagePickerActivity_onErrorOccurred(JNIEnv *env, jobject self, jstring error)
{
    logCall(env, "onErrorOccurred: ", error);
}

/* True for a path ending in .heic or .heif, in any case; a null path is not HEIC. */
JNIEXPORT jboolean JNICALL Java_com_torvifen_huilingdun_ImagePickerActivity_checkImageFormat(JNIEnv *env, jobject self, jstring imagePath)
{
    logCall(env, "checkImageFormat: ", imagePath);
    if (imagePath == NULL) return JNI_FALSE;
    const char *path = (*env)->GetStringUTFChars(env, imagePath, NULL);
    size_t length = strlen(path);
    jboolean heic = length >= 5 && (strcasecmp(path + length - 5, ".heic") == 0 || strcasecmp(path + length - 5, ".heif") == 0);
    (*env)->ReleaseStringUTFChars(env, imagePath, path);
    return heic;
}
