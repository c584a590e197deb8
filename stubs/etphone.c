/*
 * Stand-in for the native library "etphone", the GPU image and gaze library that MainActivity
 * loads and DataCenter calls. It is not the real library: it detects no pupil and no target.
 * It remembers each eye frame's number and time stamp, answers the gaze step with the newer
 * of the two eye frames, keeps the scene frame's grey levels at 1280x720 and writes them into
 * the video encoder's buffer as YUV 4:2:0.
 */
#include <jni.h>
#include <string.h>

#define MAX_IMG_MEM 8
#define SCENE_WIDTH 1280
#define SCENE_HEIGHT 720

static jlong s_FrameNo[2][MAX_IMG_MEM];
static jlong s_TimeStamp[2][MAX_IMG_MEM];
static unsigned char s_Scene[SCENE_WIDTH * SCENE_HEIGHT];

JNIEXPORT jlong JNICALL
Java_quanovio_com_etphone_DataCenter_JInitVulkanGPU(JNIEnv *env, jobject obj, jobject assets)
{
    return 0;
}

JNIEXPORT jint JNICALL
Java_quanovio_com_etphone_DataCenter_JDetEImageGPU(JNIEnv *env, jobject obj, jobject image,
        jint index, jint bufIndex, jlong frameNo, jlong timeStamp, jboolean flagDsp)
{
    if (index >= 0 && index < 2 && bufIndex >= 0 && bufIndex < MAX_IMG_MEM) {
        s_FrameNo[index][bufIndex] = frameNo;
        s_TimeStamp[index][bufIndex] = timeStamp;
    }
    return bufIndex;
}

JNIEXPORT jlong JNICALL
Java_quanovio_com_etphone_DataCenter_JCalculatePOG(JNIEnv *env, jobject obj, jintArray prcIndices,
        jintArray intArray, jdoubleArray doubleArray)
{
    jint idx[2];
    jlong timeStamp = 0;
    jint frameNo = 0;
    int eye;

    (*env)->GetIntArrayRegion(env, prcIndices, 0, 2, idx);
    for (eye = 0; eye < 2; eye++) {
        if (idx[eye] < 0 || idx[eye] >= MAX_IMG_MEM)
            continue;
        if (s_TimeStamp[eye][idx[eye]] > timeStamp) {
            timeStamp = s_TimeStamp[eye][idx[eye]];
            frameNo = (jint) s_FrameNo[eye][idx[eye]];
        }
    }
    if (timeStamp > 0)
        (*env)->SetIntArrayRegion(env, intArray, 0, 1, &frameNo);
    return timeStamp;
}

JNIEXPORT jlong JNICALL
Java_quanovio_com_etphone_DataCenter_JPrcSImageGPU(JNIEnv *env, jobject obj, jobject image,
        jint index, jlong frameNo, jlong timeStamp, jboolean flagDsp, jboolean gazeValid,
        jdouble gazeH, jdouble gazeV, jint flagDspEImg)
{
    jclass cls = (*env)->GetObjectClass(env, image);
    jint width = (*env)->CallIntMethod(env, image, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    jint height = (*env)->CallIntMethod(env, image, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    jmethodID getPixels = (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V");
    jintArray all;
    jint *pixels;
    int x, y;

    if (width <= 0 || height <= 0)
        return 0;
    all = (*env)->NewIntArray(env, width * height);
    if (all == NULL)
        return 0;
    (*env)->CallVoidMethod(env, image, getPixels, all, 0, width, 0, 0, width, height);
    if ((*env)->ExceptionCheck(env))
        return 0;
    pixels = (*env)->GetIntArrayElements(env, all, NULL);
    for (y = 0; y < SCENE_HEIGHT; y++) {
        const jint *line = pixels + (long) y * height / SCENE_HEIGHT * width;
        for (x = 0; x < SCENE_WIDTH; x++) {
            jint p = line[(long) x * width / SCENE_WIDTH];
            int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
            s_Scene[y * SCENE_WIDTH + x] = (unsigned char) ((r * 299 + g * 587 + b * 114) / 1000);
        }
    }
    (*env)->ReleaseIntArrayElements(env, all, pixels, JNI_ABORT);
    (*env)->DeleteLocalRef(env, all);
    return 0;
}

JNIEXPORT jlong JNICALL
Java_quanovio_com_etphone_DataCenter_JDspByteBufferPlotGaze(JNIEnv *env, jobject obj, jobject buffer,
        jboolean gazeValid, jdouble gazeH, jdouble gazeV)
{
    unsigned char *dst = (*env)->GetDirectBufferAddress(env, buffer);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, buffer);
    jlong ySize = SCENE_WIDTH * SCENE_HEIGHT;
    jlong frameSize = ySize * 3 / 2;

    if (dst == NULL || capacity <= 0)
        return 0;
    memcpy(dst, s_Scene, (size_t) (capacity < ySize ? capacity : ySize));
    if (capacity > ySize)
        memset(dst + ySize, 128, (size_t) ((capacity < frameSize ? capacity : frameSize) - ySize));
    return 0;
}
