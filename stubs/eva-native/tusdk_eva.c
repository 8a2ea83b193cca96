/*
 * Stand-in for the eva template renderer, the native library "tusdk-eva" that
 * org.lasque.tusdk.utils.TuSdkEva.register() loads (the maker's library can't be had).
 *
 * It reads a small layer list from the template's data.json, sets the fields and makes the Java
 * callbacks the eva classes expect, in their order, and draws nothing.
 *
 * The data.json subset it reads (its own format; other keys are ignored):
 *
 *   { "w": 320, "h": 240,            template size in pixels
 *     "fr": 25,                       frame rate
 *     "ip": 0, "op": 50,              first frame and end frame (frames = op - ip)
 *     "layers": [                     one object per layer, "ty" picks the kind:
 *       { "ty": "image", "nm": "re_img_a", "fid": "img_0", "u": "images/", "p": "a.png",
 *         "w": 64, "h": 64, "ip": 0, "op": 50 },
 *       { "ty": "video", "nm": "re_vid_b", "fid": "vid_0", "u": "videos/", "p": "b.mp4",
 *         "w": 64, "h": 64, "ip": 0, "op": 50, "dur": 2000, "fr": 25 },
 *       { "ty": "text", "nm": "re_txt_c", "fid": "txt_0", "t": "Hello", "f": "font.ttf",
 *         "s": 24, "fc": -1, "sc": 0, "sw": 0, "ip": 0, "op": 50 },
 *       { "ty": "audio", "nm": "re_aud_d", "fid": "aud_0", "u": "audio/", "p": "d.m4a",
 *         "dur": 2000, "ip": 0, "op": 50 } ] }
 *
 * Names starting with re_img, re_vid, re_img_vid, re_txt, re_aud (and fix_mask) make a layer
 * replaceable, as EvaAsset reads them. Layer handles are pointers to the layer records below,
 * given to Java as decimal strings.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>

/* ---------- a small JSON reader ---------- */

enum { J_NULL, J_BOOL, J_NUM, J_STR, J_ARR, J_OBJ };

typedef struct JNode {
    int type;
    double num;
    char *str;              /* J_STR value */
    char *key;              /* member name inside an object */
    struct JNode *child;    /* first element or member */
    struct JNode *next;
} JNode;

typedef struct { const char *p; int err; } JParser;

static void jfree(JNode *n) {
    while (n) {
        JNode *next = n->next;
        jfree(n->child);
        free(n->str);
        free(n->key);
        free(n);
        n = next;
    }
}

static void jskip(JParser *ps) {
    while (*ps->p == ' ' || *ps->p == '\t' || *ps->p == '\n' || *ps->p == '\r') ps->p++;
}

static char *json_string(JParser *ps) {
    size_t cap = 16, len = 0;
    char *out;
    if (*ps->p != '"') { ps->err = 1; return NULL; }
    ps->p++;
    out = malloc(cap);
    while (*ps->p && *ps->p != '"') {
        char c = *ps->p++;
        if (c == '\\') {
            c = *ps->p++;
            switch (c) {
            case 'n': c = '\n'; break;
            case 't': c = '\t'; break;
            case 'r': c = '\r'; break;
            case 'b': c = '\b'; break;
            case 'f': c = '\f'; break;
            case 'u': /* keep ASCII code points, replace others */
                {
                    unsigned v = 0; int i;
                    for (i = 0; i < 4 && *ps->p; i++, ps->p++) {
                        char h = *ps->p;
                        v = v * 16 + (h >= 'a' ? h - 'a' + 10 : h >= 'A' ? h - 'A' + 10 : h - '0');
                    }
                    c = v < 128 ? (char) v : '?';
                }
                break;
            case 0: ps->err = 1; free(out); return NULL;
            default: break; /* \" \\ \/ */
            }
        }
        if (len + 2 > cap) { cap *= 2; out = realloc(out, cap); }
        out[len++] = c;
    }
    if (*ps->p != '"') { ps->err = 1; free(out); return NULL; }
    ps->p++;
    out[len] = 0;
    return out;
}

