/* Stand-in for the app's native core (libmaster) over simulated cameras, not the real library.
 * The simulated cameras: loading from the cameras folder, their XML pages and SD card. */
#include "master.h"
#include <dirent.h>
#include <sys/stat.h>
#include <time.h>

Camera g_cams[MAX_CAMS];
int g_ncams;
static int g_loaded;

static int not_dot(const struct dirent *d) { return d->d_name[0] != '.'; }

static int is_xml(const struct dirent *d)
{
	size_t l = strlen(d->d_name);
	return d->d_name[0] != '.' && l > 4 && !strcasecmp(d->d_name + l - 4, ".xml");
}

static void strip(char *s, int lf)
{
	char *w = s;
	for (; *s; s++)
		if (*s != '\r' && (!lf || *s != '\n')) *w++ = *s;
	*w = 0;
}

static void cams_free(void)
{
	for (int i = 0; i < g_ncams; i++) {
		free(g_cams[i].dir);
		free(g_cams[i].ini);
		for (int k = 0; k < g_cams[i].ndocs; k++) free(g_cams[i].docs[k].xml);
	}
	memset(g_cams, 0, sizeof g_cams);
	g_ncams = 0;
}

static void cam_load(const char *dir, char *ini)
{
	Camera *c = &g_cams[g_ncams++];
	memset(c, 0, sizeof *c);
	c->dir = strdup(dir);
	strip(ini, 0);
	c->ini = ini;
	tp_get(ini, "addr", c->addr, sizeof c->addr);
	tp_get(ini, "port", c->port, sizeof c->port);
	tp_get(ini, "uid", c->uid, sizeof c->uid);
	tp_get(ini, "user", c->user, sizeof c->user);
	tp_get(ini, "password", c->password, sizeof c->password);
	tp_get(ini, "mac", c->mac, sizeof c->mac);
	tp_get(ini, "rights", c->rights, sizeof c->rights);
	c->caps = tp_int(ini, "caps");
	c->light = 50;
	c->ptzspeed = 3;
	strcpy(c->bps, "normal");
	for (int k = 0; k < 4; k++) c->color[k] = 128;
	struct dirent **ls;
	int n = scandir(dir, &ls, is_xml, alphasort);
	for (int i = 0; i < n; i++) {
		char *p = strf("%s/%s", dir, ls[i]->d_name);
		char *x = read_file(p, NULL);
		if (x && c->ndocs < MAX_DOCS) {
			strip(x, 1);
			char *e = strncmp(x, "<!--", 4) ? NULL : strstr(x, "-->");
			if (e) memmove(x, e + 3, strlen(e + 3) + 1); /* the file's leading comment */
			scpy(c->docs[c->ndocs].name, ls[i]->d_name, sizeof c->docs[0].name);
			c->docs[c->ndocs++].xml = x;
		} else
			free(x);
		free(p);
		free(ls[i]);
	}
	if (n >= 0) free(ls);
}

void cams_load(void)
{
	cams_free();
	g_loaded = 1;
	const char *base = getenv("P2PMASTER_CAMERAS");
	if (!base || !*base) base = "stubs/cameras";
	struct dirent **ls;
	int n = scandir(base, &ls, not_dot, alphasort);
	for (int i = 0; i < n; i++) {
		char *dir = strf("%s/%s", base, ls[i]->d_name), *ip = strf("%s/camera.ini", dir);
		char *ini = read_file(ip, NULL);
		if (ini && g_ncams < MAX_CAMS)
			cam_load(dir, ini);
		else
			free(ini);
		free(ip);
		free(dir);
		free(ls[i]);
	}
	if (n >= 0) free(ls);
}

void cams_ensure(void)
{
	if (!g_loaded) cams_load();
}

int cam_matches(const Camera *c, const char *addr, const char *port)
{
	if (c->addr[0] && !strcmp(addr, c->addr) && !strcmp(port, c->port)) return 1;
	return c->uid[0] && !strcasecmp(addr, c->uid);
}

int cam_has_right(const Camera *c, const char *right)
{
	size_t rl = strlen(right);
	for (const char *p = c->rights; *p;) {
		while (*p == ' ' || *p == ',') p++;
		size_t l = strcspn(p, ", ");
		if (l == rl && l && !strncasecmp(p, right, l)) return 1;
		p += l;
	}
	return 0;
}

void cam_log(Camera *c, const char *fmt, ...)
{
	char *p = strf("%s/camera.log", c->dir);
	FILE *f = fopen(p, "a");
	free(p);
	if (!f) return;
	va_list ap;
	va_start(ap, fmt);
	vfprintf(f, fmt, ap);
	va_end(ap);
	fputc('\n', f);
	fclose(f);
}

