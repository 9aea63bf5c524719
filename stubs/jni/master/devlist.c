/* Stand-in for the app's native core (libmaster) over simulated cameras, not the real library.
 * DevListMan: the one device list of the process, its INI file, and Process(). */
#include "master.h"

#define DLM(name) Java_com_quabebex_p2pmaster_DevListMan_##name

typedef struct {
	char addr[128], port[32], user[128], password[128], mac[32]; /* mac: learned online, kept in the file */
	int status, error, cam;
	double t0;
	jobject surface;
} Dev;

static const char *st_names[] = { "eDeviceStatus_Unknown", "eDeviceStatus_Connecting", "eDeviceStatus_ConnectOK",
				  "eDeviceStatus_ConnectFail", "eDeviceStatus_Online" };
static const char *err_names[] = { "eSdkError_Success", "eSdkError_InvalidUserPassword", "eSdkError_ConnectFail" };

static Dev *g_devs;
static int g_ndevs, g_init, g_dirty, g_in_process;
static jobject g_cb;
static char *g_path, *g_sig, g_alias[256];
int g_simplex;

int dev_status(int i) { return i >= 0 && i < g_ndevs ? g_devs[i].status : ST_UNKNOWN; }

Camera *dev_camera(int i)
{
	if (i < 0 || i >= g_ndevs || g_devs[i].status != ST_ONLINE || g_devs[i].cam < 0) return NULL;
	return &g_cams[g_devs[i].cam];
}

int devs_hold_camera(int cam)
{
	for (int i = 0; i < g_ndevs; i++)
		if (cam_matches(&g_cams[cam], g_devs[i].addr, g_devs[i].port)) return 1;
	return 0;
}

static void dev_connect(Dev *d)
{
	d->status = ST_CONNECTING;
	d->error = 0;
	d->cam = -1;
	d->t0 = now_s();
}

static void dev_resolve(Dev *d)
{
	d->cam = -1;
	for (int k = 0; k < g_ncams && d->cam < 0; k++)
		if (cam_matches(&g_cams[k], d->addr, d->port)) d->cam = k;
	if (d->cam < 0) {
		d->status = ST_CONNECTFAIL;
		d->error = 2;
	} else if (!strcmp(d->user, g_cams[d->cam].user) && !strcmp(d->password, g_cams[d->cam].password)) {
		d->status = ST_ONLINE;
		d->error = 0;
		scpy(d->mac, g_cams[d->cam].mac, sizeof d->mac);
	} else {
		d->status = ST_UNKNOWN;
		d->error = 1;
	}
}

/* keys that are missing read as "" (all), or are left alone (found_only, for one INI line) */
static void dev_param(Dev *d, const char *t, int found_only)
{
	static const char *keys[] = { "addr", "port", "user", "password", "mac" };
	char *f[] = { d->addr, d->port, d->user, d->password, d->mac }, v[128];
	size_t n[] = { sizeof d->addr, sizeof d->port, sizeof d->user, sizeof d->password, sizeof d->mac };
	for (int k = 0; k < 5; k++)
		if (tp_get(t, keys[k], v, sizeof v) || !found_only) scpy(f[k], v, n[k]);
}

static Dev *dev_append(void)
{
	g_devs = realloc(g_devs, (g_ndevs + 1) * sizeof *g_devs);
	Dev *d = &g_devs[g_ndevs++];
	memset(d, 0, sizeof *d);
	dev_connect(d);
	g_dirty = 1;
	return d;
}

static void devs_clear(JNIEnv *env)
{
	for (int i = 0; i < g_ndevs; i++)
		if (g_devs[i].surface) (*env)->DeleteGlobalRef(env, g_devs[i].surface);
	free(g_devs);
	g_devs = NULL;
	g_ndevs = 0;
	g_dirty = 1;
}

static void dev_info(int i, Sb *b)
{
	Dev *d = &g_devs[i];
	Camera *c = dev_camera(i);
	char *title = c ? cam_title(c) : strdup("");
	sb_addf(b, "addr=%s\r\nport=%s\r\nuser=%s\r\npassword=%s\r\ntitle=%s\r\nmac=%s\r\nstatus=%s\r\nerror=%s\r\n",
		d->addr, d->port, d->user, d->password, title, d->mac, st_names[d->status],
		err_names[d->error]);
	free(title);
}

static char *devs_ini(void)
{
	Sb b = { 0 };
	for (int i = 0; i < g_ndevs; i++)
		sb_addf(&b, "[dev%d]\r\naddr=%s\r\nport=%s\r\nuser=%s\r\npassword=%s\r\nmac=%s\r\n", i, g_devs[i].addr,
			g_devs[i].port, g_devs[i].user, g_devs[i].password, g_devs[i].mac);
	return sb_take(&b);
}

static int dup_addr(const char *t, int skip)
{
	char a[128], p[32];
	tp_get(t, "addr", a, sizeof a);
	tp_get(t, "port", p, sizeof p);
	for (int i = 0; i < g_ndevs; i++)
		if (i != skip && !strcasecmp(a, g_devs[i].addr) && !strcmp(p, g_devs[i].port)) return 1;
	return 0;
}

static void drop_all(JNIEnv *env)
{
	conns_free_all(env);
	devs_clear(env);
	if (g_cb) (*env)->DeleteGlobalRef(env, g_cb);
	g_cb = NULL;
	free(g_path);
	free(g_sig);
	g_path = g_sig = NULL;
	g_init = g_in_process = 0;
}