static JNode *json_value(JParser *ps) {
    JNode *n;
    jskip(ps);
    n = calloc(1, sizeof(JNode));
    if (*ps->p == '{' || *ps->p == '[') {
        char close = *ps->p == '{' ? '}' : ']';
        JNode **tail = &n->child;
        n->type = close == '}' ? J_OBJ : J_ARR;
        ps->p++;
        jskip(ps);
        if (*ps->p == close) { ps->p++; return n; }
        for (;;) {
            char *key = NULL;
            JNode *item;
            jskip(ps);
            if (n->type == J_OBJ) {
                key = json_string(ps);
                if (ps->err) break;
                jskip(ps);
                if (*ps->p != ':') { ps->err = 1; free(key); break; }
                ps->p++;
            }
            item = json_value(ps);
            item->key = key;
            *tail = item;
            tail = &item->next;
            if (ps->err) break;
            jskip(ps);
            if (*ps->p == ',') { ps->p++; continue; }
            if (*ps->p == close) { ps->p++; break; }
            ps->err = 1;
            break;
        }
    } else if (*ps->p == '"') {
        n->type = J_STR;
        n->str = json_string(ps);
    } else if (!strncmp(ps->p, "true", 4) || !strncmp(ps->p, "false", 5)) {
        n->type = J_BOOL;
        n->num = *ps->p == 't';
        ps->p += *ps->p == 't' ? 4 : 5;
    } else if (!strncmp(ps->p, "null", 4)) {
        n->type = J_NULL;
        ps->p += 4;
    } else {
        char *end;
        n->type = J_NUM;
        n->num = strtod(ps->p, &end);
        if (end == ps->p) ps->err = 1;
        ps->p = end;
    }
    return n;
}

/* The whole text as one object, or NULL when it is no JSON object. */
static JNode *jparse(const char *text) {
    JParser ps;
    JNode *root;
    if (!text) return NULL;
    ps.p = text;
    ps.err = 0;
    root = json_value(&ps);
    jskip(&ps);
    if (ps.err || *ps.p || root->type != J_OBJ) { jfree(root); return NULL; }
    return root;
}

static JNode *jget(JNode *obj, const char *key) {
    JNode *c;
    if (!obj) return NULL;
    for (c = obj->child; c; c = c->next)
        if (c->key && !strcmp(c->key, key)) return c;
    return NULL;
}

static double jnum(JNode *obj, const char *key, double def) {
    JNode *n = jget(obj, key);
    return n && (n->type == J_NUM || n->type == J_BOOL) ? n->num : def;
}

static const char *jstr(JNode *obj, const char *key) {
    JNode *n = jget(obj, key);
    return n && n->type == J_STR ? n->str : "";
}

/* ---------- template model ---------- */

enum { L_IMAGE, L_VIDEO, L_TEXT, L_AUDIO, L_KINDS };

typedef struct Layer {
    int kind;
    int w, h;
    double ip, op, dur, fr, size, strokeWidth;
    int color, strokeColor;
    char fid[128], name[128], dir[256], file[256], text[512], font[128];
} Layer;

typedef struct Template {
    int w, h;
    double fr, ip, op;
} Template;

typedef struct Manager {
    Template tpl;
    Layer *layers;
    int count;
} Manager;

typedef struct Receiver {
    Manager *manager;
    jobject owner;          /* global ref to the TuSdkEvaAssetManagerImpl */
    int loaded;
} Receiver;

static void copy(char *dst, size_t cap, const char *src) {
    snprintf(dst, cap, "%s", src ? src : "");
}

static int readTemplate(JNode *root, Template *t) {
    t->w = (int) jnum(root, "w", 0);
    t->h = (int) jnum(root, "h", 0);
    t->fr = jnum(root, "fr", 25);
    t->ip = jnum(root, "ip", 0);
    t->op = jnum(root, "op", 0);
    if (t->fr <= 0) t->fr = 25;
    return t->w > 0 && t->h > 0;
}

