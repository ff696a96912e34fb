/* Stand-in for libtvuengine_jni, the native engine behind com.gardario.android.engine.TVUEngine.
   Settings are kept as given; the peer id is made once and kept in <TVU path>/.peerid; the cloud (sign-in,
   receivers, live, message pipe, NTP) is a plain stand-in reached over no network: account calls answer
   "Success" with buffers filled from the values given (only an account registered here refuses another
   password), no receiver is online but the signed-in account's TVUME (at the TVUMe URL given), which goes live
   when asked; the clock counts as synchronised once the engine is set up, the message pipe as connected once
   its address is given; a return feed (and, while live, the studio's voice) hands back what the app sends.
   Recording muxes the pictures and audio given into <TVU path>/<start time>.mp4 with libavformat and tells Java
   when a file is done; local media files are demuxed with libavformat. Picture work is in yuv.c, audio work in
   audio.c. Natives nothing calls have no function here (JNI binds a native on its first call). */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <pthread.h>
#include <libavformat/avformat.h>
#include <libavcodec/bsf.h>
#include <libavutil/display.h>

#define F(name) Java_com_gardario_android_engine_TVUEngine_##name
#define S(name) static char name[512]

static jclass engine;
static jobject weak_this;
S(ps_url); S(msg_pipe_url); S(tpds_url); S(tpc_url); S(user_url); S(thread_url); S(blob); S(tvu_path);
S(serial); S(token_name); S(token_status); S(tvume_session); S(tvume_url); S(android_version);
S(connect_type); S(device_info); S(t_info); S(peer_id); S(record_file); S(record_time);
static int ps_flag, msg_pipe_flag, log_level, mode_type, video_num, camera_on, fmt_w, fmt_h, fmt_fps;
static int is_live, stereo, h265_record, recording;
static double gps[3];
static long long uuid_ts;
static time_t record_start, record_end;
static AVFormatContext *record;
static unsigned char params[2][512];
static int params_len[2];

