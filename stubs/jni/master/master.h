/* Stand-in for the app's native core (libmaster) over simulated cameras, not the real library.
 * Shared declarations of the stand-in's C files. */
#ifndef MASTER_H
#define MASTER_H
#define _GNU_SOURCE
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

/* growing string */
typedef struct { char *p; size_t n, cap; } Sb;
void sb_addn(Sb *b, const char *s, size_t n);
void sb_add(Sb *b, const char *s);
void sb_addf(Sb *b, const char *fmt, ...);
char *sb_take(Sb *b);
char *strf(const char *fmt, ...);
void scpy(char *d, const char *s, size_t n);

double now_s(void);
int tp_get(const char *text, const char *key, char *out, size_t n); /* 1 when the key exists */
int tp_int(const char *text, const char *key);
char *read_file(const char *path, size_t *len);
int write_file(const char *path, const void *data, size_t len);
void mkdirs_for(const char *path);
void xml_escape(Sb *b, const char *s);
void xml_unescape(char *s);
void url_decode(char *s);
void put32(unsigned char *p, unsigned v);
unsigned get32(const unsigned char *p);

/* pictures and the AVI form */
unsigned char *bmp_make(int w, int h, unsigned frame, size_t *len);
typedef struct { FILE *f; unsigned frames, maxsz, us; unsigned long bytes; } AviW;
int avi_open(AviW *a, const char *path, unsigned us, int w, int h);
void avi_add(AviW *a, const unsigned char *d, size_t n);
void avi_close(AviW *a);
typedef struct { unsigned char *data; size_t len, *off, *sz; unsigned us; int w, h, n; } AviR;
int avi_load(AviR *r, const char *path);
void avi_free(AviR *r);

/* JNI helpers */
int jget_ptr(JNIEnv *env, jobject o);
void jset_ptr(JNIEnv *env, jobject o, int v);
char *jstr(JNIEnv *env, jstring s);
jstring jnew(JNIEnv *env, const char *s);
int jcheck(JNIEnv *env);
void jcb_text(JNIEnv *env, jobject cb, const char *method, const char *text);
void jcb_frame(JNIEnv *env, jobject cb, const unsigned char *d, size_t n, int pts);

/* simulated cameras */
#define MAX_CAMS 16
#define MAX_DOCS 24
typedef struct { char name[64]; char *xml; } Doc;
typedef struct {
	char *dir, *ini;
	char addr[64], port[16], uid[32], user[64], password[64], mac[32], rights[256];
	int caps;
	Doc docs[MAX_DOCS];
	int ndocs;
	int vmirror, hmirror, led, ledauto, light, ptzspeed, color[4];
	char bps[16];
} Camera;
extern Camera g_cams[MAX_CAMS];
extern int g_ncams;
void cams_load(void);
void cams_ensure(void);
int cam_matches(const Camera *c, const char *addr, const char *port);
char *cam_title(Camera *c);
int cam_has_right(const Camera *c, const char *right);
void cam_log(Camera *c, const char *fmt, ...);
char *cam_ajax(Camera *c, const char *url);
char *cam_sd_path(const Camera *c, const char *p); /* host path of /sd or below it, else NULL */
void cam_stream_info(const Camera *c, Sb *b);
int cam_stream_size(const Camera *c, const char *url, int *w, int *h);

/* device list */
enum { ST_UNKNOWN, ST_CONNECTING, ST_CONNECTOK, ST_CONNECTFAIL, ST_ONLINE };
extern int g_simplex;
int dev_status(int idx);
Camera *dev_camera(int idx);   /* the camera of an Online device, else NULL */
int devs_hold_camera(int cam); /* a listed device matches camera index cam */

/* connections */
void conns_process(JNIEnv *env);
void conns_free_all(JNIEnv *env);
void conns_talk_audio(size_t n);
#endif
