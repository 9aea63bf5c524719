/* Stand-in for the app's native core (libmaster) over simulated cameras, not the real library.
 * DevConnect: a connection to the camera of one listed device (live, vod, talk, ajax, ...). */
#include "master.h"
#include <math.h>

#define DC(name) Java_com_quabebex_p2pmaster_DevConnect_##name
#define MAX_CONNS 32
#define LIVE_W 160
#define LIVE_H 120

enum { TALK_NONE, TALK_REQ, TALK_SPEAK };

typedef struct Item {
	struct Item *next;
	char *text;
	unsigned char *data;
	size_t len;
	int pts;
} Item;

typedef struct {
	int used, gen, dev;
	jobject cb;
	int live, playing, need_start, down;
	double up_at, next_frame;
	unsigned frame_no;
	char url[512];
	int audio;
	double audio_due, phase;
	int recording;
	AviW rec;
	int talk, client_speaking;
	double talk_at;
	int vod, vod_pending, vod_eof, vod_pos;
	double vod_t0;
	char vod_url[512];
	AviR avi;
	unsigned char *last;
	size_t last_len;
	Item *qh, *qt;
} Conn;

static Conn g_conns[MAX_CONNS];
static int g_gen;

static Conn *conn(JNIEnv *env, jobject thiz)
{
	int i = jget_ptr(env, thiz);
	return i >= 0 && i < MAX_CONNS && g_conns[i].used ? &g_conns[i] : NULL;
}

static Camera *ccam(Conn *c) { return c ? dev_camera(c->dev) : NULL; }

#define CONN_OR(dflt)            \
	Conn *c = conn(env, thiz); \
	if (!c) return dflt

static void push(Conn *c, char *text, unsigned char *data, size_t len, int pts)
{
	Item *it = calloc(1, sizeof *it);
	it->text = text;
	it->data = data;
	it->len = len;
	it->pts = pts;
	if (c->qt)
		c->qt->next = it;
	else
		c->qh = it;
	c->qt = it;
}

static void push_msg(Conn *c, const char *text) { push(c, strdup(text), NULL, 0, 0); }

static Item *pop(Conn *c)
{
	Item *it = c->qh;
	if (it) {
		c->qh = it->next;
		if (!c->qh) c->qt = NULL;
	}
	return it;
}

static void item_free(Item *it)
{
	free(it->text);
	free(it->data);
	free(it);
}

static void emit_frame(Conn *c, const unsigned char *d, size_t n, int pts)
{
	if (c->recording) avi_add(&c->rec, d, n);
	free(c->last);
	c->last = malloc(n);
	memcpy(c->last, d, n);
	c->last_len = n;
	unsigned char *copy = malloc(n);
	memcpy(copy, d, n);
	push(c, NULL, copy, n, pts);
}

static void stop_record(Conn *c)
{
	if (c->recording) avi_close(&c->rec);
	c->recording = 0;
}

static void vod_stop(Conn *c)
{
	avi_free(&c->avi);
	c->vod = c->vod_pending = c->vod_eof = c->vod_pos = 0;
}

static void vod_start(Conn *c, double t)
{
	Camera *cam = ccam(c);
	c->vod_pending = 0;
	c->vod = 1;
	c->vod_pos = 0;
	c->vod_t0 = t;
	c->vod_eof = 0;
	char *p = cam ? cam_sd_path(cam, c->vod_url) : NULL;
	int ok = p && !avi_load(&c->avi, p);
	free(p);
	if (!ok) {
		c->vod_eof = 1;
		push_msg(c, "msg=eRtspMsg_VodEndOfFile\r\n");
	}
}

static void conn_free(JNIEnv *env, Conn *c)
{
	stop_record(c);
	vod_stop(c);
	Item *it;
	while ((it = pop(c))) item_free(it);
	free(c->last);
	if (c->cb) (*env)->DeleteGlobalRef(env, c->cb);
	memset(c, 0, sizeof *c);
}

