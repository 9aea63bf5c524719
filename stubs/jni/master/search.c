/* Stand-in for the app's native core (libmaster) over simulated cameras, not the real library.
 * SearchDev: a LAN search that finds every simulated camera 200 ms after it starts. */
#include "master.h"

#define SD(name) Java_com_quabebex_p2pmaster_SearchDev_##name
#define MAX_SEARCH 8

typedef struct {
	int used, version, n;
	double t0;
	char *joined, *entry[MAX_CAMS];
} Search;

static Search g_search[MAX_SEARCH];

static Search *search(JNIEnv *env, jobject thiz)
{
	int i = jget_ptr(env, thiz) - 1;
	return i >= 0 && i < MAX_SEARCH && g_search[i].used ? &g_search[i] : NULL;
}

static void search_clear(Search *s)
{
	for (int k = 0; k < s->n; k++) free(s->entry[k]);
	free(s->joined);
	s->joined = NULL;
	s->n = 0;
}

JNIEXPORT jint JNICALL SD(initialize)(JNIEnv *env, jobject thiz)
{
	cams_ensure();
	for (int i = 0; i < MAX_SEARCH; i++)
		if (!g_search[i].used) {
			memset(&g_search[i], 0, sizeof g_search[i]);
			g_search[i].used = 1;
			g_search[i].t0 = now_s();
			jset_ptr(env, thiz, i + 1);
			return 0;
		}
	return -1;
}

JNIEXPORT void JNICALL SD(finality)(JNIEnv *env, jobject thiz)
{
	Search *s = search(env, thiz);
	if (s) {
		search_clear(s);
		s->used = 0;
	}
	jset_ptr(env, thiz, 0);
}

JNIEXPORT jint JNICALL SD(process)(JNIEnv *env, jobject thiz)
{
	Search *s = search(env, thiz);
	if (!s || now_s() - s->t0 < 0.2) return 0;
	char *e[MAX_CAMS];
	Sb all = { 0 };
	for (int k = 0; k < g_ncams; k++) {
		Camera *c = &g_cams[k];
		e[k] = strf("ip=%s\r\nport=%s\r\nP2P_TutkUID=%s\r\nhasAdd=%d\r\n", c->addr, c->port, c->uid,
			    devs_hold_camera(k));
		sb_add(&all, e[k]);
	}
	char *joined = sb_take(&all);
	if (s->joined && !strcmp(joined, s->joined)) {
		for (int k = 0; k < g_ncams; k++) free(e[k]);
		free(joined);
		return 0;
	}
	search_clear(s);
	memcpy(s->entry, e, sizeof e);
	s->n = g_ncams;
	s->joined = joined;
	s->version++;
	return 0;
}

JNIEXPORT jint JNICALL SD(getVersion)(JNIEnv *env, jobject thiz)
{
	Search *s = search(env, thiz);
	return s ? s->version : 0;
}

JNIEXPORT jint JNICALL SD(getDevCount)(JNIEnv *env, jobject thiz)
{
	Search *s = search(env, thiz);
	return s ? s->n : 0;
}

JNIEXPORT jstring JNICALL SD(getDevInfo)(JNIEnv *env, jobject thiz, jint i)
{
	Search *s = search(env, thiz);
	return jnew(env, s && i >= 0 && i < s->n ? s->entry[i] : "");
}
