/*
 * The app's JNI library behind me.lam.bluetoothchat.Native: encodes and decodes the advertised
 * profile, computes the service id of a payload and finds it in a scan record.
 *
 * Payload: bytes 0-5 MAC address, byte 6 connectible (bit 7) and age (bits 0-6), byte 7 gender
 * (high nibble) and marital status (low nibble), byte 8 avatar (high nibble) and occupation (low
 * nibble), then the personal description in UTF-8.
 */
#include <jni.h>
#include <ctype.h>
#include <stdio.h>
#include <string.h>

#define ADVERTISER "me/lam/bluetoothchat/model/Advertiser"
#define ANONYMOUS_MAC "02:00:00:00:00:00"
#define HEADER 9

static const char *const ENUMS[] = {"Avatar", "Gender", "Occupation", "MaritalStatus"};

static jobject get_object(JNIEnv *env, jobject obj, const char *method, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (*env)->CallObjectMethod(env, obj, (*env)->GetMethodID(env, cls, method, sig));
}

static int ordinal(JNIEnv *env, jobject advertiser, const char *getter, const char *name) {
    char sig[96];
    snprintf(sig, sizeof sig, "()L" ADVERTISER "$%s;", name);
    jobject value = get_object(env, advertiser, getter, sig);
    if (value == NULL) return 0;
    jclass cls = (*env)->GetObjectClass(env, value);
    return (*env)->CallIntMethod(env, value, (*env)->GetMethodID(env, cls, "ordinal", "()I"));
}

static jobjectArray enum_values(JNIEnv *env, const char *name) {
    char cls_name[96], sig[96];
    snprintf(cls_name, sizeof cls_name, ADVERTISER "$%s", name);
    snprintf(sig, sizeof sig, "()[L%s;", cls_name);
    jclass cls = (*env)->FindClass(env, cls_name);
    return (*env)->CallStaticObjectMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "values", sig));
}

static unsigned int crc16(const unsigned char *data, int length) {
    unsigned int crc = 0xFFFF;
    for (int i = 0; i < length; i++) {
        crc ^= (unsigned int) data[i] << 8;
        for (int bit = 0; bit < 8; bit++) {
            crc = (crc & 0x8000) ? ((crc << 1) ^ 0x1021) : (crc << 1);
        }
    }
    return crc & 0xFFFF;
}

static jstring local_address(JNIEnv *env) {
    jclass cls = (*env)->FindClass(env, "android/bluetooth/BluetoothAdapter");
    jobject adapter = (*env)->CallStaticObjectMethod(env, cls,
            (*env)->GetStaticMethodID(env, cls, "getDefaultAdapter", "()Landroid/bluetooth/BluetoothAdapter;"));
    if (adapter == NULL) return NULL;
    return get_object(env, adapter, "getAddress", "()Ljava/lang/String;");
}

JNIEXPORT jbyteArray JNICALL
Java_me_lam_bluetoothchat_Native_encode(JNIEnv *env, jclass clazz, jobject context, jobject advertiser, jboolean no_cache) {
    unsigned char header[HEADER] = {0};
    jclass cls = (*env)->GetObjectClass(env, advertiser);

    jstring mac = get_object(env, advertiser, "getMacAddress", "()Ljava/lang/String;");
    if (mac == NULL || (*env)->GetStringLength(env, mac) == 0) mac = local_address(env);
    const char *text = mac == NULL ? ANONYMOUS_MAC : (*env)->GetStringUTFChars(env, mac, NULL);
    unsigned int octets[6] = {0};
    sscanf(text, "%2x:%2x:%2x:%2x:%2x:%2x", &octets[0], &octets[1], &octets[2], &octets[3], &octets[4], &octets[5]);
    if (mac != NULL) (*env)->ReleaseStringUTFChars(env, mac, text);
    for (int i = 0; i < 6; i++) header[i] = (unsigned char) octets[i];

    jboolean connectible = (*env)->CallBooleanMethod(env, advertiser, (*env)->GetMethodID(env, cls, "isConnectible", "()Z"));
    jbyte age = (*env)->CallByteMethod(env, advertiser, (*env)->GetMethodID(env, cls, "getAge", "()B"));
    header[6] = (unsigned char) ((connectible ? 0x80 : 0) | (age & 0x7F));
    header[7] = (unsigned char) (ordinal(env, advertiser, "getGender", ENUMS[1]) << 4
            | ordinal(env, advertiser, "getMaritalStatus", ENUMS[3]));
    header[8] = (unsigned char) (ordinal(env, advertiser, "getAvatar", ENUMS[0]) << 4
            | ordinal(env, advertiser, "getOccupation", ENUMS[2]));

    jbyteArray description = NULL;
    jstring personal = get_object(env, advertiser, "getPersonalDescription", "()Ljava/lang/String;");
    if (personal != NULL) {
        jclass string = (*env)->GetObjectClass(env, personal);
        description = (*env)->CallObjectMethod(env, personal,
                (*env)->GetMethodID(env, string, "getBytes", "(Ljava/lang/String;)[B"), (*env)->NewStringUTF(env, "UTF-8"));
    }
    jsize length = description == NULL ? 0 : (*env)->GetArrayLength(env, description);
    jbyteArray result = (*env)->NewByteArray(env, HEADER + length);
    (*env)->SetByteArrayRegion(env, result, 0, HEADER, (const jbyte *) header);
    if (length > 0) {
        jbyte *bytes = (*env)->GetByteArrayElements(env, description, NULL);
        (*env)->SetByteArrayRegion(env, result, HEADER, length, bytes);
        (*env)->ReleaseByteArrayElements(env, description, bytes, JNI_ABORT);
    }
    return result;
}