void conns_free_all(JNIEnv *env)
{
	for (int i = 0; i < MAX_CONNS; i++)
		if (g_conns[i].used) conn_free(env, &g_conns[i]);
}

void conns_talk_audio(size_t n)
{
	for (int i = 0; i < MAX_CONNS; i++) {
		Conn *c = &g_conns[i];
		Camera *cam = c->used ? ccam(c) : NULL;
		if (cam && c->talk == TALK_SPEAK && (!g_simplex || c->client_speaking))
			cam_log(cam, "talk audio %zu bytes", n);
	}
}

static void advance(Conn *c, double t)
{
	Camera *cam = ccam(c);
	if (c->talk == TALK_REQ && t >= c->talk_at) {
		c->talk = cam && cam_has_right(cam, "talk") ? TALK_SPEAK : TALK_NONE;
		push_msg(c, c->talk == TALK_SPEAK ? "msg=eSpeakStatus_Speaking\r\n" : "msg=eSpeakStatus_None\r\n");
	}
	if (c->down && t >= c->up_at) {
		c->down = 0;
		c->need_start = 1;
		c->next_frame = t;
		push_msg(c, "msg=eRtspMsg_LiveStreamInfoReady\r\n");
	}
	if (c->vod_pending && dev_status(c->dev) != ST_CONNECTING) vod_start(c, t);
	if (cam && c->live && c->playing && !c->down && t >= c->next_frame) {
		if (c->need_start) push_msg(c, "msg=eRtspMsg_StartWorking\r\n");
		c->need_start = 0;
		size_t n;
		unsigned char *b = bmp_make(LIVE_W, LIVE_H, c->frame_no, &n);
		emit_frame(c, b, n, (int)c->frame_no++);
		free(b);
		c->next_frame = c->next_frame + 0.1 < t ? t + 0.1 : c->next_frame + 0.1;
	}
	if (c->vod && !c->vod_eof && c->avi.n) {
		int k = (int)((t - c->vod_t0) * 1e6 / c->avi.us);
		if (k >= c->avi.n) {
			c->vod_eof = 1;
			c->vod_pos = c->avi.n;
			push_msg(c, "msg=eRtspMsg_VodEndOfFile\r\n");
		} else if (k >= c->vod_pos) {
			emit_frame(c, c->avi.data + c->avi.off[k], c->avi.sz[k], k);
			c->vod_pos = k + 1;
		}
	}
}

void conns_process(JNIEnv *env)
{
	double t = now_s();
	for (int i = 0; i < MAX_CONNS; i++)
		if (g_conns[i].used) advance(&g_conns[i], t);
	for (int i = 0; i < MAX_CONNS; i++) {
		Conn *c = &g_conns[i];
		int gen = c->gen, n = 0;
		for (Item *it = c->qh; c->used && it; it = it->next) n++;
		/* only what was queued before delivering; callbacks may re-enter and queue more */
		while (n-- > 0 && c->used && c->gen == gen && c->qh) {
			Item *it = pop(c);
			if (c->cb) {
				jobject cb = (*env)->NewLocalRef(env, c->cb);
				if (it->text)
					jcb_text(env, cb, "onMsg", it->text);
				else
					jcb_frame(env, cb, it->data, it->len, it->pts);
				(*env)->DeleteLocalRef(env, cb);
			}
			item_free(it);
		}
	}
}

JNIEXPORT jint JNICALL DC(initialize)(JNIEnv *env, jobject thiz, jint idx)
{
	for (int k = 0; k < MAX_CONNS; k++) {
		int i = (g_gen + k) % MAX_CONNS; /* round robin: a stale mThisPtr rarely meets a new slot */
		if (!g_conns[i].used) {
			Conn *c = &g_conns[i];
			memset(c, 0, sizeof *c);
			c->used = 1;
			c->gen = ++g_gen;
			c->dev = idx;
			jset_ptr(env, thiz, i);
			return 0;
		}
	}
	return -1;
}