static int readLayers(JNode *root, Manager *m) {
    JNode *list = jget(root, "layers"), *l;
    int n = 0;
    if (list && list->type == J_ARR)
        for (l = list->child; l; l = l->next) n++;
    m->layers = calloc(n ? n : 1, sizeof(Layer));
    m->count = 0;
    if (!n) return 0;
    for (l = list->child; l; l = l->next) {
        const char *ty = jstr(l, "ty");
        Layer *ly = &m->layers[m->count];
        if (!strcmp(ty, "image")) ly->kind = L_IMAGE;
        else if (!strcmp(ty, "video")) ly->kind = L_VIDEO;
        else if (!strcmp(ty, "text")) ly->kind = L_TEXT;
        else if (!strcmp(ty, "audio")) ly->kind = L_AUDIO;
        else continue;
        ly->w = (int) jnum(l, "w", m->tpl.w);
        ly->h = (int) jnum(l, "h", m->tpl.h);
        ly->ip = jnum(l, "ip", m->tpl.ip);
        ly->op = jnum(l, "op", m->tpl.op);
        ly->fr = jnum(l, "fr", m->tpl.fr);
        ly->dur = jnum(l, "dur", (m->tpl.op - m->tpl.ip) * 1000.0 / m->tpl.fr);
        ly->size = jnum(l, "s", 24);
        ly->color = (int) jnum(l, "fc", -1);
        ly->strokeColor = (int) jnum(l, "sc", 0);
        ly->strokeWidth = jnum(l, "sw", 0);
        copy(ly->fid, sizeof ly->fid, jstr(l, "fid"));
        copy(ly->name, sizeof ly->name, jstr(l, "nm"));
        copy(ly->dir, sizeof ly->dir, jstr(l, "u"));
        copy(ly->file, sizeof ly->file, jstr(l, "p"));
        copy(ly->text, sizeof ly->text, jstr(l, "t"));
        copy(ly->font, sizeof ly->font, jstr(l, "f"));
        m->count++;
    }
    return m->count;
}

/* ---------- JNI helpers ---------- */

static jobjectArray strings(JNIEnv *env, const char **values, int n) {
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jobjectArray arr = (*env)->NewObjectArray(env, n, cls, NULL);
    int i;
    for (i = 0; i < n; i++) {
        jstring s = (*env)->NewStringUTF(env, values[i]);
        (*env)->SetObjectArrayElement(env, arr, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    return arr;
}

static const char *fmtInt(char *buf, double v) { sprintf(buf, "%d", (int) v); return buf; }
static const char *fmtNum(char *buf, double v) { sprintf(buf, "%.3f", v); return buf; }

static Layer *layer(jlong handle) { return (Layer *) (intptr_t) handle; }

static jstring fid(JNIEnv *env, jlong src) {
    return layer(src) ? (*env)->NewStringUTF(env, layer(src)->fid) : NULL;
}

/* The template in a Java string, its size and timing read into t; NULL when it is no template. */
static JNode *parseTemplate(JNIEnv *env, jstring json, Template *t) {
    const char *text = (*env)->GetStringUTFChars(env, json, NULL);
    JNode *root = jparse(text);
    (*env)->ReleaseStringUTFChars(env, json, text);
    if (root && !readTemplate(root, t)) { jfree(root); return NULL; }
    return root;
}

/* Size, name and timing: the first 8 values of an image and of a video layer. */
static void mediaValues(Layer *l, const char **v, char b[][32]) {
    v[0] = fmtInt(b[0], l->w); v[1] = fmtInt(b[1], l->h); v[2] = l->fid; v[3] = l->file;
    v[4] = l->dir; v[5] = l->name; v[6] = fmtNum(b[2], l->ip); v[7] = fmtNum(b[3], l->op);
}

/* The handles of one kind of layer as an array of decimal strings (empty when none). */
static jobjectArray handles(JNIEnv *env, Manager *m, int kind) {
    char bufs[64][32];
    const char *values[64];
    int i, n = 0;
    for (i = 0; i < m->count && n < 64; i++) {
        if (m->layers[i].kind != kind) continue;
        sprintf(bufs[n], "%lld", (long long) (intptr_t) &m->layers[i]);
        values[n] = bufs[n];
        n++;
    }
    return strings(env, values, n);
}

static void setFloat(JNIEnv *env, jobject obj, const char *name, float v) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->SetFloatField(env, obj, (*env)->GetFieldID(env, cls, name, "F"), v);
}

static void setLong(JNIEnv *env, jobject obj, const char *name, jlong v) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->SetLongField(env, obj, (*env)->GetFieldID(env, cls, name, "J"), v);
}

