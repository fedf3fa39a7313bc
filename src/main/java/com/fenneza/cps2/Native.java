/*
 * Declares static native methods bound to the library loaded in the static block, so the library
 * loads once, at class initialization, before any native call; doStart in LunarView passes set_fb
 * the frame buffer's array.
 */
package com.fenneza.cps2;

class Native {

	static {
		// If the library is not found, this throws UnsatisfiedLinkError and every later use of the
		// class fails.
		System.loadLibrary("native");
	}

	static native void set_base(Object buf, int len);

	static native int getBufIdx(int i);

	static native int set_snd(Object snd_buf);

	static native void update_snd_thread(int idx);

	static native void set_evt_q(Object evt_q);

	static native int add(int a, int b);

	static native int ioctl(int cmd, int value, int arg);

	static native int romcnv(Object fname, int len);
	
	static native void reset(int initZ80pc);

	static native void set_fb(Object fb_buf, Object fname, int length, int w);
	
	static native void set_frameskip(int fs);
	
	
}
