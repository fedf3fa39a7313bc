/*
 * Stand-in for the emulator core, libnative.so, that Native.java loads. It emulates no CPU and
 * runs no game: it does for real the I/O side that the Java code talks to. It checks a ROM zip
 * against rominfo.cps2, writes cache and state files, reads the event ring, draws the held keys
 * and the touch pad into the RGB565 frame buffer and fills the sound buffer with a plain tone.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <strings.h>
#include <time.h>

#define SCR_W		384
#define SCR_H		224
#define EVT_Q		1024
#define KEYS		0x18
#define KEY_B1		0x0b
#define KEY_EXIT	0x8000
#define EVT_DOWN	0x80000000u
#define EVT_TOGGLE	0x40000000u
#define EVT_KEY		0x0fffffffu
#define SND_RATE	11025
#define SND_LEN		704	/* 16 ms of 16-bit stereo at 11025 Hz */

#define BG_COLOR	0x0010	/* dark blue */
#define KEY_COLOR	0xffff	/* white */
#define PAD_COLOR	0x7bef	/* grey */

static char base[512];
static char game[512];
static volatile unsigned int *evt_q;
static int evt_idx;
static volatile int running, paused, frames, frameskip, pad_side, pad_shown, autofire;
static int held[KEYS];
static short *snd;
static unsigned int snd_phase;

static void get_str(JNIEnv *env, jobject buf, int len, char *out, int size)
{
	if (len >= size)
		len = size - 1;
	memcpy(out, (*env)->GetDirectBufferAddress(env, buf), len);
	out[len] = 0;
}

/* Puts the ROM set name of a zip into name; non-zero when rominfo.cps2 lists it. */
static int rom_check(const char *path, char *name)
{
	char magic[4], line[1040];
	const char *p = strrchr(path, '/');
	size_t n;
	int found = 0;
	FILE *f = fopen(path, "rb");

	if (!f)
		return 0;
	n = fread(magic, 1, 4, f);
	fclose(f);
	if (n != 4 || memcmp(magic, "PK\3\4", 4))
		return 0;
	snprintf(name, sizeof game, "%s", p ? p + 1 : path);
	n = strlen(name);
	if (n > 4 && !strcasecmp(name + n - 4, ".zip"))
		name[n - 4] = 0;

	snprintf(line, sizeof line, "%s/rominfo.cps2", base);
	if (!(f = fopen(line, "r")))
		return 0;
	while (!found && fgets(line, sizeof line, f)) {
		line[strcspn(line, "\r\n")] = 0;
		found = !strcmp(line, name);
	}
	fclose(f);
	return found;
}

static FILE *base_file(const char *ext, const char *mode)
{
	char path[1040];

	snprintf(path, sizeof path, "%s/%s.%s", base, game, ext);
	return fopen(path, mode);
}

JNIEXPORT void JNICALL Java_com_fenneza_cps2_Native_set_1base(JNIEnv *env, jclass c, jobject buf, jint len)
{
	get_str(env, buf, len, base, sizeof base);
}

JNIEXPORT jint JNICALL Java_com_fenneza_cps2_Native_romcnv(JNIEnv *env, jclass c, jobject buf, jint len)
{
	char path[512], data[4096];
	size_t n;
	int ok = 1;
	FILE *in, *out;

	get_str(env, buf, len, path, sizeof path);
	if (!rom_check(path, game) || !(in = fopen(path, "rb")))
		return 0;
	if (!(out = base_file("cache", "wb"))) {
		fclose(in);
		return 0;
	}
	while ((n = fread(data, 1, sizeof data, in)) > 0)
		ok &= fwrite(data, 1, n, out) == n;
	fclose(in);
	return (fclose(out) == 0) && ok;
}

JNIEXPORT void JNICALL Java_com_fenneza_cps2_Native_set_1evt_1q(JNIEnv *env, jclass c, jobject buf)
{
	evt_q = (*env)->GetDirectBufferAddress(env, buf);
	evt_idx = 0;
	pad_side = 0;	/* a new screen starts with the pad on the left */
}

/* Reads events in order; a toggled event ends this frame's reading. */
static void read_evt_q(void)
{
	unsigned int e, key;

	while (evt_q && (e = evt_q[evt_idx]) != 0) {
		evt_q[evt_idx] = 0;
		evt_idx = (evt_idx + 1) % EVT_Q;
		key = e & EVT_KEY;
		if (key == KEY_EXIT && (e & EVT_DOWN))
			running = 0;
		else if (key < KEYS)
			held[key] = (e & EVT_DOWN) != 0;
		if (e & EVT_TOGGLE)
			break;
	}
}