static void callArray(JNIEnv *env, jobject obj, const char *name, jobjectArray arr) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->CallVoidMethod(env, obj, (*env)->GetMethodID(env, cls, name, "([Ljava/lang/Object;)V"), arr);
}

/* ---------- layer values (EvaImageAsset, EvaVideoAsset, EvaTextAsset, EvaAudioAsset) ---------- */

JNIEXPORT jobjectArray JNICALL
Java_org_lasque_tusdk_eva_EvaImageAsset_getValuesFroNative(JNIEnv *env, jobject self, jlong src) {
    Layer *l = layer(src);
    char b[4][32];
    const char *v[8];
    if (!l) return NULL;
    mediaValues(l, v, b);
    return strings(env, v, 8);
}

JNIEXPORT jstring JNICALL
Java_org_lasque_tusdk_eva_EvaImageAsset_nativeFid(JNIEnv *env, jclass cls, jlong src) { return fid(env, src); }

JNIEXPORT jobjectArray JNICALL
Java_org_lasque_tusdk_eva_EvaVideoAsset_getValuesFroNative(JNIEnv *env, jobject self, jlong src) {
    Layer *l = layer(src);
    char b[7][32];
    const char *v[11];
    if (!l) return NULL;
    mediaValues(l, v, b);
    v[8] = fmtNum(b[4], l->dur); v[9] = fmtNum(b[5], l->fr); v[10] = fmtNum(b[6], 1000.0 / l->fr);
    return strings(env, v, 11);
}

JNIEXPORT jfloatArray JNICALL
Java_org_lasque_tusdk_eva_EvaVideoAsset_getVideoIOPointArrayFroNative(JNIEnv *env, jobject self, jlong src) {
    /* The subset has no in/out points. */
    return (*env)->NewFloatArray(env, 0);
}

JNIEXPORT jstring JNICALL
Java_org_lasque_tusdk_eva_EvaVideoAsset_nativeFid(JNIEnv *env, jclass cls, jlong src) { return fid(env, src); }

JNIEXPORT jobjectArray JNICALL
Java_org_lasque_tusdk_eva_EvaTextAsset_getValuesFroNative(JNIEnv *env, jobject self, jlong src) {
    Layer *l = layer(src);
    char b[11][32];
    const char *v[15];
    if (!l) return NULL;
    v[0] = l->text; v[1] = l->font; v[2] = l->name; v[3] = fmtNum(b[0], l->size);
    v[4] = "0"; v[5] = "0"; v[6] = fmtNum(b[1], l->size); v[7] = "0";
    v[8] = fmtInt(b[2], l->color); v[9] = fmtInt(b[3], l->strokeColor);
    v[10] = fmtNum(b[4], l->strokeWidth); v[11] = "0";
    v[12] = fmtNum(b[5], l->ip); v[13] = fmtNum(b[6], l->op); v[14] = l->fid;
    return strings(env, v, 15);
}

JNIEXPORT jstring JNICALL
Java_org_lasque_tusdk_eva_EvaTextAsset_getRefidFromNative(JNIEnv *env, jclass cls, jlong src) { return fid(env, src); }