JNIEXPORT jint JNICALL DLM(initialize)(JNIEnv *env, jobject thiz, jobject cb)
{
	drop_all(env);
	cams_load();
	g_cb = cb ? (*env)->NewGlobalRef(env, cb) : NULL;
	g_sig = strdup("");
	g_dirty = 0;
	g_init = 1;
	jset_ptr(env, thiz, 1);
	return 0;
}

JNIEXPORT void JNICALL DLM(finality)(JNIEnv *env, jobject thiz)
{
	drop_all(env);
	jset_ptr(env, thiz, 0);
}

JNIEXPORT jint JNICALL DLM(Load)(JNIEnv *env, jobject thiz, jstring path)
{
	devs_clear(env);
	free(g_path);
	g_path = jstr(env, path);
	char *t = read_file(g_path, NULL);
	Dev *d = NULL;
	for (char *p = t; p && *p;) {
		size_t l = strcspn(p, "\n");
		char *line = strndup(p, l);
		if (l && line[l - 1] == '\r') line[l - 1] = 0;
		if (line[0] == '[')
			d = dev_append();
		else if (d)
			dev_param(d, line, 1);
		free(line);
		p += l;
		if (*p) p++;
	}
	free(t);
	return 0;
}

JNIEXPORT jint JNICALL DLM(Save)(JNIEnv *env, jobject thiz)
{
	if (!g_path || !*g_path) return -1;
	char *t = devs_ini();
	int r = write_file(g_path, t, strlen(t));
	free(t);
	return r;
}

JNIEXPORT jint JNICALL DLM(GetDevCount)(JNIEnv *env, jobject thiz) { return g_ndevs; }

JNIEXPORT jstring JNICALL DLM(GetDevInfo)(JNIEnv *env, jobject thiz, jint i)
{
	Sb b = { 0 };
	if (i >= 0 && i < g_ndevs) dev_info(i, &b);
	char *t = sb_take(&b);
	jstring r = jnew(env, t);
	free(t);
	return r;
}

JNIEXPORT jint JNICALL DLM(AddDev)(JNIEnv *env, jobject thiz, jstring param)
{
	char *t = jstr(env, param);
	int r = -1;
	if (!dup_addr(t, -1)) {
		dev_param(dev_append(), t, 0);
		r = 0;
	}
	free(t);
	return r;
}

JNIEXPORT jint JNICALL DLM(EditDev)(JNIEnv *env, jobject thiz, jint i, jstring param)
{
	if (i < 0 || i >= g_ndevs) return -1;
	char *t = jstr(env, param);
	int r = -1;
	if (!dup_addr(t, i)) {
		dev_param(&g_devs[i], t, 0);
		dev_connect(&g_devs[i]);
		g_dirty = 1;
		r = 0;
	}
	free(t);
	return r;
}

JNIEXPORT jint JNICALL DLM(DeleteDev)(JNIEnv *env, jobject thiz, jint i)
{
	if (i < 0 || i >= g_ndevs) return -1;
	if (g_devs[i].surface) (*env)->DeleteGlobalRef(env, g_devs[i].surface);
	memmove(&g_devs[i], &g_devs[i + 1], (g_ndevs - i - 1) * sizeof *g_devs);
	g_ndevs--;
	g_dirty = 1;
	return 0;
}

JNIEXPORT jint JNICALL DLM(setPushAlias)(JNIEnv *env, jobject thiz, jstring alias)
{
	char *t = jstr(env, alias);
	scpy(g_alias, t, sizeof g_alias);
	free(t);
	return 0;
}

JNIEXPORT jint JNICALL DLM(EnableSimplexTalk)(JNIEnv *env, jobject thiz, jboolean b)
{
	g_simplex = b != 0;
	return 0;
}

JNIEXPORT jint JNICALL DLM(OnAudioCapture)(JNIEnv *env, jobject thiz, jbyteArray data)
{
	if (data) conns_talk_audio((size_t)(*env)->GetArrayLength(env, data));
	return 0;
}

JNIEXPORT jint JNICALL DLM(Play)(JNIEnv *env, jobject thiz, jint i, jobject surface)
{
	if (i < 0 || i >= g_ndevs) return -1;
	if (g_devs[i].surface) (*env)->DeleteGlobalRef(env, g_devs[i].surface);
	g_devs[i].surface = surface ? (*env)->NewGlobalRef(env, surface) : NULL;
	return 0;
}

JNIEXPORT jint JNICALL DLM(Pause)(JNIEnv *env, jobject thiz, jint i)
{
	if (i < 0 || i >= g_ndevs) return -1;
	if (g_devs[i].surface) (*env)->DeleteGlobalRef(env, g_devs[i].surface);
	g_devs[i].surface = NULL;
	return 0;
}

JNIEXPORT jint JNICALL DLM(Process)(JNIEnv *env, jobject thiz)
{
	if (!g_init || g_in_process) return 0;
	g_in_process = 1;
	double t = now_s();
	for (int i = 0; i < g_ndevs; i++)
		if (g_devs[i].status == ST_CONNECTING && t - g_devs[i].t0 >= 0.1) dev_resolve(&g_devs[i]);
	Sb b = { 0 };
	for (int i = 0; i < g_ndevs; i++) dev_info(i, &b);
	char *sig = sb_take(&b);
	if (g_dirty || strcmp(sig, g_sig)) {
		free(g_sig);
		g_sig = sig;
		g_dirty = 0;
		if (g_cb) {
			char *text = devs_ini();
			jobject cb = (*env)->NewLocalRef(env, g_cb);
			jcb_text(env, cb, "onDevListChanged", text);
			(*env)->DeleteLocalRef(env, cb);
			free(text);
		}
	} else
		free(sig);
	if (g_init) conns_process(env);
	g_in_process = 0;
	return 0;
}
