/* Stand-in for the engine's picture work (libyuv in the real engine): conversions between I420, NV12, NV21,
   YV12 and NV16, crop with rotation, and scaling. Parameters follow the order the Java callers use. */
#include <jni.h>
#include <string.h>

#define F(name) Java_com_gardario_android_engine_TVUEngine_##name
#define FMT_NV16 16
#define FMT_NV21 17
#define FMT_NV12 35 /* ImageFormat.YUV_420_888: the callers hand NV12 frames (decoder output) under it */
#define FMT_YV12 0x32315659

typedef unsigned char u8;

/* offsets of the U and V sample at chroma (x, y) of a w x h frame */
static void chroma_at(int fmt, int w, int h, int x, int y, int *u, int *v)
{
    int ys = w * h;
    switch (fmt) {
    case FMT_NV12: *u = ys + y * w + 2 * x; *v = *u + 1; break;
    case FMT_NV21: *v = ys + y * w + 2 * x; *u = *v + 1; break;
    case FMT_NV16: *u = ys + 2 * y * w + 2 * x; *v = *u + 1; break;
    case FMT_YV12: *v = ys + y * (w / 2) + x; *u = *v + ys / 4; break;
    default:       *u = ys + y * (w / 2) + x; *v = *u + ys / 4; break;
    }
}

/* where output pixel (ox, oy) comes from in a cw x ch crop turned by rot degrees clockwise */
static void unrotate(int rot, int cw, int ch, int ox, int oy, int *cx, int *cy)
{
    switch (rot) {
    case 90:  *cx = oy; *cy = ch - 1 - ox; break;
    case 180: *cx = cw - 1 - ox; *cy = ch - 1 - oy; break;
    case 270: *cx = cw - 1 - oy; *cy = ox; break;
    default:  *cx = ox; *cy = oy; break;
    }
}

/* crop (x, y, cw, ch) out of a w x h frame of format fmt, turn it, write I420 */
static void to_i420(const u8 *src, u8 *dst, int x, int y, int w, int h, int cw, int ch, int rot, int fmt)
{
    int ow = (rot == 90 || rot == 270) ? ch : cw, oh = (rot == 90 || rot == 270) ? cw : ch;
    int i, j, cx, cy, u, v;
    u8 *du = dst + ow * oh, *dv = du + ow * oh / 4;
    for (j = 0; j < oh; j++)
        for (i = 0; i < ow; i++) {
            unrotate(rot, cw, ch, i, j, &cx, &cy);
            dst[j * ow + i] = src[(y + cy) * w + x + cx];
        }
    for (j = 0; j < oh / 2; j++)
        for (i = 0; i < ow / 2; i++) {
            unrotate(rot, cw / 2, ch / 2, i, j, &cx, &cy);
            chroma_at(fmt, w, h, x / 2 + cx, y / 2 + cy, &u, &v);
            du[j * (ow / 2) + i] = src[u];
            dv[j * (ow / 2) + i] = src[v];
        }
}

/* I420 w x h into format fmt */
static void from_i420(const u8 *src, u8 *dst, int w, int h, int fmt)
{
    int i, j, u, v;
    const u8 *su = src + w * h, *sv = su + w * h / 4;
    memcpy(dst, src, w * h);
    for (j = 0; j < h / 2; j++)
        for (i = 0; i < w / 2; i++) {
            chroma_at(fmt, w, h, i, j, &u, &v);
            dst[u] = su[j * (w / 2) + i];
            dst[v] = sv[j * (w / 2) + i];
            if (fmt == FMT_NV16) { dst[u + w] = dst[u]; dst[v + w] = dst[v]; }
        }
}