JNIEXPORT jint JNICALL DC(SetCB)(JNIEnv *env, jobject thiz, jobject cb)
{
	CONN_OR(-1);
	if (c->cb) (*env)->DeleteGlobalRef(env, c->cb);
	c->cb = cb ? (*env)->NewGlobalRef(env, cb) : NULL;
	return 0;
}

JNIEXPORT void JNICALL DC(finality)(JNIEnv *env, jobject thiz)
{
	Conn *c = conn(env, thiz);
	if (c) conn_free(env, c);
	jset_ptr(env, thiz, -1);
}

/* Camera state (shared by the connections to one camera); defaults while it is not Online. */
#define CAM_OR(dflt)                     \
	Camera *cam = ccam(conn(env, thiz)); \
	if (!cam) return dflt
#define JB(x) ((x) ? JNI_TRUE : JNI_FALSE)

/* msg=eDevMsg_SettingsChanged (the stand-in's own name) stands for the camera confirming a setting
 * that it has applied: the setters below queue it for their connection's onMsg, on which the live
 * view reads its controls back from the camera. */
static jint settings_changed(JNIEnv *env, jobject thiz)
{
	push_msg(conn(env, thiz), "msg=eDevMsg_SettingsChanged\r\n");
	return 0;
}

JNIEXPORT jint JNICALL DC(GetDevCaps)(JNIEnv *env, jobject thiz) { CAM_OR(0); return cam->caps; }
JNIEXPORT jboolean JNICALL DC(IsVMirror)(JNIEnv *env, jobject thiz) { CAM_OR(JNI_FALSE); return JB(cam->vmirror); }
JNIEXPORT jboolean JNICALL DC(IsHMirror)(JNIEnv *env, jobject thiz) { CAM_OR(JNI_FALSE); return JB(cam->hmirror); }
JNIEXPORT jboolean JNICALL DC(IsLedOn)(JNIEnv *env, jobject thiz) { CAM_OR(JNI_FALSE); return JB(cam->led); }
JNIEXPORT jboolean JNICALL DC(IsLedAutoMode)(JNIEnv *env, jobject thiz) { CAM_OR(JNI_FALSE); return JB(cam->ledauto); }
JNIEXPORT jint JNICALL DC(GetLightMode)(JNIEnv *env, jobject thiz) { CAM_OR(0); return cam->light; }
JNIEXPORT jint JNICALL DC(GetPtzSpeed)(JNIEnv *env, jobject thiz) { CAM_OR(0); return cam->ptzspeed; }

JNIEXPORT jboolean JNICALL DC(IsAuthAction)(JNIEnv *env, jobject thiz, jstring a)
{
	CAM_OR(JNI_FALSE);
	char *s = jstr(env, a);
	int r = cam_has_right(cam, s);
	free(s);
	return JB(r);
}

JNIEXPORT jint JNICALL DC(SetMirror)(JNIEnv *env, jobject thiz, jboolean vm, jboolean hm)
{
	CAM_OR(-1);
	cam->vmirror = vm != 0;
	cam->hmirror = hm != 0;
	return settings_changed(env, thiz);
}

JNIEXPORT jint JNICALL DC(SetLed)(JNIEnv *env, jobject thiz, jboolean v, jboolean autoMode)
{
	CAM_OR(-1);
	cam->led = v != 0;
	cam->ledauto = autoMode != 0;
	return settings_changed(env, thiz);
}

JNIEXPORT jint JNICALL DC(SetLightMode)(JNIEnv *env, jobject thiz, jint v)
{
	CAM_OR(-1);
	if (v != 0 && v != 50 && v != 60) return -1;
	cam->light = v;
	return settings_changed(env, thiz);
}

JNIEXPORT jint JNICALL DC(SetPtzSpeed)(JNIEnv *env, jobject thiz, jint v)
{
	CAM_OR(-1);
	cam->ptzspeed = v < 1 ? 1 : v > 5 ? 5 : v;
	return settings_changed(env, thiz);
}

static jint cam_action(JNIEnv *env, jobject thiz, const char *what, jstring arg)
{
	CAM_OR(-1);
	char *s = jstr(env, arg);
	cam_log(cam, "%s%s%s", what, *s ? " " : "", s);
	free(s);
	return 0;
}