JNIEXPORT jobjectArray JNICALL
Java_org_lasque_tusdk_eva_EvaAudioAsset_getValuesFroNative(JNIEnv *env, jobject self, jlong src) {
    Layer *l = layer(src);
    char b[3][32];
    const char *v[7];
    if (!l) return NULL;
    v[0] = l->fid; v[1] = l->file; v[2] = l->dir; v[3] = l->name;
    v[4] = fmtNum(b[0], l->dur); v[5] = fmtNum(b[1], l->ip); v[6] = fmtNum(b[2], l->op);
    return strings(env, v, 7);
}

/* ---------- TuSdkEvaAssetManagerImpl ---------- */

JNIEXPORT void JNICALL
Java_org_lasque_tusdk_eva_TuSdkEvaAssetManagerImpl_initNative(JNIEnv *env, jobject self) {
    Manager *m = calloc(1, sizeof(Manager));
    setLong(env, self, "mNativePtr", (jlong) (intptr_t) m);
}

JNIEXPORT void JNICALL
Java_org_lasque_tusdk_eva_TuSdkEvaAssetManagerImpl_releaseNative(JNIEnv *env, jobject self, jlong ptr) {
    Manager *m = (Manager *) (intptr_t) ptr;
    if (!m) return;
    free(m->layers);
    free(m);
    setLong(env, self, "mNativePtr", 0);
}

/*
 * Reads the template: sets mFrameRate and mDuration (ms), then calls exportInputSize(w, h),
 * exportImage, exportVideo, exportText, exportAudio (handle strings) and exportCompleted().
 * Text that is no template (missing or not JSON, or without a size) makes no callback at all.
 */
JNIEXPORT void JNICALL
Java_org_lasque_tusdk_eva_TuSdkEvaAssetManagerImpl_nativeParsing(JNIEnv *env, jobject self, jlong ptr, jstring json) {
    static const char *exports[L_KINDS] = { "exportImage", "exportVideo", "exportText", "exportAudio" };
    Manager *m = (Manager *) (intptr_t) ptr;
    JNode *root;
    jclass cls;
    int kind;
    if (!m || !json || !(root = parseTemplate(env, json, &m->tpl))) return;
    free(m->layers);
    readLayers(root, m);
    jfree(root);

    setFloat(env, self, "mFrameRate", (float) m->tpl.fr);
    setFloat(env, self, "mDuration", (float) ((m->tpl.op - m->tpl.ip) * 1000.0 / m->tpl.fr));

    cls = (*env)->GetObjectClass(env, self);
    (*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, cls, "exportInputSize", "(II)V"), m->tpl.w, m->tpl.h);
    for (kind = 0; kind < L_KINDS; kind++) {
        if ((*env)->ExceptionCheck(env)) return;
        callArray(env, self, exports[kind], handles(env, m, kind));
    }
    if ((*env)->ExceptionCheck(env)) return;
    (*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, cls, "exportCompleted", "()V"));
}

/* ---------- TuSdkEvaReceiver ---------- */

JNIEXPORT jlong JNICALL
Java_org_lasque_tusdk_eva_TuSdkEvaReceiver_initEvaNative(JNIEnv *env, jobject self) {
    return (jlong) (intptr_t) calloc(1, sizeof(Receiver));
}

JNIEXPORT void JNICALL
Java_org_lasque_tusdk_eva_TuSdkEvaReceiver_initOnGLThreadToNative(JNIEnv *env, jobject self, jlong ptr,
        jint fbo, jint texture, jint width, jint height) {
    /* It draws nothing, so it keeps no target. */
}

/* Sets mTotalFrames, mFrameDurationNN (1e9 / frame rate) and mTotalDurationNN (frames x frame). */
JNIEXPORT void JNICALL
Java_org_lasque_tusdk_eva_TuSdkEvaReceiver_loadNativeJson(JNIEnv *env, jobject self, jlong ptr, jstring json) {
    JNode *root;
    Template t;
    double frames;
    jlong frameNs;
    if (!json || !(root = parseTemplate(env, json, &t))) return;
    jfree(root);
    frames = t.op - t.ip;
    frameNs = (jlong) (1e9 / t.fr);
    setFloat(env, self, "mTotalFrames", (float) frames);
    setLong(env, self, "mFrameDurationNN", frameNs);
    setLong(env, self, "mTotalDurationNN", (jlong) (frames * frameNs));
}

