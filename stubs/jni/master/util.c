/* Stand-in for the app's native core (libmaster) over simulated cameras, not the real library.
 * Helpers: strings, the key=value text protocol, files, XML/URL escaping, BMP, AVI, JNI. */
#include "master.h"
#include <errno.h>
#include <sys/stat.h>
#include <time.h>

void sb_addn(Sb *b, const char *s, size_t n)
{
	if (b->n + n + 1 > b->cap) {
		size_t c = b->cap ? b->cap : 256;
		while (c < b->n + n + 1) c *= 2;
		b->p = realloc(b->p, c);
		b->cap = c;
	}
	if (n) memcpy(b->p + b->n, s, n);
	b->n += n;
	b->p[b->n] = 0;
}

void sb_add(Sb *b, const char *s) { sb_addn(b, s, strlen(s)); }

static char *vstrf(const char *fmt, va_list ap)
{
	va_list aq;
	va_copy(aq, ap);
	int n = vsnprintf(NULL, 0, fmt, aq);
	va_end(aq);
	char *s = malloc(n + 1);
	vsnprintf(s, n + 1, fmt, ap);
	return s;
}

char *strf(const char *fmt, ...)
{
	va_list ap;
	va_start(ap, fmt);
	char *s = vstrf(fmt, ap);
	va_end(ap);
	return s;
}

void sb_addf(Sb *b, const char *fmt, ...)
{
	va_list ap;
	va_start(ap, fmt);
	char *s = vstrf(fmt, ap);
	va_end(ap);
	sb_add(b, s);
	free(s);
}

char *sb_take(Sb *b)
{
	if (!b->p) sb_addn(b, "", 0);
	char *p = b->p;
	b->p = NULL;
	b->n = b->cap = 0;
	return p;
}

void scpy(char *d, const char *s, size_t n)
{
	size_t l = strlen(s);
	if (l >= n) l = n - 1;
	memcpy(d, s, l);
	d[l] = 0;
}

double now_s(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec + ts.tv_nsec / 1e9;
}

/* Lines end with LF or CR LF; a value runs to the end of its line. */
int tp_get(const char *t, const char *key, char *out, size_t n)
{
	size_t kl = strlen(key);
	if (n) out[0] = 0;
	for (const char *p = t; p && *p;) {
		const char *e = strchr(p, '\n');
		size_t ll = e ? (size_t)(e - p) : strlen(p);
		if (ll > kl && !strncmp(p, key, kl) && p[kl] == '=') {
			const char *v = p + kl + 1;
			size_t vl = ll - kl - 1;
			if (vl && v[vl - 1] == '\r') vl--;
			if (vl >= n) vl = n - 1;
			memcpy(out, v, vl);
			out[vl] = 0;
			return 1;
		}
		p = e ? e + 1 : NULL;
	}
	return 0;
}

int tp_int(const char *t, const char *key)
{
	char b[64];
	tp_get(t, key, b, sizeof b);
	return atoi(b);
}

char *read_file(const char *path, size_t *len)
{
	struct stat st;
	if (stat(path, &st) || !S_ISREG(st.st_mode)) return NULL;
	FILE *f = fopen(path, "rb");
	if (!f) return NULL;
	char *d = malloc(st.st_size + 1);
	size_t n = fread(d, 1, st.st_size, f);
	fclose(f);
	d[n] = 0;
	if (len) *len = n;
	return d;
}

void mkdirs_for(const char *path)
{
	char *s = strdup(path);
	for (char *p = s + 1; *p; p++)
		if (*p == '/') {
			*p = 0;
			mkdir(s, 0777);
			*p = '/';
		}
	free(s);
}

int write_file(const char *path, const void *data, size_t len)
{
	mkdirs_for(path);
	FILE *f = fopen(path, "wb");
	if (!f) return -1;
	int ok = fwrite(data, 1, len, f) == len;
	if (fclose(f)) ok = 0;
	return ok ? 0 : -1;
}

void xml_escape(Sb *b, const char *s)
{
	for (; *s; s++) {
		switch (*s) {
		case '&': sb_add(b, "&amp;"); break;
		case '<': sb_add(b, "&lt;"); break;
		case '>': sb_add(b, "&gt;"); break;
		case '"': sb_add(b, "&quot;"); break;
		default: sb_addn(b, s, 1);
		}
	}
}