static Doc *cam_doc(Camera *c, const char *name)
{
	for (int i = 0; i < c->ndocs; i++)
		if (!strcasecmp(c->docs[i].name, name)) return &c->docs[i];
	return NULL;
}

/* First leaf element (no child elements; CDATA allowed) named name, ignoring case:
 * its text spans [*cs, *ce). */
static int leaf_find(const char *x, const char *name, size_t *cs, size_t *ce)
{
	size_t nl = strlen(name);
	for (const char *p = strchr(x, '<'); p; p = strchr(p + 1, '<')) {
		if (p[1] == '/' || p[1] == '?' || p[1] == '!') continue;
		const char *gt = strchr(p, '>'), *q;
		if (!gt) return 0;
		if (gt[-1] == '/') continue;
		size_t tl = strcspn(p + 1, " \t/>");
		for (q = gt + 1; (q = strchr(q, '<')) && !strncmp(q, "<![CDATA[", 9); q += 3)
			if (!(q = strstr(q, "]]>"))) return 0;
		if (!q) return 0;
		if (q[1] == '/' && tl == nl && !strncasecmp(p + 1, name, nl) && !strncasecmp(q + 2, name, nl) &&
		    q[2 + nl] == '>') {
			*cs = gt + 1 - x;
			*ce = q - x;
			return 1;
		}
	}
	return 0;
}

char *cam_title(Camera *c)
{
	Doc *d = cam_doc(c, "devinfo.xml");
	size_t cs, ce;
	if (!d || !leaf_find(d->xml, "Name", &cs, &ce)) return strdup("");
	char *t = strndup(d->xml + cs, ce - cs);
	xml_unescape(t);
	return t;
}

static void doc_set(Doc *d, const char *name, const char *val)
{
	size_t cs, ce;
	if (!leaf_find(d->xml, name, &cs, &ce)) return;
	Sb b = { 0 };
	sb_addn(&b, d->xml, cs);
	xml_escape(&b, val);
	sb_add(&b, d->xml + ce);
	free(d->xml);
	d->xml = sb_take(&b);
}

static void doc_fill(Doc *d, const char *name, char ch)
{
	size_t cs, ce;
	if (!d || !leaf_find(d->xml, name, &cs, &ce)) return;
	char *s = d->xml + cs, *e = d->xml + ce, *c = strstr(s, "<![CDATA[");
	if (c && c < e) {
		s = c + 9;
		e = strstr(s, "]]>");
	}
	for (; s < e; s++) *s = ch;
}

static void cam_set(Doc *d, const char *query)
{
	static const char *alias[][2] = { { "svr", "Server" }, { "smtp_password", "Password" },
					  { "ftp_user", "User" }, { "ftp_password", "Password" },
					  { "IP_Style", "Style" } };
	char *q = strdup(query), *save = NULL;
	for (char *t = strtok_r(q, "&", &save); t; t = strtok_r(NULL, "&", &save)) {
		char *v = strchr(t, '=');
		if (!v) continue;
		*v++ = 0;
		url_decode(t);
		url_decode(v);
		for (char *p = v; *p; p++)
			if (*p == '\r' || *p == '\n') *p = ' ';
		const char *name = t;
		for (size_t i = 0; i < sizeof alias / sizeof alias[0]; i++)
			if (!strcasecmp(t, alias[i][0])) name = alias[i][1];
		if (!strcasecmp(name, "SelectAllMDGrid")) {
			if (atoi(v) == 1) {
				doc_fill(d, "Mask0", 'F');
				doc_fill(d, "Mask1", 'F');
				doc_fill(d, "Mask2", 'F');
			}
		} else if (!strcasecmp(name, "SelectAllWeekHour")) {
			if (atoi(v) == 1) doc_fill(d, "WeekHourCfg", '1');
		} else
			doc_set(d, name, v);
	}
	free(q);
}

/* Query parameter key (ignoring case), URL-decoded. */
static int qparam(const char *q, const char *key, char *out, size_t n)
{
	size_t kl = strlen(key);
	out[0] = 0;
	for (const char *p = q; *p;) {
		size_t l = strcspn(p, "&");
		if (l > kl && p[kl] == '=' && !strncasecmp(p, key, kl)) {
			char *v = strndup(p + kl + 1, l - kl - 1);
			url_decode(v);
			scpy(out, v, n);
			free(v);
			return 1;
		}
		p += l;
		if (*p) p++;
	}
	return 0;
}

static int no_dots(const struct dirent *d) { return strcmp(d->d_name, ".") && strcmp(d->d_name, ".."); }

