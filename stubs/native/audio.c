/* Stand-in for the engine's audio work: resampling 16-bit PCM (linear interpolation) and packing PCM into
   chunks of the size the caller asks for. Both hand out one chunk per call and answer 11 while another full
   chunk waits, the loop the Java callers run. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define F(name) Java_com_gardario_android_engine_TVUEngine_##name
#define MORE 11

typedef struct { unsigned char *b; int n, cap; } fifo;

static fifo rs_out, pack_buf;
static int in_rate, out_rate, in_ch, out_ch, pack_draining;
static double pos;
static short prev[2];

static void put(fifo *f, const void *p, int n)
{
    if (f->n + n > f->cap) {
        f->cap = (f->n + n) * 2;
        f->b = realloc(f->b, f->cap);
    }
    memcpy(f->b + f->n, p, n);
    f->n += n;
}

/* one chunk of len bytes into out when there is one; MORE when a further full chunk waits */
static int take(JNIEnv *env, fifo *f, jbyteArray out)
{
    int len = (*env)->GetArrayLength(env, out);
    if (f->n >= len) {
        (*env)->SetByteArrayRegion(env, out, 0, len, (jbyte *)f->b);
        memmove(f->b, f->b + len, f->n - len);
        f->n -= len;
    }
    return f->n >= len ? MORE : 0;
}

/* the order TVUEngine declares: input rate, input channels, bytes per sample, output rate, output channels, (unused) */
JNIEXPORT jint JNICALL F(resampleConfig)(JNIEnv *env, jobject o, jint inRate, jint inCh, jint bytesPerSample,
                                         jint outRate, jint outCh, jint samples)
{
    if (inRate <= 0 || outRate <= 0 || inCh < 1 || inCh > 2 || outCh < 1 || outCh > 2 || bytesPerSample != 2)
        return -1;
    in_rate = inRate; out_rate = outRate; in_ch = inCh; out_ch = outCh;
    pos = 0; prev[0] = prev[1] = 0; rs_out.n = 0;
    return 0;
}

static int sample(const short *x, int i, int c)
{
    const short *f = i < 0 ? prev : x + i * in_ch;
    if (in_ch == out_ch) return f[c];
    if (in_ch == 1) return f[0];
    return (f[0] + f[1]) / 2;
}

JNIEXPORT jint JNICALL F(resampleConvert)(JNIEnv *env, jobject o, jbyteArray input, jint size)
{
    int n, c, i;
    double step;
    short *x, s[2];
    if (!in_rate) return 0;
    n = size / (2 * in_ch);
    step = (double)in_rate / out_rate;
    x = (short *)(*env)->GetByteArrayElements(env, input, NULL);
    /* frame -1 is the last frame of the previous call */
    for (; n > 0 && pos < n - 1; pos += step) {
        i = (int)(pos + 1) - 1;
        for (c = 0; c < out_ch; c++) {
            int a = sample(x, i, c), b = sample(x, i + 1, c);
            s[c] = (short)(a + (b - a) * (pos - i));
        }
        put(&rs_out, s, 2 * out_ch);
    }
    if (n > 0) {
        pos -= n;
        memcpy(prev, x + (n - 1) * in_ch, 2 * in_ch);
    }
    (*env)->ReleaseByteArrayElements(env, input, (jbyte *)x, JNI_ABORT);
    return rs_out.n;
}

JNIEXPORT jint JNICALL F(resampleGetConvertSize)(JNIEnv *env, jobject o) { return rs_out.n; }

JNIEXPORT jint JNICALL F(resampleReceiveConvertData)(JNIEnv *env, jobject o, jbyteArray out)
{
    return take(env, &rs_out, out);
}

JNIEXPORT void JNICALL F(resampleClose)(JNIEnv *env, jobject o, jint handle)
{
    rs_out.n = 0;
    in_rate = out_rate = 0;
}

/* src is taken in once; the calls that follow while the answer is MORE hand out the rest of it */
JNIEXPORT jint JNICALL F(packData)(JNIEnv *env, jobject o, jbyteArray src, jbyteArray dst)
{
    if (!pack_draining) {
        int n = (*env)->GetArrayLength(env, src);
        jbyte *p = (*env)->GetByteArrayElements(env, src, NULL);
        put(&pack_buf, p, n);
        (*env)->ReleaseByteArrayElements(env, src, p, JNI_ABORT);
    }
    pack_draining = take(env, &pack_buf, dst) == MORE;
    return pack_draining ? MORE : 0;
}