JNIEXPORT jint JNICALL DC(MovePtz)(JNIEnv *env, jobject thiz, jstring dir) { return cam_action(env, thiz, "ptz", dir); }
JNIEXPORT jint JNICALL DC(AutoFocus)(JNIEnv *env, jobject thiz) { return cam_action(env, thiz, "autofocus", NULL); }
JNIEXPORT jint JNICALL DC(ZoomIn)(JNIEnv *env, jobject thiz) { return cam_action(env, thiz, "zoomin", NULL); }
JNIEXPORT jint JNICALL DC(ZoomOut)(JNIEnv *env, jobject thiz) { return cam_action(env, thiz, "zoomout", NULL); }

static const char *BPS_LIST = "max,big,normal,small,min";

JNIEXPORT jstring JNICALL DC(GetBpsInfo)(JNIEnv *env, jobject thiz)
{
	Camera *cam = ccam(conn(env, thiz));
	char *s = strf("curBpsName=%s\r\nbpsNameList=%s\r\n", cam ? cam->bps : "", BPS_LIST);
	jstring r = jnew(env, s);
	free(s);
	return r;
}

JNIEXPORT jint JNICALL DC(SetBps)(JNIEnv *env, jobject thiz, jstring name)
{
	CAM_OR(-1);
	char *s = jstr(env, name);
	const char *p = strstr(BPS_LIST, s);
	size_t l = strlen(s);
	int ok = l && p && (p == BPS_LIST || p[-1] == ',') && (p[l] == ',' || !p[l]);
	if (ok) scpy(cam->bps, s, sizeof cam->bps);
	free(s);
	return ok ? settings_changed(env, thiz) : -1;
}

static const char *COLOR_KEYS[] = { "brightness", "contrast", "hue", "saturation" };

JNIEXPORT jstring JNICALL DC(GetVideoColor)(JNIEnv *env, jobject thiz)
{
	Camera *cam = ccam(conn(env, thiz));
	Sb b = { 0 };
	for (int k = 0; k < 4; k++) sb_addf(&b, "%s=%d\r\n", COLOR_KEYS[k], cam ? cam->color[k] : 128);
	char *s = sb_take(&b);
	jstring r = jnew(env, s);
	free(s);
	return r;
}

JNIEXPORT jint JNICALL DC(SetVideoColor)(JNIEnv *env, jobject thiz, jstring text)
{
	CAM_OR(-1);
	char *s = jstr(env, text), v[32];
	for (int k = 0; k < 4; k++)
		if (tp_get(s, COLOR_KEYS[k], v, sizeof v)) {
			int x = atoi(v);
			cam->color[k] = x < 0 ? 0 : x > 255 ? 255 : x;
		}
	free(s);
	return settings_changed(env, thiz);
}

/* Streams, live and vod. */
static const char *cur_url(Conn *c, char *buf, size_t n)
{
	Camera *cam = ccam(c);
	if (c->url[0]) return c->url;
	if (cam) tp_get(cam->ini, "dev0_stream0_url", buf, n);
	else buf[0] = 0;
	return buf;
}

JNIEXPORT jstring JNICALL DC(GetLiveStreamInfo)(JNIEnv *env, jobject thiz)
{
	Camera *cam = ccam(conn(env, thiz));
	Sb b = { 0 };
	if (cam) cam_stream_info(cam, &b);
	char *s = sb_take(&b);
	jstring r = jnew(env, s);
	free(s);
	return r;
}

JNIEXPORT jstring JNICALL DC(GetCurLiveStream)(JNIEnv *env, jobject thiz)
{
	Conn *c = conn(env, thiz);
	char buf[512] = "";
	return jnew(env, c ? cur_url(c, buf, sizeof buf) : "");
}