static void keep(JNIEnv *env, jstring s, char *buf)
{
    const char *c;
    buf[0] = 0;
    if (s == NULL) return;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, 512, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* NUL-padded text into a fixed Java byte buffer */
static void fill(JNIEnv *env, jbyteArray buf, const char *text)
{
    int n = (*env)->GetArrayLength(env, buf), len = strlen(text);
    char tmp[4096] = {0};
    if (n > (int)sizeof tmp) n = sizeof tmp;
    memcpy(tmp, text, len < n ? len : n - 1);
    (*env)->SetByteArrayRegion(env, buf, 0, n, (jbyte *)tmp);
}

/* a static method of TVUEngine, as the engine's own thread would call it: an exception stays there */
static void call(JNIEnv *env, const char *name, const char *sig, ...)
{
    va_list ap;
    jmethodID m = (*env)->GetStaticMethodID(env, engine, name, sig);
    va_start(ap, sig);
    if (m) (*env)->CallStaticVoidMethodV(env, engine, m, ap);
    va_end(ap);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static unsigned long long hash(const char *s)
{
    unsigned long long h = 1469598103934665603ULL;
    while (*s) h = (h ^ (unsigned char)*s++) * 1099511628211ULL;
    return h;
}

JNIEXPORT void JNICALL F(initEngine)(JNIEnv *env, jclass c) { engine = (*env)->NewGlobalRef(env, c); }
JNIEXPORT void JNICALL F(setupEngine)(JNIEnv *env, jobject o, jobject w) { weak_this = (*env)->NewGlobalRef(env, w); }
JNIEXPORT void JNICALL F(finalizeEngine)(JNIEnv *env, jobject o) {}

/* settings */
JNIEXPORT jint JNICALL F(SetPsUrl)(JNIEnv *env, jobject o, jstring u, jint f) { keep(env, u, ps_url); ps_flag = f; return 0; }
JNIEXPORT jint JNICALL F(SetMsgPipeUrl)(JNIEnv *env, jobject o, jstring u, jint f) { keep(env, u, msg_pipe_url); msg_pipe_flag = f; return 0; }
JNIEXPORT jint JNICALL F(SetTpdsUrl)(JNIEnv *env, jobject o, jstring u) { keep(env, u, tpds_url); return 0; }
JNIEXPORT jint JNICALL F(SetTpcUrl)(JNIEnv *env, jobject o, jstring u) { keep(env, u, tpc_url); return 0; }
JNIEXPORT void JNICALL F(setUserServiceUrl)(JNIEnv *env, jobject o, jstring u, jstring t) { keep(env, u, user_url); keep(env, t, thread_url); }
JNIEXPORT jint JNICALL F(setBlobInfo)(JNIEnv *env, jobject o, jstring b, jint n) { keep(env, b, blob); video_num = n; return 0; }
JNIEXPORT void JNICALL F(SetLogLevel)(JNIEnv *env, jobject o, jint l) { log_level = l; }
JNIEXPORT void JNICALL F(SetModeType)(JNIEnv *env, jobject o, jint m) { mode_type = m; }
JNIEXPORT void JNICALL F(setTVUPath)(JNIEnv *env, jobject o, jstring p) { keep(env, p, tvu_path); }
JNIEXPORT void JNICALL F(setSerial)(JNIEnv *env, jobject o, jstring s) { keep(env, s, serial); }
JNIEXPORT jint JNICALL F(setTokenName)(JNIEnv *env, jobject o, jstring s) { keep(env, s, token_name); return 0; }
JNIEXPORT jint JNICALL F(SetTokenStatus)(JNIEnv *env, jobject o, jstring s) { keep(env, s, token_status); return 0; }
JNIEXPORT void JNICALL F(getAndroidVersionName)(JNIEnv *env, jobject o, jstring v) { keep(env, v, android_version); }
JNIEXPORT void JNICALL F(SetMobileConnectType)(JNIEnv *env, jobject o, jstring t) { keep(env, t, connect_type); }
JNIEXPORT void JNICALL F(setGpsInfo)(JNIEnv *env, jobject o, jdouble lat, jdouble lng, jfloat alt) { gps[0] = lat; gps[1] = lng; gps[2] = alt; }
JNIEXPORT void JNICALL F(setCameraStatus)(JNIEnv *env, jobject o, jint on) { camera_on = on; }
JNIEXPORT void JNICALL F(sendFormatInput)(JNIEnv *env, jobject o, jint w, jint h, jint fps) { fmt_w = w; fmt_h = h; fmt_fps = fps; }
JNIEXPORT void JNICALL F(setIsLive)(JNIEnv *env, jobject o, jboolean l) { is_live = l; }
JNIEXPORT void JNICALL F(setEnableStereoEncode)(JNIEnv *env, jobject o, jboolean e) { stereo = e; }
JNIEXPORT void JNICALL F(setUUIDTimestamp)(JNIEnv *env, jobject o, jlong t) { uuid_ts = t; }
JNIEXPORT jlong JNICALL F(getTimestampForMediaMindUUID)(JNIEnv *env, jobject o) { return uuid_ts; }
JNIEXPORT void JNICALL F(controlH265Record)(JNIEnv *env, jobject o, jboolean e) { h265_record = e; }
JNIEXPORT void JNICALL F(changePassword)(JNIEnv *env, jobject o, jstring p) {}
JNIEXPORT void JNICALL F(startAudio)(JNIEnv *env, jobject o) {}
JNIEXPORT void JNICALL F(stopAudio)(JNIEnv *env, jobject o) {}

JNIEXPORT void JNICALL F(setTInfo)(JNIEnv *env, jobject o, jstring a, jstring b, jstring c, jstring d, jstring e)
{
    char p[5][512];
    keep(env, a, p[0]); keep(env, b, p[1]); keep(env, c, p[2]); keep(env, d, p[3]); keep(env, e, p[4]);
    snprintf(t_info, sizeof t_info, "%s|%s|%s|%s|%s", p[0], p[1], p[2], p[3], p[4]);
}

JNIEXPORT void JNICALL F(UploadDeviceInfo)(JNIEnv *env, jobject o, jstring a, jstring b, jstring c)
{
    char p[3][512];
    keep(env, a, p[0]); keep(env, b, p[1]); keep(env, c, p[2]);
    snprintf(device_info, sizeof device_info, "%s|%s|%s", p[0], p[1], p[2]);
}

/* made once, "0x" and 16 hex digits, kept under the TVU path when it is set */
JNIEXPORT jstring JNICALL F(getPeerID)(JNIEnv *env, jobject o)
{
    char file[600];
    FILE *f;
    if (!peer_id[0]) {
        snprintf(file, sizeof file, "%s/.peerid", tvu_path);
        if (tvu_path[0] && (f = fopen(file, "r"))) {
            if (!fgets(peer_id, sizeof peer_id, f)) peer_id[0] = 0;
            peer_id[strcspn(peer_id, "\r\n")] = 0;
            fclose(f);
        }
        if (strlen(peer_id) < 4) {
            unsigned long long r = 0;
            if ((f = fopen("/dev/urandom", "r"))) {
                if (fread(&r, sizeof r, 1, f) != 1) r = 0;
                fclose(f);
            }
            snprintf(peer_id, sizeof peer_id, "0x%016llX", r ^ (unsigned long long)time(NULL));
            if (tvu_path[0] && (f = fopen(file, "w"))) {
                fputs(peer_id, f);
                fclose(f);
            }
        }
    }
    return (*env)->NewStringUTF(env, peer_id);
}

/* account service: answers from the values given; an account registered here keeps its password */
static struct { unsigned long long user, pwd; } accounts[64];
static int account_count;

JNIEXPORT jlong JNICALL F(register)(JNIEnv *env, jobject o, jstring u, jstring p, jbyteArray err)
{
    char user[512], pwd[512];
    keep(env, u, user); keep(env, p, pwd);
    if (account_count < 64) {
        accounts[account_count].user = hash(user);
        accounts[account_count++].pwd = hash(pwd);
    }
    fill(env, err, "Success");
    return 0;
}

JNIEXPORT jlong JNICALL F(login)(JNIEnv *env, jobject o, jstring u, jstring p, jbyteArray session,
                                 jbyteArray imToken, jbyteArray err)
{
    char user[512], pwd[512], text[64];
    int i;
    keep(env, u, user); keep(env, p, pwd);
    for (i = account_count - 1; i >= 0; i--)
        if (accounts[i].user == hash(user)) {
            if (accounts[i].pwd != hash(pwd)) {
                fill(env, err, "Wrong password");
                return 0x80060002;
            }
            break;
        }
    snprintf(text, sizeof text, "%016llx", hash(user));
    fill(env, session, text);
    snprintf(text, sizeof text, "im%016llx", hash(text));
    fill(env, imToken, text);
    fill(env, err, "Success");
    return 0;
}

JNIEXPORT jlong JNICALL F(getUserId)(JNIEnv *env, jobject o, jstring session, jbyteArray userId,
                                     jbyteArray status, jbyteArray err)
{
    char s[512], text[64];
    keep(env, session, s);
    snprintf(text, sizeof text, "%llu", hash(s) % 100000000ULL);
    fill(env, userId, text);
    fill(env, status, "1");
    fill(env, err, "Success");
    return 0;
}

#define ANSWER(name, args) \
    JNIEXPORT jlong JNICALL F(name) args { fill(env, err, "Success"); return 0; }
ANSWER(reactivate, (JNIEnv *env, jobject o, jstring u, jbyteArray err))
ANSWER(activate, (JNIEnv *env, jobject o, jstring email, jstring code, jbyteArray err))
ANSWER(forgetPassword, (JNIEnv *env, jobject o, jstring email, jbyteArray err))
ANSWER(bindDevice, (JNIEnv *env, jobject o, jstring session, jstring peer, jbyteArray err))

JNIEXPORT jint JNICALL F(setTVUMeInfo)(JNIEnv *env, jobject o, jstring s, jstring u)
{
    keep(env, s, tvume_session); keep(env, u, tvume_url);
    return 0;
}

JNIEXPORT jstring JNICALL F(getRList)(JNIEnv *env, jobject o) { return (*env)->NewStringUTF(env, ""); }

/* the one receiver known without the cloud: TVUME, the signed-in account's own, at the TVUMe URL given with its session */
static int tvume(JNIEnv *env, jstring r)
{
    char name[512];
    keep(env, r, name);
    return tvume_session[0] && strcasecmp(name, "TVUME") == 0;
}

/* live to the TVUME of the account whose session is given: it answers with its live status */
static jlong live(JNIEnv *env, jstring session, jbyteArray err, int on)
{
    char s[512];
    keep(env, session, s);
    if (!tvume_session[0] || strcmp(s, tvume_session)) {
        fill(env, err, "No receiver online");
        return 1;
    }
    is_live = on;
    fill(env, err, "Success");
    call(env, "postLiveStatus", "(ILjava/lang/String;)V", on, (*env)->NewStringUTF(env, "TVUME"));
    return 0;
}

JNIEXPORT jlong JNICALL F(startLive)(JNIEnv *env, jobject o, jstring session, jstring peer, jbyteArray err) { return live(env, session, err, 1); }
JNIEXPORT jlong JNICALL F(stopLive)(JNIEnv *env, jobject o, jstring session, jstring peer, jbyteArray err) { return live(env, session, err, 0); }

/* type 0 starts, any other stops; a receiver not in the list stays off */
JNIEXPORT void JNICALL F(startOrStopR)(JNIEnv *env, jobject o, jstring r, jint type)
{
    int on = type == 0 && tvume(env, r);
    if (tvume(env, r)) is_live = on;
    call(env, "postLiveStatus", "(ILjava/lang/String;)V", on, r);
}

/* TVUME for its peer id, with or without 0x */
JNIEXPORT jstring JNICALL F(getRName)(JNIEnv *env, jobject o, jstring p)
{
    char id[512], own[32];
    keep(env, p, id);
    snprintf(own, sizeof own, "%016llX", hash(tvume_session));
    return (*env)->NewStringUTF(env, tvume_session[0] && !strcasecmp(strncasecmp(id, "0x", 2) ? id : id + 2, own) ? "TVUME" : "");
}

JNIEXPORT jstring JNICALL F(getRPeerID)(JNIEnv *env, jobject o, jstring r)
{
    char id[32] = "";
    if (tvume(env, r)) snprintf(id, sizeof id, "0x%016llX", hash(tvume_session));
    return (*env)->NewStringUTF(env, id);
}

/* host[:port] of the receiver's URL */
JNIEXPORT jstring JNICALL F(getLiveAddressByRName)(JNIEnv *env, jobject o, jstring r)
{
    char address[512] = "";
    const char *host = strstr(tvume_url, "://");
    host = host ? host + 3 : tvume_url;
    if (tvume(env, r)) snprintf(address, sizeof address, "%.*s", (int)strcspn(host, "/"), host);
    return (*env)->NewStringUTF(env, address);
}
JNIEXPORT jboolean JNICALL F(judgeReceiveVersionSupport)(JNIEnv *env, jobject o, jstring v) { return JNI_TRUE; }
static int rvf_on;
JNIEXPORT jint JNICALL F(onRVFStart)(JNIEnv *env, jobject o) { rvf_on = 1; return 0; }
JNIEXPORT void JNICALL F(stopTransfer)(JNIEnv *env, jobject o) {}
/* the stand-in's clock is the reference clock: synchronised (1 ms off) once the engine is set up */
JNIEXPORT jlong JNICALL F(postNTPOffset)(JNIEnv *env, jobject o) { return weak_this ? 1 : 0; }
JNIEXPORT jlong JNICALL F(postNTPOffsetNow)(JNIEnv *env, jobject o) { return weak_this ? 1 : 0; }
JNIEXPORT jboolean JNICALL F(IsMsgPipeConnectSuccess)(JNIEnv *env, jobject o) { return msg_pipe_url[0] ? JNI_TRUE : JNI_FALSE; }
JNIEXPORT void JNICALL F(writeMsgPipe)(JNIEnv *env, jobject o, jstring m, jint l, jstring c) {}

/* a token is <a>###<b>###<c>: 2 and its description, else 0 */
JNIEXPORT jint JNICALL F(GetTokenInfo)(JNIEnv *env, jobject o, jstring m, jbyteArray b)
{
    char t[512], desc[600], *b2, *c2;
    keep(env, m, t);
    b2 = strstr(t, "###");
    c2 = b2 ? strstr(b2 + 3, "###") : NULL;
    if (!c2 || b2 == t || c2 == b2 + 3 || !c2[3] || strstr(c2 + 3, "###")) return 0;
    *b2 = *c2 = 0;
    snprintf(desc, sizeof desc, "%s (%s, %s)", t, b2 + 3, c2 + 3);
    fill(env, b, desc);
    return 2;
}
JNIEXPORT jint JNICALL F(getMuxRate)(JNIEnv *env, jobject o) { return 0; }

/* video [0] and audio [1] bytes handed in while live, in the second before this one [0] and in this one [1] */
static long long sent[2][2];
static time_t sent_sec;

static void count(int kind, int len)
{
    time_t now = time(NULL);
    int k;
    if (now != sent_sec)
        for (k = 0; k < 2; k++) {
            sent[k][0] = now == sent_sec + 1 ? sent[k][1] : 0;
            sent[k][1] = 0;
        }
    sent_sec = now;
    if (kind >= 0) sent[kind][1] += len;
}

/* kbps of video and audio in the last second while live */
JNIEXPORT jintArray JNICALL F(getOutputSpeed)(JNIEnv *env, jobject o, jint timeout)
{
    jint kbps[2];
    jintArray a = (*env)->NewIntArray(env, 2);
    count(-1, 0);
    kbps[0] = sent[0][0] * 8 / 1000;
    kbps[1] = sent[1][0] * 8 / 1000;
    (*env)->SetIntArrayRegion(env, a, 0, 2, kbps);
    return a;
}

/* a new Java array of n bytes of data from off */
static jbyteArray copy(JNIEnv *env, jbyteArray data, int off, int n)
{
    jbyteArray a = (*env)->NewByteArray(env, n);
    jbyte *p = (*env)->GetByteArrayElements(env, a, NULL);
    (*env)->GetByteArrayRegion(env, data, off, n, p);
    (*env)->ReleaseByteArrayElements(env, a, p, 0);
    return a;
}

/* the ADTS header's sampling rates by index */
static const int adts_rates[16] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

/* what the app sends, counted while live and handed back as the receiver's return feed while one runs (the head
   with the sound's rate and channels, the pictures, the sound without its ADTS header) and, while live, the
   sound as the studio's voice */
static void echo(JNIEnv *env, jbyteArray data, jint len, jlong ts, jint type)
{
    unsigned char h[9];
    int skip = 0, rate = 0, channels = 0;
    jbyteArray back;
    if ((type != 0 && type != 1) || len <= 0 || len > (*env)->GetArrayLength(env, data)) return;
    if (is_live) count(type == 0, len);
    if (!rvf_on && !(is_live && type == 0)) return;
    if (type == 0) {
        if (len < 9) return;
        (*env)->GetByteArrayRegion(env, data, 0, 9, (jbyte *)h);
        if (h[0] != 0xFF || (h[1] & 0xF0) != 0xF0) return;
        skip = h[1] & 1 ? 7 : 9;
        rate = adts_rates[(h[2] >> 2) & 0xF];
        channels = ((h[2] & 1) << 2) | (h[3] >> 6);
        if (is_live) {
            back = copy(env, data, 0, len);
            call(env, "onIFBDataRecv", "([BII)V", back, len, 0);
            (*env)->DeleteLocalRef(env, back);
        }
        if (!rvf_on || !rate) return;
        call(env, "onRVFHeadReceive", "(II)V", rate, channels); /* with each sound: the feed's listener is set later */
    }
    back = copy(env, data, skip, len - skip);
    if (type == 0) call(env, "onRVFAudioReceive", "([BDD)V", back, (double)ts, 1024000.0 / rate);
    else call(env, "onRVFVideoReceive", "([BDD)V", back, (double)ts, fmt_fps ? 1000.0 / fmt_fps : 0.0);
    (*env)->DeleteLocalRef(env, back);
}

/* recording: <TVU path>/<start time>.mp4 is begun at the first key picture, with a video stream carrying the
   parameter sets given (type 2) and, once the app has handed ADTS audio, an AAC stream; timestamps are the
   app's ms counted from that picture. Annex-B pictures are stored as MP4 NAL units; a picture that is not
   Annex-B is stored as it is. The encoder and audio threads write under record_lock. */
static pthread_mutex_t record_lock = PTHREAD_MUTEX_INITIALIZER;
static int params_size[2][2], record_audio;
static unsigned char adts[7];
static long long record_base, record_last[2];

static void open_record(JNIEnv *env)
{
    char stamp[32];
    struct timespec now;
    clock_gettime(CLOCK_REALTIME, &now);
    pthread_mutex_lock(&record_lock);
    record_start = now.tv_sec;
    record_end = 0;
    strftime(stamp, sizeof stamp, "%Y%m%d_%H%M%S", localtime(&record_start));
    snprintf(stamp + 15, sizeof stamp - 15, "_%03ld", now.tv_nsec / 1000000);
    strftime(record_time, sizeof record_time, "%Y-%m-%d %H:%M:%S", localtime(&record_start));
    snprintf(record_file, sizeof record_file, "%s/%s.mp4", tvu_path, stamp);
    pthread_mutex_unlock(&record_lock);
    call(env, "onRequestIframe", "()V");
}

static void close_record(JNIEnv *env)
{
    char file[512] = "";
    pthread_mutex_lock(&record_lock);
    record_end = time(NULL);
    if (record) {
        snprintf(file, sizeof file, "%s", record_file);
        av_write_trailer(record);
        avio_closep(&record->pb);
        avformat_free_context(record);
        record = NULL;
    }
    record_file[0] = 0;
    pthread_mutex_unlock(&record_lock);
    if (file[0]) call(env, "refresh_google_gallary", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, file));
}

JNIEXPORT void JNICALL F(startRecording)(JNIEnv *env, jobject o)
{
    if (recording) return;
    recording = 1;
    open_record(env);
}

JNIEXPORT void JNICALL F(stopRecording)(JNIEnv *env, jobject o)
{
    if (!recording) return;
    recording = 0;
    close_record(env);
}

JNIEXPORT void JNICALL F(splitRecording)(JNIEnv *env, jobject o)
{
    if (!recording) return;
    close_record(env);
    open_record(env);
}

JNIEXPORT jstring JNICALL F(getRecordTime)(JNIEnv *env, jobject o) { return (*env)->NewStringUTF(env, record_time); }

JNIEXPORT jint JNICALL F(getRecordTimeDuration)(JNIEnv *env, jobject o)
{
    return record_start ? (record_end ? record_end : time(NULL)) - record_start : 0;
}

static int annexb(const unsigned char *p, int n)
{
    return n > 3 && !p[0] && !p[1] && (p[2] == 1 || (!p[2] && p[3] == 1));
}

/* holds an IDR slice (H.264 type 5, HEVC 16 to 21); a picture that is not Annex-B is a whole one by itself */
static int key_picture(const unsigned char *p, int n, int c)
{
    int i, t;
    if (!annexb(p, n)) return 1;
    for (i = 0; i + 3 < n; i++) {
        if (p[i] || p[i + 1] || p[i + 2] != 1) continue;
        t = c ? (p[i + 3] >> 1) & 0x3f : p[i + 3] & 0x1f;
        if (c ? t >= 16 && t <= 21 : t == 5) return 1;
    }
    return 0;
}

static void begin_record(int c, const unsigned char *picture, int n, long long ts)
{
    /* decoder configuration records without parameter sets, for pictures stored as they are */
    static const unsigned char avcc[7] = {1, 66, 0, 30, 0xff, 0xe0, 0}, hvcc[23] = {1, [21] = 3};
    const unsigned char *extra = annexb(picture, n) ? params[c] : c ? hvcc : avcc;
    int extra_len = annexb(picture, n) ? params_len[c] : c ? sizeof hvcc : sizeof avcc;
    AVStream *v, *a;
    if (avformat_alloc_output_context2(&record, NULL, "mp4", record_file) < 0) return;
    v = avformat_new_stream(record, NULL);
    v->time_base = (AVRational){1, 1000};
    v->codecpar->codec_type = AVMEDIA_TYPE_VIDEO;
    v->codecpar->codec_id = c ? AV_CODEC_ID_HEVC : AV_CODEC_ID_H264;
    v->codecpar->width = params_size[c][0] ? params_size[c][0] : fmt_w;
    v->codecpar->height = params_size[c][1] ? params_size[c][1] : fmt_h;
    v->codecpar->extradata = av_mallocz(extra_len + AV_INPUT_BUFFER_PADDING_SIZE);
    v->codecpar->extradata_size = extra_len;
    memcpy(v->codecpar->extradata, extra, extra_len);
    record_audio = 0;
    if (adts[0] == 0xff) {
        /* the AudioSpecificConfig of the ADTS header: object type, rate index, channels */
        int object = (adts[2] >> 6) + 1, rate = (adts[2] >> 2) & 15, channels = (adts[2] & 1) << 2 | adts[3] >> 6;
        a = avformat_new_stream(record, NULL);
        a->time_base = (AVRational){1, 1000};
        a->codecpar->codec_type = AVMEDIA_TYPE_AUDIO;
        a->codecpar->codec_id = AV_CODEC_ID_AAC;
        a->codecpar->sample_rate = adts_rates[rate];
        a->codecpar->frame_size = 1024;
        av_channel_layout_default(&a->codecpar->ch_layout, channels);
        a->codecpar->extradata = av_mallocz(2 + AV_INPUT_BUFFER_PADDING_SIZE);
        a->codecpar->extradata_size = 2;
        a->codecpar->extradata[0] = object << 3 | rate >> 1;
        a->codecpar->extradata[1] = (rate & 1) << 7 | channels << 3;
        record_audio = a->index;
    }
    if (avio_open(&record->pb, record_file, AVIO_FLAG_WRITE) < 0 || avformat_write_header(record, NULL) < 0) {
        avio_closep(&record->pb);
        avformat_free_context(record);
        record = NULL;
        return;
    }
    record_base = ts;
    record_last[0] = record_last[1] = -1;
}

/* a picture (audio 0) or an ADTS frame (audio 1) into the recording */
static void record_packet(JNIEnv *env, int c, int audio, jbyteArray data, jint len, jlong ts)
{
    jbyte *d;
    unsigned char *p;
    int skip = 0, stream;
    if (len < 1 || len > (*env)->GetArrayLength(env, data)) return;
    d = (*env)->GetByteArrayElements(env, data, NULL);
    p = (unsigned char *)d;
    pthread_mutex_lock(&record_lock);
    if (audio && len > 9 && p[0] == 0xff && (p[1] & 0xf0) == 0xf0) {
        memcpy(adts, p, 7);
        skip = p[1] & 1 ? 7 : 9;
    }
    if (!audio && !record && recording && record_file[0] && key_picture(p, len, c)) begin_record(c, p, len, ts);
    stream = audio ? record_audio : 0;
    if (record && (!audio || (skip && stream)) && ts >= record_base) {
        AVPacket *pkt = av_packet_alloc();
        ts -= record_base;
        if (ts <= record_last[audio]) ts = record_last[audio] + 1;
        record_last[audio] = ts;
        av_new_packet(pkt, len - skip);
        memcpy(pkt->data, p + skip, len - skip);
        pkt->pts = pkt->dts = ts;
        /* the last one's length: an AAC frame's 1024 samples, a picture's 1 / frame rate */
        pkt->duration = audio ? 1024000 / record->streams[stream]->codecpar->sample_rate : 1000 / (fmt_fps > 0 ? fmt_fps : 30);
        pkt->stream_index = stream;
        if (audio || key_picture(p, len, c)) pkt->flags |= AV_PKT_FLAG_KEY;
        av_packet_rescale_ts(pkt, (AVRational){1, 1000}, record->streams[stream]->time_base);
        av_interleaved_write_frame(record, pkt);
        av_packet_free(&pkt);
    }
    pthread_mutex_unlock(&record_lock);
    (*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
}

/* callers' order: data, length, timestamp, type (0 audio, 1 video, 2 parameter sets with width and height) */
static void frame(JNIEnv *env, int c, jbyteArray data, jint len, jlong ts, jint type)
{
    if (type == 2) {
        params_size[c][0] = len;
        params_size[c][1] = ts;
        len = (*env)->GetArrayLength(env, data);
        params_len[c] = len < 512 ? len : 0;
        (*env)->GetByteArrayRegion(env, data, 0, params_len[c], (jbyte *)params[c]);
    } else if (type == 0 || (type == 1 && c == h265_record)) {
        record_packet(env, c, type == 0, data, len, ts);
    }
}

JNIEXPORT void JNICALL F(sendH264Frame)(JNIEnv *env, jobject o, jbyteArray d, jint len, jlong ts, jint type) { echo(env, d, len, ts, type); frame(env, 0, d, len, ts, type); }
JNIEXPORT void JNICALL F(sendH265Frame)(JNIEnv *env, jobject o, jbyteArray d, jint len, jlong ts, jint type) { echo(env, d, len, ts, type); frame(env, 1, d, len, ts, type); }

/* local media files, demuxed with libavformat: the file's best video and audio streams, described in the JSON
   ParseFileInfoBean reads (codec names as localparse's decoders take them, duration in s, clockwise rotation);
   a file the app cannot play gets the code LocalParseDialog maps (-1 unreadable, -3 without video or audio,
   -7 video codec, -10 audio codec) and NULL. Key flags and timestamps are the container's own. */
static AVFormatContext *open_media(JNIEnv *env, jstring path, int *v, int *a, double *fps, int *rotation,
                                   char *info, int size)
{
    char file[512], error[128] = "", *end;
    AVFormatContext *in = avformat_alloc_context();
    AVCodecParameters *vp, *ap;
    const uint8_t *matrix;
    int i, code = 0;
    keep(env, path, file);
    in->flags |= AVFMT_FLAG_NOPARSE | AVFMT_FLAG_NOFILLIN;
    if ((i = avformat_open_input(&in, file, NULL, NULL)) < 0) {
        av_strerror(i, error, sizeof error);
        snprintf(info, size, "{\"code\":-1,\"errorInfo\":\"%s\"}", error);
        return NULL;
    }
    avformat_find_stream_info(in, NULL);
    *v = av_find_best_stream(in, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
    *a = av_find_best_stream(in, AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0);
    if (*v < 0 || *a < 0) code = -3;
    else if ((vp = in->streams[*v]->codecpar)->codec_id != AV_CODEC_ID_H264 && vp->codec_id != AV_CODEC_ID_HEVC)
        code = -7, snprintf(error, sizeof error, "%s", avcodec_get_name(vp->codec_id));
    else if ((ap = in->streams[*a]->codecpar)->codec_id != AV_CODEC_ID_AAC)
        code = -10, snprintf(error, sizeof error, "%s", avcodec_get_name(ap->codec_id));
    if (code) {
        snprintf(info, size, "{\"code\":%d,\"errorInfo\":\"%s\"}", code, error[0] ? error : "unsupported file type");
        avformat_close_input(&in);
        return NULL;
    }
    *fps = av_q2d(in->streams[*v]->avg_frame_rate);
    if (*fps <= 0) *fps = av_q2d(in->streams[*v]->r_frame_rate);
    matrix = av_stream_get_side_data(in->streams[*v], AV_PKT_DATA_DISPLAYMATRIX, NULL);
    *rotation = matrix ? ((int)lrint(-av_display_rotation_get((const int32_t *)matrix)) % 360 + 360) % 360 : 0;
    end = info + snprintf(info, size, "{\"code\":0,\"width\":%d,\"height\":%d,\"fps\":%.3f,\"vCodec\":\"%s\","
            "\"aCodec\":\"%s\",\"sampleRate\":%d,\"channelCount\":%d,\"duration\":%d,\"rotation\":%d,\"aExtraData\":[",
            vp->width, vp->height, *fps, avcodec_get_name(vp->codec_id), avcodec_get_name(ap->codec_id), ap->sample_rate,
            ap->ch_layout.nb_channels, in->duration > 0 ? (int)(in->duration / AV_TIME_BASE) : 0, *rotation);
    for (i = 0; i < ap->extradata_size && end - info < size - 8; i++)
        end += sprintf(end, "%s%d", i ? "," : "", ap->extradata[i]);
    snprintf(end, size - (end - info), "]}");
    return in;
}

JNIEXPORT jstring JNICALL F(getFileInfo)(JNIEnv *env, jobject o, jstring path)
{
    char info[4096];
    int v, a, rotation;
    double fps;
    AVFormatContext *in = open_media(env, path, &v, &a, &fps, &rotation, info, sizeof info);
    avformat_close_input(&in);
    return (*env)->NewStringUTF(env, info);
}

/* on the calling parse thread: setMediaInfo, then each packet in file order, pictures as Annex-B (setVideo: ms,
   key) and AAC frames (setAudio: ms), while needStopParse(tid) says 0; then onParseEnd */
JNIEXPORT void JNICALL F(parseFile)(JNIEnv *env, jobject o, jstring path)
{
    char info[4096];
    int v, a, rotation, tid;
    double fps;
    AVFormatContext *in = open_media(env, path, &v, &a, &fps, &rotation, info, sizeof info);
    AVCodecParameters *vp, *ap;
    AVBSFContext *bsf = NULL;
    AVPacket *pkt = av_packet_alloc(), *out = av_packet_alloc();
    jclass process = (*env)->FindClass(env, "android/os/Process");
    jmethodID stop = (*env)->GetStaticMethodID(env, engine, "needStopParse", "(I)I");
    jbyteArray extra;
    if (!in) {
        call(env, "onParseError", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, info));
        av_packet_free(&pkt);
        av_packet_free(&out);
        return;
    }
    tid = (*env)->CallStaticIntMethod(env, process, (*env)->GetStaticMethodID(env, process, "myTid", "()I"));
    vp = in->streams[v]->codecpar;
    ap = in->streams[a]->codecpar;
    extra = (*env)->NewByteArray(env, ap->extradata_size);
    (*env)->SetByteArrayRegion(env, extra, 0, ap->extradata_size, (jbyte *)ap->extradata);
    call(env, "setMediaInfo", "(IIIDLjava/lang/String;Ljava/lang/String;II[BI)V",
         in->duration > 0 ? (int)(in->duration / AV_TIME_BASE) : 0, vp->width, vp->height,
         fps, (*env)->NewStringUTF(env, avcodec_get_name(vp->codec_id)),
         (*env)->NewStringUTF(env, avcodec_get_name(ap->codec_id)), ap->sample_rate, ap->ch_layout.nb_channels, extra,
         rotation);
    /* MP4 NAL units to Annex-B, the parameter sets before key pictures; pictures of a configuration record without
       parameter sets (stored as they were given) and any the filter refuses go as they are */
    if (vp->extradata_size > (vp->codec_id == AV_CODEC_ID_HEVC ? 23 : 7) && av_bsf_alloc(av_bsf_get_by_name(vp->codec_id == AV_CODEC_ID_HEVC ? "hevc_mp4toannexb" : "h264_mp4toannexb"), &bsf) >= 0) {
        avcodec_parameters_copy(bsf->par_in, vp);
        if (av_bsf_init(bsf) < 0) av_bsf_free(&bsf);
    }
    while (av_read_frame(in, pkt) >= 0 && !(*env)->CallStaticIntMethod(env, engine, stop, tid)) {
        AVStream *st = in->streams[pkt->stream_index];
        int ms = (int)av_rescale_q(pkt->pts != AV_NOPTS_VALUE ? pkt->pts : pkt->dts, st->time_base, (AVRational){1, 1000});
        AVPacket *p = pkt;
        jbyteArray data;
        if (pkt->stream_index == v && bsf && av_packet_ref(out, pkt) >= 0) {
            if (av_bsf_send_packet(bsf, out) < 0 || av_bsf_receive_packet(bsf, out) < 0) av_packet_unref(out);
            else p = out;
        }
        if (pkt->stream_index == v || pkt->stream_index == a) {
            data = (*env)->NewByteArray(env, p->size);
            (*env)->SetByteArrayRegion(env, data, 0, p->size, (jbyte *)p->data);
            if (pkt->stream_index == v)
                call(env, "setVideo", "([BIIZ)V", data, p->size, ms, pkt->flags & AV_PKT_FLAG_KEY ? JNI_TRUE : JNI_FALSE);
            else
                call(env, "setAudio", "([BII)V", data, p->size, ms);
            (*env)->DeleteLocalRef(env, data);
        }
        av_packet_unref(out);
        av_packet_unref(pkt);
    }
    av_bsf_free(&bsf);
    av_packet_free(&pkt);
    av_packet_free(&out);
    avformat_close_input(&in);
    call(env, "onParseEnd", "()V");
}

JNIEXPORT void JNICALL F(resetCodec)(JNIEnv *env, jobject o) {}
/* the DJI stream parser: raw H.264 Annex-B bytes as the product sends them, in pieces of any size, are split
   into access units (parameter sets and slices of one picture); each goes back through onFrameDataRecv with
   type 1 (video), key = holds an IDR slice, and the picture size of the last SPS (0 x 0 before any) */
static unsigned char *au;
static int au_len, au_cap, au_scan, au_vcl, au_key, au_nal = -1, sps_w, sps_h;

/* Exp-Golomb reader over an RBSP */
struct bits { const unsigned char *p; int n, pos; };
static int bit(struct bits *b) { int v = b->pos < b->n * 8 ? (b->p[b->pos >> 3] >> (7 - (b->pos & 7))) & 1 : 0; b->pos++; return v; }
static int ubits(struct bits *b, int k) { int v = 0; while (k--) v = (v << 1) | bit(b); return v; }
static int ue(struct bits *b) { int z = 0; while (!bit(b) && z < 32) z++; return (1 << z) - 1 + ubits(b, z); }
static int se(struct bits *b) { int v = ue(b); return v & 1 ? (v + 1) / 2 : -(v / 2); }

/* width and height of a sequence parameter set (NAL without start code), cropping applied */
static void parse_sps(const unsigned char *nal, int n)
{
    unsigned char rbsp[512];
    struct bits b = {rbsp, 0, 0};
    int i, j, profile, chroma = 1, frame_mbs, w, h, crop[4] = {0};
    for (i = 1; i < n && b.n < (int)sizeof rbsp; i++) {
        if (i >= 3 && nal[i] == 3 && nal[i - 1] == 0 && nal[i - 2] == 0) continue; /* emulation prevention */
        rbsp[b.n++] = nal[i];
    }
    profile = ubits(&b, 8);
    ubits(&b, 16);
    ue(&b);
    if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44 || profile == 83
            || profile == 86 || profile == 118 || profile == 128 || profile == 138 || profile == 139
            || profile == 134 || profile == 135) {
        if ((chroma = ue(&b)) == 3) bit(&b);
        ue(&b);
        ue(&b);
        bit(&b);
        if (bit(&b)) {
            for (i = 0; i < (chroma != 3 ? 8 : 12); i++) {
                int last = 8, next = 8, size = i < 6 ? 16 : 64;
                if (!bit(&b)) continue;
                for (j = 0; j < size && next; j++) { next = (last + se(&b) + 256) % 256; last = next ? next : last; }
            }
        }
    }
    ue(&b);
    i = ue(&b);
    if (i == 0) ue(&b);
    else if (i == 1) { bit(&b); se(&b); se(&b); for (j = ue(&b); j > 0; j--) se(&b); }
    ue(&b);
    bit(&b);
    w = (ue(&b) + 1) * 16;
    h = (ue(&b) + 1) * 16;
    frame_mbs = bit(&b);
    h *= 2 - frame_mbs;
    if (!frame_mbs) bit(&b);
    bit(&b);
    if (bit(&b)) for (i = 0; i < 4; i++) crop[i] = ue(&b);
    sps_w = w - (chroma == 1 || chroma == 2 ? 2 : 1) * (crop[0] + crop[1]);
    sps_h = h - (chroma == 1 ? 2 : 1) * (2 - frame_mbs) * (crop[2] + crop[3]);
}

/* the access unit in au[0, end) goes to Java; what follows it stays */
static void emit(JNIEnv *env, int end)
{
    jbyteArray data = (*env)->NewByteArray(env, end);
    (*env)->SetByteArrayRegion(env, data, 0, end, (jbyte *)au);
    call(env, "onFrameDataRecv", "([BIIZII)V", data, 1, end, au_key ? JNI_TRUE : JNI_FALSE, sps_w, sps_h);
    (*env)->DeleteLocalRef(env, data);
    memmove(au, au + end, au_len - end);
    au_len -= end;
    au_scan -= end;
    au_nal -= end;
    au_vcl = au_key = 0;
}

/* a new or released codec starts the parser afresh */
JNIEXPORT jboolean JNICALL F(initCodec)(JNIEnv *env, jobject o) { au_len = au_scan = au_vcl = au_key = 0; au_nal = -1; return JNI_TRUE; }
JNIEXPORT jboolean JNICALL F(releaseCodec)(JNIEnv *env, jobject o) { return F(initCodec)(env, o); }

JNIEXPORT jboolean JNICALL F(parseFrame)(JNIEnv *env, jobject o, jbyteArray f, jint len)
{
    if (f == NULL || len < 0 || len > (*env)->GetArrayLength(env, f)) return JNI_FALSE;
    if (au_len + len > au_cap) {
        au_cap = (au_len + len) * 2;
        au = realloc(au, au_cap);
    }
    (*env)->GetByteArrayRegion(env, f, 0, len, (jbyte *)au + au_len);
    au_len += len;
    /* a NAL is looked at once its header and the byte after it are in: 00 00 01 type first-byte */
    for (; au_scan + 4 < au_len; au_scan++) {
        int s = au_scan, type, start;
        if (au[s] || au[s + 1] || au[s + 2] != 1) continue;
        start = s > 0 && au[s - 1] == 0 ? s - 1 : s;
        if (au_nal >= 0 && (au[au_nal] & 0x1f) == 7) parse_sps(au + au_nal, start - au_nal);
        type = au[s + 3] & 0x1f;
        /* a new picture begins with its parameter sets, SEI or delimiter, or with a slice at macroblock 0 */
        if (au_vcl && start > 0 && (type == 6 || type == 7 || type == 8 || type == 9 || (type >= 14 && type <= 18)
                || ((type == 1 || type == 5) && (au[s + 4] & 0x80)))) {
            emit(env, start);
            s -= start;
        }
        if (type == 1 || type == 5) au_vcl = 1;
        if (type == 5) au_key = 1;
        au_nal = s + 3;
        au_scan = s + 2;
    }
    return JNI_TRUE;
}

/* Wi-Fi P2P: hardware the stand-in has not */
JNIEXPORT jint JNICALL F(haveActiveP2pClient)(JNIEnv *env, jobject o) { return 0; }
JNIEXPORT void JNICALL F(startWiFiP2pClient)(JNIEnv *env, jobject o, jint i) {}
JNIEXPORT void JNICALL F(stopWiFiP2pClient)(JNIEnv *env, jobject o) {}
JNIEXPORT void JNICALL F(startWiFiP2pServer)(JNIEnv *env, jobject o) {}
JNIEXPORT void JNICALL F(stopWiFiP2pServer)(JNIEnv *env, jobject o) {}