JNIEXPORT void JNICALL
Java_org_lasque_tusdk_eva_TuSdkEvaReceiver_nativeSetAssetManager(JNIEnv *env, jobject self, jlong ptr,
        jlong ndkPtr, jobject owner, jobject assets) {
    Receiver *r = (Receiver *) (intptr_t) ptr;
    if (!r) return;
    if (r->owner) (*env)->DeleteGlobalRef(env, r->owner);
    r->owner = owner ? (*env)->NewGlobalRef(env, owner) : NULL;
    r->manager = (Manager *) (intptr_t) ndkPtr;
    r->loaded = 0;
}

/*
 * One frame. On the first call each layer is loaded through the owner: loadImage / loadVideo
 * (texture ids), loadText then loadEvaFont, loadAudio. Nothing is drawn.
 */
JNIEXPORT void JNICALL
Java_org_lasque_tusdk_eva_TuSdkEvaReceiver_nativeEvaDraw(JNIEnv *env, jobject self, jlong ptr, jfloat progress) {
    Receiver *r = (Receiver *) (intptr_t) ptr;
    jclass cls;
    jmethodID loadImage, loadVideo, loadText, loadFont, loadAudio;
    int i;
    if (!r || !r->owner || !r->manager || r->loaded) return;
    r->loaded = 1;
    cls = (*env)->GetObjectClass(env, r->owner);
    loadImage = (*env)->GetMethodID(env, cls, "loadImage", "(J)J");
    loadVideo = (*env)->GetMethodID(env, cls, "loadVideo", "(J)J");
    loadText = (*env)->GetMethodID(env, cls, "loadText", "(J)Ljava/lang/String;");
    loadFont = (*env)->GetMethodID(env, cls, "loadEvaFont", "(Ljava/lang/String;)[B");
    loadAudio = (*env)->GetMethodID(env, cls, "loadAudio", "(J)V");
    for (i = 0; i < r->manager->count; i++) {
        Layer *l = &r->manager->layers[i];
        jlong h = (jlong) (intptr_t) l;
        if (l->kind == L_IMAGE) {
            (*env)->CallLongMethod(env, r->owner, loadImage, h);
        } else if (l->kind == L_VIDEO) {
            (*env)->CallLongMethod(env, r->owner, loadVideo, h);
        } else if (l->kind == L_TEXT) {
            jstring font;
            jobject s = (*env)->CallObjectMethod(env, r->owner, loadText, h);
            if (s) (*env)->DeleteLocalRef(env, s);
            if ((*env)->ExceptionCheck(env)) return;
            font = (*env)->NewStringUTF(env, l->font);
            s = (*env)->CallObjectMethod(env, r->owner, loadFont, font);
            if (s) (*env)->DeleteLocalRef(env, s);
            (*env)->DeleteLocalRef(env, font);
        } else if (l->kind == L_AUDIO) {
            (*env)->CallVoidMethod(env, r->owner, loadAudio, h);
        }
        if ((*env)->ExceptionCheck(env)) return;
    }
}

JNIEXPORT void JNICALL
Java_org_lasque_tusdk_eva_TuSdkEvaReceiver_execNativeFunction(JNIEnv *env, jobject self, jlong ptr,
        jlong functionPtr, jobject owner, jlong param) {
    /* The stand-in queues no native functions (addNativeRunnable is never called). */
}

JNIEXPORT void JNICALL
Java_org_lasque_tusdk_eva_TuSdkEvaReceiver_nativeRelease(JNIEnv *env, jobject self, jlong ptr) {
    Receiver *r = (Receiver *) (intptr_t) ptr;
    if (!r) return;
    /* Java keeps the handle after release: keep the record, drop what it holds. */
    if (r->owner) (*env)->DeleteGlobalRef(env, r->owner);
    r->owner = NULL;
    r->manager = NULL;
}