static void fill(unsigned short *fb, int w, int x0, int y0, int x1, int y1, unsigned short color)
{
	for (int y = y0; y < y1; y++)
		for (int x = x0; x < x1; x++)
			fb[y * w + x] = color;
}

/* Key id k lights the block at x 16k..16k+11, y 96..127; the pad is a band at the bottom. */
static void draw(unsigned short *fb, int w)
{
	fill(fb, w, 0, 0, SCR_W, SCR_H, BG_COLOR);
	for (int k = 1; k < KEYS; k++)
		if (held[k] && !(k == KEY_B1 && autofire && (frames & 4)))
			fill(fb, w, 16 * k, 96, 16 * k + 12, 128, KEY_COLOR);
	if (pad_shown)
		fill(fb, w, pad_side ? SCR_W - 64 : 0, 160, pad_side ? SCR_W : 64, SCR_H, PAD_COLOR);
}

JNIEXPORT void JNICALL Java_com_fenneza_cps2_Native_set_1fb(JNIEnv *env, jclass c, jobject fb, jobject buf, jint len, jint w)
{
	char path[512];
	unsigned short *pix = (*env)->GetDirectBufferAddress(env, fb);
	struct timespec tick = { 0, 16000000 };
	int skipped = 0;

	get_str(env, buf, len, path, sizeof path);
	if (!rom_check(path, game))
		return;
	memset(held, 0, sizeof held);
	frames = 0;
	paused = 0;
	running = 1;
	while (running) {
		if (!paused) {
			read_evt_q();
			if (skipped++ >= frameskip) {
				draw(pix, w);
				frames++;
				skipped = 0;
			}
		}
		nanosleep(&tick, NULL);
	}
	/* what was queued up to the stop, its exit key among it, is not left for the next run */
	__atomic_thread_fence(__ATOMIC_ACQUIRE);
	while (evt_q && evt_q[evt_idx])
		read_evt_q();
}

JNIEXPORT void JNICALL Java_com_fenneza_cps2_Native_set_1frameskip(JNIEnv *env, jclass c, jint fs)
{
	frameskip = fs > 6 ? fs - 6 : 0;
}

JNIEXPORT jint JNICALL Java_com_fenneza_cps2_Native_getBufIdx(JNIEnv *env, jclass c, jint i)
{
	return frames;
}

static int state(int save)
{
	FILE *f = base_file("sta", save ? "wb" : "rb");
	int f_held[KEYS], n, ok;

	if (!f)
		return 0;
	if (save) {
		n = frames;
		ok = fwrite(&n, sizeof n, 1, f) && fwrite(held, sizeof held, 1, f);
	} else if ((ok = fread(&n, sizeof n, 1, f) && fread(f_held, sizeof f_held, 1, f))) {
		frames = n;
		memcpy(held, f_held, sizeof held);
	}
	return (fclose(f) == 0) && ok;
}

JNIEXPORT jint JNICALL Java_com_fenneza_cps2_Native_ioctl(JNIEnv *env, jclass c, jint cmd, jint value, jint arg)
{
	switch (cmd) {
	case 0: running = 0; break;
	case 1: return SND_RATE;
	case 2: paused = value; break;
	case 3: break;	/* the armed hot key: its motion arrives through the event ring */
	case 4: pad_side = value; break;
	case 5: autofire = value; break;
	case 6: pad_shown = value; break;
	case 7: return state(1);
	case 8: return state(0);
	default: return 0;
	}
	return 1;
}

JNIEXPORT jint JNICALL Java_com_fenneza_cps2_Native_set_1snd(JNIEnv *env, jclass c, jobject buf)
{
	snd = (*env)->GetDirectBufferAddress(env, buf);
	return SND_LEN;
}

/* A square wave of 441 Hz (25 samples a period) on both channels; silence while paused. */
JNIEXPORT void JNICALL Java_com_fenneza_cps2_Native_update_1snd_1thread(JNIEnv *env, jclass c, jint i)
{
	for (int s = 0; s < SND_LEN / 2; s += 2, snd_phase++)
		snd[s] = snd[s + 1] = paused ? 0 : (snd_phase % 25 < 12 ? 4000 : -4000);
}
