/* libNmsgHtmEng: the native engine of nmsg.htmon.HTMonScan. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include <curl/curl.h>

#define CRC_BLOCK_SIZE 4096
#define SIG_FILE "htmsig.dat"

typedef struct { uint32_t crc; char name[256]; } Sig;

static char g_dataDir[1024], g_updUrl[2048], g_logUrl[2048];
static int g_version, g_enable, g_count;
static Sig *g_sigs;

static void getStr(JNIEnv *env, jstring s, char *out, size_t size)
{
	out[0] = 0;
	if (s) {
		const char *c = (*env)->GetStringUTFChars(env, s, NULL);
		snprintf(out, size, "%s", c);
		(*env)->ReleaseStringUTFChars(env, s, c);
	}
}

static void sigPath(char *out, size_t size)
{
	snprintf(out, size, "%s/%s", g_dataDir, SIG_FILE);
}

/* CRC-32 (IEEE, as zlib) of a file read in CRC_BLOCK_SIZE blocks; -1 when it can't be read. */
static int fileCrc(const char *path, uint32_t *out)
{
	unsigned char buf[CRC_BLOCK_SIZE];
	uint32_t c = 0xFFFFFFFFu;
	size_t n;
	FILE *f = fopen(path, "rb");
	if (!f)
		return -1;
	while ((n = fread(buf, 1, sizeof buf, f)) > 0)
		for (size_t i = 0; i < n; i++) {
			c ^= buf[i];
			for (int k = 0; k < 8; k++)
				c = (c >> 1) ^ (0xEDB88320u & -(c & 1));
		}
	int err = ferror(f);
	fclose(f);
	*out = ~c;
	return err ? -1 : 0;
}

static const Sig *findSig(JNIEnv *env, jstring jpath)
{
	char path[4096];
	uint32_t crc;
	getStr(env, jpath, path, sizeof path);
	if (!path[0] || fileCrc(path, &crc))
		return NULL;
	for (int i = 0; i < g_count; i++)
		if (g_sigs[i].crc == crc)
			return &g_sigs[i];
	return NULL;
}

JNIEXPORT jboolean JNICALL Java_nmsg_htmon_HTMonScan_setDataDir(JNIEnv *env, jobject o, jstring dir)
{
	getStr(env, dir, g_dataDir, sizeof g_dataDir);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_nmsg_htmon_HTMonScan_loadSigData(JNIEnv *env, jobject o)
{
	char path[1100], line[512];
	Sig s;
	g_version = g_enable = g_count = 0;
	sigPath(path, sizeof path);
	FILE *f = fopen(path, "r");
	if (!f)
		return JNI_FALSE;
	while (fgets(line, sizeof line, f)) {
		if (sscanf(line, "version %d", &g_version) == 1 || sscanf(line, "enable %d", &g_enable) == 1)
			continue;
		if (sscanf(line, "sig %x %255[^\r\n]", &s.crc, s.name) == 2) {
			Sig *p = realloc(g_sigs, (g_count + 1) * sizeof(Sig));
			if (!p)
				break;
			g_sigs = p;
			g_sigs[g_count++] = s;
		}
	}
	int err = ferror(f);
	fclose(f);
	if (err)
		g_version = g_enable = g_count = 0;
	return !err;
}

JNIEXPORT jint JNICALL Java_nmsg_htmon_HTMonScan_getSigVersion(JNIEnv *env, jobject o)
{
	return g_version;
}

JNIEXPORT jboolean JNICALL Java_nmsg_htmon_HTMonScan_isEnable(JNIEnv *env, jobject o)
{
	return g_enable != 0;
}

JNIEXPORT jboolean JNICALL Java_nmsg_htmon_HTMonScan_scanFile(JNIEnv *env, jobject o, jstring path)
{
	return findSig(env, path) != NULL;
}

JNIEXPORT jstring JNICALL Java_nmsg_htmon_HTMonScan_getFileDetectSig(JNIEnv *env, jobject o, jstring path)
{
	const Sig *s = findSig(env, path);
	return s ? (*env)->NewStringUTF(env, s->name) : NULL;
}

JNIEXPORT jboolean JNICALL Java_nmsg_htmon_HTMonScan_setServerURL(JNIEnv *env, jobject o, jstring upd, jstring log)
{
	getStr(env, upd, g_updUrl, sizeof g_updUrl);
	getStr(env, log, g_logUrl, sizeof g_logUrl);
	return JNI_TRUE;
}

static size_t toFile(char *p, size_t size, size_t n, void *f)
{
	return f ? fwrite(p, size, n, f) : n;
}

/* Requests url, a POST of post when that is not NULL, writing the answer to out; true on status 200. */
static int perform(const char *url, const char *post, FILE *out)
{
	long status = 0;
	CURL *c = url[0] ? curl_easy_init() : NULL;
	if (!c)
		return 0;
	curl_easy_setopt(c, CURLOPT_URL, url);
	if (post)
		curl_easy_setopt(c, CURLOPT_POSTFIELDS, post);
	curl_easy_setopt(c, CURLOPT_WRITEFUNCTION, toFile);
	curl_easy_setopt(c, CURLOPT_WRITEDATA, out);
	int ok = !curl_easy_perform(c) && !curl_easy_getinfo(c, CURLINFO_RESPONSE_CODE, &status) && status == 200;
	curl_easy_cleanup(c);
	return ok;
}

/* The answer goes to a new file that replaces the signature file only after a whole 200 answer. */
JNIEXPORT jboolean JNICALL Java_nmsg_htmon_HTMonScan_updateSigData(JNIEnv *env, jobject o)
{
	char path[1100], tmp[1110];
	sigPath(path, sizeof path);
	snprintf(tmp, sizeof tmp, "%s.new", path);
	FILE *f = fopen(tmp, "wb");
	if (!f)
		return JNI_FALSE;
	int ok = perform(g_updUrl, NULL, f);
	ok = !fclose(f) && ok && !rename(tmp, path);
	if (!ok)
		remove(tmp);
	return ok;
}

JNIEXPORT jboolean JNICALL Java_nmsg_htmon_HTMonScan_sendLog(JNIEnv *env, jobject o, jstring game, jstring user,
	jstring sig, jint code, jstring app)
{
	static const char *keys[] = { "game", "user", "sig", "code", "app" };
	jstring vals[] = { game, user, sig, NULL, app };
	char body[8192] = "", v[1024];
	for (int i = 0; i < 5; i++) {
		getStr(env, vals[i], v, sizeof v);
		if (i == 3)
			snprintf(v, sizeof v, "%08X", (unsigned) code);
		char *e = curl_easy_escape(NULL, v, 0);
		size_t len = strlen(body);
		snprintf(body + len, sizeof body - len, "%s%s=%s", i ? "&" : "", keys[i], e ? e : "");
		curl_free(e);
	}
	return perform(g_logUrl, body, NULL);
}
