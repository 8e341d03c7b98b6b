/* libNmsgHtmEng: the native engine of nmsg.htmon.HTMonScan. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>

#define CRC_BLOCK_SIZE 4096
#define SIG_FILE "htmsig.dat"

typedef struct { uint32_t crc; char name[256]; } Sig;

static char g_dataDir[1024];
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
	return err ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_nmsg_htmon_HTMonScan_getSigVersion(JNIEnv *env, jobject o)
{
	return g_version;
}

JNIEXPORT jboolean JNICALL Java_nmsg_htmon_HTMonScan_isEnable(JNIEnv *env, jobject o)
{
	return g_enable ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_nmsg_htmon_HTMonScan_scanFile(JNIEnv *env, jobject o, jstring path)
{
	return findSig(env, path) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_nmsg_htmon_HTMonScan_getFileDetectSig(JNIEnv *env, jobject o, jstring path)
{
	const Sig *s = findSig(env, path);
	return s ? (*env)->NewStringUTF(env, s->name) : NULL;
}

/* The update and log servers are not wired yet. */
JNIEXPORT jboolean JNICALL Java_nmsg_htmon_HTMonScan_setServerURL(JNIEnv *env, jobject o, jstring upd, jstring log)
{
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_nmsg_htmon_HTMonScan_updateSigData(JNIEnv *env, jobject o)
{
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_nmsg_htmon_HTMonScan_sendLog(JNIEnv *env, jobject o, jstring game, jstring user,
	jstring sig, jint code, jstring app)
{
	return JNI_FALSE;
}