JNIEXPORT jstring JNICALL DC(GetUIVideoSize)(JNIEnv *env, jobject thiz)
{
	Conn *c = conn(env, thiz);
	Camera *cam = ccam(c);
	char buf[512], out[64];
	int w = 0, h = 0;
	if (c && !c->live && c->avi.n) {
		w = c->avi.w;
		h = c->avi.h;
	} else if (cam)
		cam_stream_size(cam, cur_url(c, buf, sizeof buf), &w, &h);
	snprintf(out, sizeof out, "width=%d\r\nheight=%d\r\n", w, h);
	return jnew(env, out);
}

JNIEXPORT jint JNICALL DC(SetLiveMode)(JNIEnv *env, jobject thiz)
{
	CONN_OR(-1);
	vod_stop(c);
	c->live = 1;
	return 0;
}

JNIEXPORT jint JNICALL DC(Play)(JNIEnv *env, jobject thiz)
{
	CONN_OR(-1);
	c->playing = c->need_start = 1;
	c->next_frame = now_s();
	return 0;
}

JNIEXPORT jint JNICALL DC(Pause)(JNIEnv *env, jobject thiz)
{
	CONN_OR(-1);
	c->playing = 0;
	return 0;
}

JNIEXPORT jint JNICALL DC(Disconnect)(JNIEnv *env, jobject thiz)
{
	CONN_OR(-1);
	c->down = 1;
	c->up_at = now_s() + 0.3;
	return 0;
}

JNIEXPORT jint JNICALL DC(SetStreamUrl)(JNIEnv *env, jobject thiz, jstring url)
{
	CONN_OR(-1);
	char *u = jstr(env, url);
	int r = 0, w, h;
	if (c->live) {
		Camera *cam = ccam(c);
		if (cam && cam_stream_size(cam, u, &w, &h))
			scpy(c->url, u, sizeof c->url);
		else
			r = -1;
	} else {
		vod_stop(c);
		scpy(c->vod_url, u, sizeof c->vod_url);
		c->vod_pending = 1;
		if (dev_status(c->dev) != ST_CONNECTING) vod_start(c, now_s());
	}
	free(u);
	return r;
}

JNIEXPORT jstring JNICALL DC(GetVodProgressInfo)(JNIEnv *env, jobject thiz)
{
	Conn *c = conn(env, thiz);
	long long cur = 0, tot = 0;
	if (c && c->avi.n) {
		tot = (long long)c->avi.n * c->avi.us * 9 / 100;
		cur = (long long)c->vod_pos * c->avi.us * 9 / 100;
	}
	char out[96];
	snprintf(out, sizeof out, "curDuration=%lld\r\ntotalDuration=%lld\r\n", cur, tot);
	return jnew(env, out);
}

JNIEXPORT jint JNICALL DC(Seek)(JNIEnv *env, jobject thiz, jdouble sec)
{
	Conn *c = conn(env, thiz);
	if (!c || !c->avi.n || c->vod_eof) return -1;
	double us = sec * 1e6, tot = (double)c->avi.n * c->avi.us;
	us = us < 0 ? 0 : us > tot ? tot : us;
	c->vod_pos = (int)(us / c->avi.us);
	c->vod_t0 = now_s() - (double)c->vod_pos * c->avi.us / 1e6;
	return 0;
}

JNIEXPORT jint JNICALL DC(Snap)(JNIEnv *env, jobject thiz, jstring text)
{
	CONN_OR(-1);
	char *t = jstr(env, text), path[1024];
	if (!tp_get(t, "filepath", path, sizeof path) && !strchr(t, '=')) scpy(path, t, sizeof path);
	int err = -1;
	if (ccam(c) && path[0]) {
		size_t n = c->last_len;
		unsigned char *d = c->last ? NULL : bmp_make(LIVE_W, LIVE_H, c->frame_no, &n);
		err = write_file(path, d ? d : c->last, n) ? -1 : 0;
		free(d);
	}
	push(c, strf("msg=snapAck\r\nerror=%d\r\nfilepath=%s\r\n", err, path), NULL, 0, 0);
	free(t);
	return 0;
}