void xml_unescape(char *s)
{
	static const char *ent[][2] = { { "&amp;", "&" }, { "&lt;", "<" }, { "&gt;", ">" },
					{ "&quot;", "\"" }, { "&apos;", "'" } };
	char *w = s;
	while (*s) {
		size_t i;
		for (i = 0; i < 5; i++)
			if (!strncmp(s, ent[i][0], strlen(ent[i][0]))) break;
		if (i < 5) {
			*w++ = ent[i][1][0];
			s += strlen(ent[i][0]);
		} else
			*w++ = *s++;
	}
	*w = 0;
}

static int hexv(char c)
{
	if (c >= '0' && c <= '9') return c - '0';
	if (c >= 'a' && c <= 'f') return c - 'a' + 10;
	if (c >= 'A' && c <= 'F') return c - 'A' + 10;
	return -1;
}

void url_decode(char *s)
{
	char *w = s;
	for (; *s; s++) {
		if (*s == '+')
			*w++ = ' ';
		else if (*s == '%' && hexv(s[1]) >= 0 && hexv(s[2]) >= 0) {
			*w++ = (char)(hexv(s[1]) * 16 + hexv(s[2]));
			s += 2;
		} else
			*w++ = *s;
	}
	*w = 0;
}

void put32(unsigned char *p, unsigned v)
{
	p[0] = v;
	p[1] = v >> 8;
	p[2] = v >> 16;
	p[3] = v >> 24;
}

unsigned get32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (unsigned)p[3] << 24; }

/* 24-bit bottom-up BMP: colours cycle with the frame number, a white bar moves across. */
unsigned char *bmp_make(int w, int h, unsigned f, size_t *len)
{
	int row = (w * 3 + 3) & ~3;
	size_t n = 54 + (size_t)row * h;
	unsigned char *b = calloc(1, n);
	b[0] = 'B';
	b[1] = 'M';
	put32(b + 2, n);
	put32(b + 10, 54);
	put32(b + 14, 40);
	put32(b + 18, w);
	put32(b + 22, h);
	b[26] = 1;
	b[28] = 24;
	put32(b + 34, row * h);
	put32(b + 38, 2835);
	put32(b + 42, 2835);
	int bar = (int)(f * 4 % (unsigned)w), bw = w / 8 ? w / 8 : 1;
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++) {
			unsigned char *px = b + 54 + (size_t)y * row + x * 3;
			if ((x - bar + w) % w < bw) {
				px[0] = px[1] = px[2] = 255;
			} else {
				px[0] = (f * 7 + y) & 255;
				px[1] = (f * 13 + 2 * y) & 255;
				px[2] = (f * 5 + x) & 255;
			}
		}
	*len = n;
	return b;
}

/* RIFF AVI: hdrl LIST with avih (14 u32), movi LIST with one 00db chunk per BMP frame. */
int avi_open(AviW *a, const char *path, unsigned us, int w, int h)
{
	unsigned char hd[100] = { 0 };
	mkdirs_for(path);
	memset(a, 0, sizeof *a);
	a->f = fopen(path, "wb");
	if (!a->f) return -1;
	a->us = us ? us : 100000;
	memcpy(hd, "RIFF", 4);
	memcpy(hd + 8, "AVI LIST", 8);
	put32(hd + 16, 68);
	memcpy(hd + 20, "hdrlavih", 8);
	put32(hd + 28, 56);
	put32(hd + 32, a->us);
	put32(hd + 56, 1);
	put32(hd + 64, w);
	put32(hd + 68, h);
	memcpy(hd + 88, "LIST", 4);
	memcpy(hd + 96, "movi", 4);
	put32(hd + 92, 4);
	put32(hd + 4, 92);
	fwrite(hd, 1, 100, a->f);
	return 0;
}

void avi_add(AviW *a, const unsigned char *d, size_t n)
{
	unsigned char ch[8];
	if (!a->f) return;
	memcpy(ch, "00db", 4);
	put32(ch + 4, n);
	fwrite(ch, 1, 8, a->f);
	fwrite(d, 1, n, a->f);
	if (n & 1) fputc(0, a->f);
	a->bytes += 8 + n + (n & 1);
	a->frames++;
	if (n > a->maxsz) a->maxsz = n;
}

static void patch32(FILE *f, long off, unsigned v)
{
	unsigned char b[4];
	put32(b, v);
	fseek(f, off, SEEK_SET);
	fwrite(b, 1, 4, f);
}

void avi_close(AviW *a)
{
	if (!a->f) return;
	patch32(a->f, 4, 92 + a->bytes);
	patch32(a->f, 36, (unsigned)((double)a->maxsz * 1e6 / a->us));
	patch32(a->f, 48, a->frames);
	patch32(a->f, 60, a->maxsz);
	patch32(a->f, 92, 4 + a->bytes);
	fclose(a->f);
	a->f = NULL;
}