/* one plane, nearest sample for filter 0, else bilinear */
static void scale_plane(const u8 *s, int sw, int sh, u8 *d, int dw, int dh, int filter)
{
    int i, j;
    for (j = 0; j < dh; j++)
        for (i = 0; i < dw; i++) {
            if (filter == 0) {
                d[j * dw + i] = s[(j * sh / dh) * sw + i * sw / dw];
                continue;
            }
            /* source position of the pixel centre, in 1/256 */
            int fx = (int)((2LL * i + 1) * sw * 128 / dw) - 128, fy = (int)((2LL * j + 1) * sh * 128 / dh) - 128;
            if (fx < 0) fx = 0;
            if (fy < 0) fy = 0;
            int x0 = fx >> 8, y0 = fy >> 8, ax = fx & 255, ay = fy & 255;
            int x1 = x0 + 1 < sw ? x0 + 1 : x0, y1 = y0 + 1 < sh ? y0 + 1 : y0;
            int top = s[y0 * sw + x0] * (256 - ax) + s[y0 * sw + x1] * ax;
            int bot = s[y1 * sw + x0] * (256 - ax) + s[y1 * sw + x1] * ax;
            d[j * dw + i] = (top * (256 - ay) + bot * ay + 32768) >> 16;
        }
}

#define IN(a) u8 *a##_p = (u8 *)(*env)->GetByteArrayElements(env, a, NULL)
#define DONE(a, m) (*env)->ReleaseByteArrayElements(env, a, (jbyte *)a##_p, m)

JNIEXPORT void JNICALL F(ConvertNV21ToI420)(JNIEnv *env, jobject o, jbyteArray src, jbyteArray dst, jint w, jint h)
{
    IN(src); IN(dst);
    to_i420(src_p, dst_p, 0, 0, w, h, w, h, 0, FMT_NV21);
    DONE(src, JNI_ABORT); DONE(dst, 0);
}

JNIEXPORT void JNICALL F(ConvertYV12ToI420)(JNIEnv *env, jobject o, jbyteArray src, jbyteArray dst, jint len, jint w, jint h)
{
    IN(src); IN(dst);
    to_i420(src_p, dst_p, 0, 0, w, h, w, h, 0, FMT_YV12);
    DONE(src, JNI_ABORT); DONE(dst, 0);
}

JNIEXPORT void JNICALL F(ConvertI420ToNV12)(JNIEnv *env, jobject o, jbyteArray src, jbyteArray dst, jint w, jint h)
{
    IN(src); IN(dst);
    from_i420(src_p, dst_p, w, h, FMT_NV12);
    DONE(src, JNI_ABORT); DONE(dst, 0);
}

JNIEXPORT void JNICALL F(ConvertFromI420)(JNIEnv *env, jobject o, jbyteArray src, jbyteArray dst, jint w, jint h, jint fmt)
{
    IN(src); IN(dst);
    from_i420(src_p, dst_p, w, h, fmt);
    DONE(src, JNI_ABORT); DONE(dst, 0);
}

JNIEXPORT void JNICALL F(ConvertToI420)(JNIEnv *env, jobject o, jbyteArray src, jbyteArray dst, jint x, jint y,
                                        jint w, jint h, jint cw, jint ch, jint rot, jint fmt)
{
    IN(src); IN(dst);
    to_i420(src_p, dst_p, x, y, w, h, cw, ch, rot, fmt);
    DONE(src, JNI_ABORT); DONE(dst, 0);
}

JNIEXPORT void JNICALL F(ScaleI420)(JNIEnv *env, jobject o, jbyteArray src, jbyteArray dst, jint sw, jint sh,
                                    jint dw, jint dh, jint filter)
{
    IN(src); IN(dst);
    scale_plane(src_p, sw, sh, dst_p, dw, dh, filter);
    scale_plane(src_p + sw * sh, sw / 2, sh / 2, dst_p + dw * dh, dw / 2, dh / 2, filter);
    scale_plane(src_p + sw * sh * 5 / 4, sw / 2, sh / 2, dst_p + dw * dh * 5 / 4, dw / 2, dh / 2, filter);
    DONE(src, JNI_ABORT); DONE(dst, 0);
}

/* true when the frame is one flat colour (a decoder's empty green or black picture) */
JNIEXPORT jboolean JNICALL F(checkSpecialScreen)(JNIEnv *env, jobject o, jbyteArray nv12, jint w, jint h,
                                                 jint nw, jint nh, jint precent)
{
    int i, n = w * h, flat = 1;
    IN(nv12);
    for (i = 1; i < n && flat; i++) flat = nv12_p[i] == nv12_p[0];
    DONE(nv12, JNI_ABORT);
    return flat ? JNI_TRUE : JNI_FALSE;
}