char *cam_sd_path(const Camera *c, const char *p)
{
	if ((strcmp(p, "/sd") && strncmp(p, "/sd/", 4)) || strstr(p, "..")) return NULL;
	return strf("%s%s", c->dir, p);
}

static void folder_content(Camera *c, const char *q, Sb *b)
{
	char f[1024], num[32];
	qparam(q, "Folder", f, sizeof f);
	qparam(q, "PageItemCount", num, sizeof num);
	int per = atoi(num);
	qparam(q, "PageIndex", num, sizeof num);
	int page = atoi(num), n = -1;
	struct dirent **ls = NULL;
	char *dir = cam_sd_path(c, f);
	if (dir) n = scandir(dir, &ls, no_dots, alphasort);
	sb_addf(b, "<Result><Success>%d</Success><CanConfig>1</CanConfig><Folder>", n >= 0);
	xml_escape(b, f);
	sb_add(b, "</Folder>");
	if (n < 0) {
		sb_add(b, "<TotalItemCount>0</TotalItemCount><PageItemCount>0</PageItemCount><PageIndex>0</PageIndex>"
			  "<PageCount>0</PageCount><Items></Items></Result>");
		free(dir);
		return;
	}
	if (per <= 0) per = 20;
	int pages = (n + per - 1) / per;
	sb_addf(b, "<TotalItemCount>%d</TotalItemCount><PageItemCount>%d</PageItemCount><PageIndex>%d</PageIndex>"
		   "<PageCount>%d</PageCount><Items>", n, per, page, pages < 1 ? 1 : pages);
	for (int i = 0; i < n; i++) {
		if (page >= 0 && i >= page * per && i < (page + 1) * per) {
			struct stat st;
			char *p = strf("%s/%s", dir, ls[i]->d_name), tm[32] = "";
			if (!stat(p, &st)) {
				struct tm t;
				localtime_r(&st.st_mtime, &t);
				strftime(tm, sizeof tm, "%Y-%m-%d %H:%M:%S", &t);
				sb_add(b, "<Item><Name>");
				xml_escape(b, ls[i]->d_name);
				sb_addf(b, "</Name><Type>%s</Type><Size>%lld</Size><Time>%s</Time></Item>",
					S_ISDIR(st.st_mode) ? "folder" : "file", (long long)st.st_size, tm);
			}
			free(p);
		}
		free(ls[i]);
	}
	free(ls);
	free(dir);
	sb_add(b, "</Items></Result>");
}

char *cam_ajax(Camera *c, const char *url)
{
	char page[256];
	if (*url == '/') url++;
	size_t pl = strcspn(url, "?");
	const char *q = url[pl] == '?' ? url + pl + 1 : "";
	scpy(page, url, pl + 1 < sizeof page ? pl + 1 : sizeof page);
	Doc *d = cam_doc(c, page);
	if (d) return strdup(d->xml);
	Sb b = { 0 };
	if (!strcasecmp(page, "FolderContent.xml"))
		folder_content(c, q, &b);
	else if (!strcasecmp(page, "searchwifi.xml"))
		sb_add(&b, "<Result><Success>1</Success></Result>");
	else if (!strncasecmp(page, "set", 3) && (d = cam_doc(c, page + 3))) {
		cam_set(d, q);
		sb_add(&b, "<Result><Success>1</Success></Result>");
	} else
		sb_add(&b, "<Result><Success>0</Success></Result>");
	return sb_take(&b);
}

/* The devcount and dev<d>_... lines of camera.ini. */
void cam_stream_info(const Camera *c, Sb *b)
{
	for (const char *p = c->ini; *p;) {
		size_t l = strcspn(p, "\n");
		if (!strncmp(p, "devcount=", 9) || (!strncmp(p, "dev", 3) && p[3] >= '0' && p[3] <= '9')) {
			sb_addn(b, p, l);
			sb_add(b, "\r\n");
		}
		p += l;
		if (*p) p++;
	}
}

int cam_stream_size(const Camera *c, const char *url, int *w, int *h)
{
	int dc = tp_int(c->ini, "devcount");
	for (int d = 0; d < dc; d++)
		for (int s = 0; s < 32; s++) {
			char key[64], u[512];
			snprintf(key, sizeof key, "dev%d_stream%d_url", d, s);
			if (!tp_get(c->ini, key, u, sizeof u)) break;
			if (strcmp(u, url)) continue;
			snprintf(key, sizeof key, "dev%d_stream%d_width", d, s);
			*w = tp_int(c->ini, key);
			snprintf(key, sizeof key, "dev%d_stream%d_height", d, s);
			*h = tp_int(c->ini, key);
			return 1;
		}
	return 0;
}