static void avi_walk(AviR *r, size_t pos, size_t end)
{
	while (pos + 8 <= end) {
		const unsigned char *id = r->data + pos;
		size_t sz = get32(id + 4), body = pos + 8;
		if (sz > end - body) sz = end - body;
		if (!memcmp(id, "LIST", 4) && sz >= 4)
			avi_walk(r, body + 4, body + sz);
		else if (!memcmp(id, "avih", 4) && sz >= 40) {
			r->us = get32(id + 8);
			r->w = get32(id + 40);
			r->h = get32(id + 44);
		} else if (!memcmp(id + 2, "db", 2) || !memcmp(id + 2, "dc", 2)) {
			r->off = realloc(r->off, (r->n + 1) * sizeof *r->off);
			r->sz = realloc(r->sz, (r->n + 1) * sizeof *r->sz);
			r->off[r->n] = body;
			r->sz[r->n++] = sz;
		}
		pos = body + sz + (sz & 1);
	}
}

int avi_load(AviR *r, const char *path)
{
	memset(r, 0, sizeof *r);
	r->data = (unsigned char *)read_file(path, &r->len);
	if (!r->data || r->len < 12 || memcmp(r->data, "RIFF", 4) || memcmp(r->data + 8, "AVI ", 4)) {
		avi_free(r);
		return -1;
	}
	avi_walk(r, 12, r->len);
	if (!r->us) r->us = 100000;
	if (!r->n) {
		avi_free(r);
		return -1;
	}
	return 0;
}

void avi_free(AviR *r)
{
	free(r->data);
	free(r->off);
	free(r->sz);
	memset(r, 0, sizeof *r);
}

/* JNI */
static jfieldID ptr_field(JNIEnv *env, jobject o)
{
	jclass c = (*env)->GetObjectClass(env, o);
	jfieldID f = (*env)->GetFieldID(env, c, "mThisPtr", "I");
	(*env)->DeleteLocalRef(env, c);
	if (!f) jcheck(env);
	return f;
}

int jget_ptr(JNIEnv *env, jobject o)
{
	jfieldID f = o ? ptr_field(env, o) : NULL;
	return f ? (*env)->GetIntField(env, o, f) : -2;
}

void jset_ptr(JNIEnv *env, jobject o, int v)
{
	jfieldID f = o ? ptr_field(env, o) : NULL;
	if (f) (*env)->SetIntField(env, o, f, v);
}

char *jstr(JNIEnv *env, jstring s)
{
	if (!s) return strdup("");
	const char *u = (*env)->GetStringUTFChars(env, s, NULL);
	if (!u) {
		jcheck(env);
		return strdup("");
	}
	char *r = strdup(u);
	(*env)->ReleaseStringUTFChars(env, s, u);
	return r;
}

jstring jnew(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s ? s : ""); }

int jcheck(JNIEnv *env)
{
	if (!(*env)->ExceptionCheck(env)) return 0;
	(*env)->ExceptionDescribe(env);
	(*env)->ExceptionClear(env);
	return 1;
}

void jcb_text(JNIEnv *env, jobject cb, const char *method, const char *text)
{
	jclass k = (*env)->GetObjectClass(env, cb);
	jmethodID m = (*env)->GetMethodID(env, k, method, "(Ljava/lang/String;)V");
	if (m) {
		jstring s = jnew(env, text);
		if (s) {
			(*env)->CallVoidMethod(env, cb, m, s);
			jcheck(env);
			(*env)->DeleteLocalRef(env, s);
		}
	}
	jcheck(env);
	(*env)->DeleteLocalRef(env, k);
}

void jcb_frame(JNIEnv *env, jobject cb, const unsigned char *d, size_t n, int pts)
{
	jclass k = (*env)->GetObjectClass(env, cb);
	jmethodID m = (*env)->GetMethodID(env, k, "onVideoFrame", "([BI)V");
	if (m) {
		jbyteArray a = (*env)->NewByteArray(env, (jsize)n);
		if (a) {
			(*env)->SetByteArrayRegion(env, a, 0, (jsize)n, (const jbyte *)d);
			(*env)->CallVoidMethod(env, cb, m, a, (jint)pts);
			jcheck(env);
			(*env)->DeleteLocalRef(env, a);
		}
	}
	jcheck(env);
	(*env)->DeleteLocalRef(env, k);
}