JNIEXPORT jint JNICALL DC(StartRecord)(JNIEnv *env, jobject thiz, jstring path)
{
	CONN_OR(-1);
	stop_record(c);
	char *p = jstr(env, path);
	int vod = !c->live && c->avi.n;
	c->recording = *p && !avi_open(&c->rec, p, vod ? c->avi.us : 100000, vod ? c->avi.w : LIVE_W,
					 vod ? c->avi.h : LIVE_H);
	free(p);
	return c->recording ? 0 : -1;
}

JNIEXPORT jint JNICALL DC(StopRecord)(JNIEnv *env, jobject thiz)
{
	CONN_OR(-1);
	stop_record(c);
	return 0;
}

JNIEXPORT jboolean JNICALL DC(IsRecording)(JNIEnv *env, jobject thiz)
{
	Conn *c = conn(env, thiz);
	return JB(c && c->recording);
}

/* Audio: 8 kHz mono 16-bit PCM, 640-byte chunks every 40 ms, a 440 Hz tone. */
JNIEXPORT jint JNICALL DC(EnableAudio)(JNIEnv *env, jobject thiz, jboolean v)
{
	CONN_OR(-1);
	c->audio = v != 0;
	c->audio_due = now_s();
	return 0;
}

JNIEXPORT jboolean JNICALL DC(IsAudioEnabled)(JNIEnv *env, jobject thiz)
{
	Conn *c = conn(env, thiz);
	return JB(c && c->audio);
}

JNIEXPORT jbyteArray JNICALL DC(GetAudio)(JNIEnv *env, jobject thiz)
{
	Conn *c = conn(env, thiz);
	double t = now_s();
	if (!c || !c->audio || !c->live || !ccam(c) || t < c->audio_due) return NULL;
	if (t - c->audio_due > 1.0) c->audio_due = t;
	c->audio_due += 0.04;
	unsigned char pcm[640];
	for (int i = 0; i < 320; i++) {
		int s = (int)(8000 * sin(c->phase));
		pcm[2 * i] = s & 255;
		pcm[2 * i + 1] = (s >> 8) & 255;
		c->phase += 2 * M_PI * 440 / 8000;
		if (c->phase > 2 * M_PI) c->phase -= 2 * M_PI;
	}
	jbyteArray a = (*env)->NewByteArray(env, sizeof pcm);
	if (a) (*env)->SetByteArrayRegion(env, a, 0, sizeof pcm, (const jbyte *)pcm);
	return a;
}

/* Talk. */
JNIEXPORT jint JNICALL DC(RequestStartTalk)(JNIEnv *env, jobject thiz)
{
	CONN_OR(-1);
	c->talk = TALK_REQ;
	c->talk_at = now_s() + 0.3;
	return 0;
}

JNIEXPORT jint JNICALL DC(RequestStopTalk)(JNIEnv *env, jobject thiz)
{
	CONN_OR(-1);
	c->talk = TALK_NONE;
	return 0;
}

JNIEXPORT jstring JNICALL DC(GetTalkStatus)(JNIEnv *env, jobject thiz)
{
	static const char *names[] = { "eSpeakStatus_None", "eSpeakStatus_Requesting", "eSpeakStatus_Speaking" };
	Conn *c = conn(env, thiz);
	return jnew(env, names[c ? c->talk : TALK_NONE]);
}

JNIEXPORT jint JNICALL DC(SimplexTalkControl)(JNIEnv *env, jobject thiz, jboolean b)
{
	CONN_OR(-1);
	c->client_speaking = b != 0;
	return 0;
}

JNIEXPORT jint JNICALL DC(SubmitAjax)(JNIEnv *env, jobject thiz, jstring url)
{
	Conn *c = conn(env, thiz);
	Camera *cam = ccam(c);
	if (!cam) return -1;
	char *u = jstr(env, url), *x = cam_ajax(cam, u);
	push(c, strf("cmd=ajax\r\najaxUrl=%s\r\najaxAckXml=%s\r\n", u, x), NULL, 0, 0);
	free(u);
	free(x);
	return 0;
}