JNIEXPORT jobject JNICALL
Java_me_lam_bluetoothchat_Native_decode(JNIEnv *env, jclass clazz, jobject context, jbyteArray data) {
    jsize length = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
    if (length < HEADER) return NULL;
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    unsigned char header[HEADER];
    memcpy(header, bytes, HEADER);
    int values[4] = {header[8] >> 4, header[7] >> 4, header[8] & 0x0F, header[7] & 0x0F};
    jobjectArray enums[4];
    for (int i = 0; i < 4; i++) {
        enums[i] = enum_values(env, ENUMS[i]);
        if (values[i] >= (*env)->GetArrayLength(env, enums[i])) {
            (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
            return NULL;
        }
    }
    jbyteArray description = (*env)->NewByteArray(env, length - HEADER);
    (*env)->SetByteArrayRegion(env, description, 0, length - HEADER, bytes + HEADER);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);

    jclass string = (*env)->FindClass(env, "java/lang/String");
    jobject text = (*env)->NewObject(env, string, (*env)->GetMethodID(env, string, "<init>", "([BLjava/lang/String;)V"),
            description, (*env)->NewStringUTF(env, "UTF-8"));
    char mac[18];
    snprintf(mac, sizeof mac, "%02X:%02X:%02X:%02X:%02X:%02X",
             header[0], header[1], header[2], header[3], header[4], header[5]);

    jclass cls = (*env)->FindClass(env, ADVERTISER);
    jobject advertiser = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->CallVoidMethod(env, advertiser, (*env)->GetMethodID(env, cls, "setMacAddress", "(Ljava/lang/String;)V"),
            (*env)->NewStringUTF(env, mac));
    (*env)->CallVoidMethod(env, advertiser, (*env)->GetMethodID(env, cls, "setConnectible", "(Z)V"),
            (jboolean) ((header[6] & 0x80) != 0));
    (*env)->CallVoidMethod(env, advertiser, (*env)->GetMethodID(env, cls, "setAge", "(B)V"), (jbyte) (header[6] & 0x7F));
    (*env)->CallVoidMethod(env, advertiser, (*env)->GetMethodID(env, cls, "setPersonalDescription", "(Ljava/lang/String;)V"), text);
    static const char *const SETTERS[] = {"setAvatar", "setGender", "setOccupation", "setMaritalStatus"};
    for (int i = 0; i < 4; i++) {
        char sig[96];
        snprintf(sig, sizeof sig, "(L" ADVERTISER "$%s;)V", ENUMS[i]);
        (*env)->CallVoidMethod(env, advertiser, (*env)->GetMethodID(env, cls, SETTERS[i], sig),
                (*env)->GetObjectArrayElement(env, enums[i], values[i]));
    }
    return advertiser;
}

JNIEXPORT jint JNICALL
Java_me_lam_bluetoothchat_Native_getServiceByByteArray(JNIEnv *env, jclass clazz, jobject context, jbyteArray data) {
    jsize length = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    jint crc = (jint) crc16((const unsigned char *) bytes, length);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return crc;
}

/* The 16-bit UUID of the first 16-bit service data entry whose data has that UUID as its CRC. */
JNIEXPORT jint JNICALL
Java_me_lam_bluetoothchat_Native_getServiceByScanRecord(JNIEnv *env, jclass clazz, jobject context, jobject record) {
    jbyteArray data = get_object(env, record, "getBytes", "()[B");
    if (data == NULL) return -1;
    jsize length = (*env)->GetArrayLength(env, data);
    jbyte *raw = (*env)->GetByteArrayElements(env, data, NULL);
    const unsigned char *bytes = (const unsigned char *) raw;
    jint service = -1;
    for (int i = 0; i < length && bytes[i] != 0; i += bytes[i] + 1) {
        int size = bytes[i];
        if (i + size >= length) break;
        if (bytes[i + 1] == 0x16 && size >= 3) {
            unsigned int uuid = bytes[i + 2] | (bytes[i + 3] << 8);
            if (crc16(bytes + i + 4, size - 3) == uuid) {
                service = (jint) uuid;
                break;
            }
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, raw, JNI_ABORT);
    return service;
}

JNIEXPORT jstring JNICALL
Java_me_lam_bluetoothchat_Native_getServiceUuid(JNIEnv *env, jclass clazz, jboolean clear) {
    return (*env)->NewStringUTF(env, clear ? "6d3c7b4e-1f2a-4c8d-9b0e-5a7f3e2d1c41" : "6d3c7b4e-1f2a-4c8d-9b0e-5a7f3e2d1c40");
}

JNIEXPORT jstring JNICALL
Java_me_lam_bluetoothchat_Native_toggleMacAddress(JNIEnv *env, jclass clazz, jobject context, jstring mac) {
    const char *text = (*env)->GetStringUTFChars(env, mac, NULL);
    char toggled[64];
    size_t i = 0;
    for (; text[i] != '\0' && i < sizeof toggled - 1; i++) {
        unsigned char c = (unsigned char) text[i];
        toggled[i] = (char) (islower(c) ? toupper(c) : isupper(c) ? tolower(c) : c);
    }
    toggled[i] = '\0';
    (*env)->ReleaseStringUTFChars(env, mac, text);
    return (*env)->NewStringUTF(env, toggled);
}
