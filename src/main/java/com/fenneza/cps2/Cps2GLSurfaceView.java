/*
 * Turns hardware keys and touches on a drawn pad into event words and writes them into a direct
 * int ring buffer that is handed to Native.set_evt_q. Keys are looked up in mJrk, which loadJrk
 * fills from SharedPreferences; touches are matched against fixed pixel rectangles in
 * jrKeyConvertTouch. Touch events pass through evt_key_set, which watches pairs of direction keys
 * to arm a hot key; the next button then goes out inside a scripted motion sequence. A horizontal
 * swipe within one touch event queues coin or start events. An event word carries the down flag in
 * bit 31, a toggle flag in bit 30 and the key index in the low 28 bits.
 */
package com.fenneza.cps2;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

class Cps2GLSurfaceView extends GLSurfaceView {

	/**
	 * Touch pad geometry in pixels, measured from the pad's x offset: three 50-wide columns, a
	 * direction block over y 0..150 and a button block over y 280..480 in four 50-high rows.
	 */
	public static final int bvSize = 50;
	public static final int t_button_size = 50;
	public static final int bhSize = 50;
	public static final int bhStart = 280;

    /**
     * The renderer also holds the screen size and the landscape flag that dispatchTouchEvent
     * reads.
     */
    Cps2Renderer mRenderer;

    /**
     * Next slot to write in evt_q; it wraps to 0 at JRK_MAX_Q, so the 1025th event overwrites the
     * first.
     */
    private int evt_q_index;
    /**
     * Int view over the direct buffer given to native code; each slot holds one event word, and
     * JRK_NONE (0) marks an empty slot.
     */
    private IntBuffer evt_q;

    /**
     * Set by the first touch in landscape mode, which also calls Native.ioctl(6, 1, 999); any key
     * other than back, menu or volume clears it again with Native.ioctl(6, 0, 999).
     */
    public boolean touchShow = false;
    /**
     * When false, evt_key_set queues events straight through with no hot key detection.
     */
    boolean mMsm = true;

    /**
     * Key index of the last event evt_key_set queued, with its flags stripped; hot key detection
     * compares each new key with it.
     */
    private int prev_pushed_key = 0;
    /**
     * Touch key that jrKeyConvertTouch reports as held, so sliding onto another zone can release
     * it first.
     */
    private int prev_dkey = 0;

    /**
     * The queue is cleared and registered with native code before the renderer is created, and
     * setRenderer comes last because it starts the GL thread that calls the renderer.
     */
    public Cps2GLSurfaceView( Context context ) {
    	super(context);

    	evt_q_index = 0;

    	// 1024 slots of 4 bytes; direct and in native byte order so native code can read the ints
    	// in place.
    	ByteBuffer bb = ByteBuffer.allocateDirect(JRK_MAX_Q * 4);
        bb.order(ByteOrder.nativeOrder());
        evt_q = bb.asIntBuffer();
        mKeyTime_before = 0;
        for (int i = 0; i < JRK_MAX_Q; i++) {
        	evt_q.put(i, JRK_NONE);
        }
        Native.set_evt_q(bb);

        // hk_on and set_hk_pkey are still 0 here, so no mixing applies and Native.ioctl(3, 0, 0)
        // is called.
        this.set_hk_on(0);

    	Native.ioctl(6, 0, 999);

        mRenderer = new Cps2Renderer(context);
        setKeepScreenOn(true);

        setRenderer(mRenderer);
    }

    /**
     * mJrk is indexed by JRK_ code and holds an Android keycode, with the defaults given here when
     * a preference is absent. JRK_B7 and JRK_B8 are not set and stay 0. Until this runs every
     * entry is 0, so any nonzero keycode other than back converts to JRK_NONE. If two preferences
     * hold the same keycode, jrKeyConvert returns the lower index.
     */
    public void loadJrk(SharedPreferences settings) {
        mJrk[JRK_NONE]  = KeyEvent.KEYCODE_UNKNOWN;
        mJrk[JRK_UP]    = settings.getInt(option.KEY_UP, KeyEvent.KEYCODE_E);
        mJrk[JRK_DOWN]  = settings.getInt(option.KEY_DOWN, KeyEvent.KEYCODE_X);
        mJrk[JRK_LEFT]  = settings.getInt(option.KEY_LEFT, KeyEvent.KEYCODE_S);
        mJrk[JRK_RIGHT] = settings.getInt(option.KEY_RIGHT, KeyEvent.KEYCODE_D);
        mJrk[JRK_UL]    = settings.getInt(option.KEY_UPLEFT, KeyEvent.KEYCODE_W);
        mJrk[JRK_UR]    = settings.getInt(option.KEY_UPRIGHT, KeyEvent.KEYCODE_R);
        mJrk[JRK_DL]    = settings.getInt(option.KEY_DOWNLEFT, KeyEvent.KEYCODE_Z);
        mJrk[JRK_DR]    = settings.getInt(option.KEY_DOWNRIGHT, KeyEvent.KEYCODE_C);
        mJrk[JRK_HL]    = settings.getInt(option.KEY_HL, KeyEvent.KEYCODE_A);
        mJrk[JRK_HR]    = settings.getInt(option.KEY_HR, KeyEvent.KEYCODE_F);
        mJrk[JRK_B1]    = settings.getInt(option.KEY_P1, KeyEvent.KEYCODE_K);
        mJrk[JRK_B2]    = settings.getInt(option.KEY_P2, KeyEvent.KEYCODE_L);
        mJrk[JRK_B3]    = settings.getInt(option.KEY_P3, KeyEvent.KEYCODE_DEL);
        mJrk[JRK_B4]    = settings.getInt(option.KEY_K1, KeyEvent.KEYCODE_M);
        mJrk[JRK_B5]    = settings.getInt(option.KEY_K2, KeyEvent.KEYCODE_COMMA);
        mJrk[JRK_B6]    = settings.getInt(option.KEY_K3, KeyEvent.KEYCODE_ENTER);
        mJrk[JRK_SELECT]= settings.getInt(option.KEY_COIN, KeyEvent.KEYCODE_8);
        mJrk[JRK_START] = settings.getInt(option.KEY_P1START, KeyEvent.KEYCODE_9);
        mJrk[JRK_START2]= settings.getInt(option.KEY_P2START, KeyEvent.KEYCODE_7);
        mJrk[JRK_B123]  = settings.getInt(option.KEY_P123, KeyEvent.KEYCODE_J);
        mJrk[JRK_B456]  = settings.getInt(option.KEY_K123, KeyEvent.KEYCODE_N);
    }

    /**
     * Used by dispatchTouchEvent to split the screen into halves and by the renderer's portrait
     * draw size.
     */
    public void setScreenInfo(int screenWidth, int screenHeight) {
    	mRenderer.screenWidth = screenWidth;
    	mRenderer.screenHeight = screenHeight;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    public void onStart() {
    	mRenderer.onStart();
    }

    /**
     * A down and an up of JRK_EXIT are queued before the renderer's stop flag is set; push_evt
     * passes JRK_EXIT through unchanged.
     */
    public void onStop() {
    	push_evt( JR_KEY_DOWN | JRK_EXIT );
    	push_evt( JR_KEY_UP | JRK_EXIT );
    	mRenderer.onStop();
    }

    /**
     * Empty override, so GLSurfaceView.onPause is not reached from here and the GL thread keeps
     * running; pausing goes through onStop, whose renderer flag makes onDrawFrame idle.
     */
    @Override
    public void onPause() {
    }

    /**
     * Key mapping configuration
     */
    public static final int JRK_NONE    = 0x00;
    /**
     * Key indices 0x00 to 0x17 index mJrk and mTouch, which JRK_MAX_KEY_SIZE (0x18 = 24) covers.
     * JRK_EXIT lies outside that range and only comes from the back key or onStop.
     */
    public static final int JRK_UP      = 0x01;
    public static final int JRK_RIGHT   = 0x02;
    public static final int JRK_LEFT    = 0x03;
    public static final int JRK_DOWN    = 0x04;
    public static final int JRK_UL      = 0x05;
    public static final int JRK_UR      = 0x06;
    public static final int JRK_DL      = 0x07;
    public static final int JRK_DR      = 0x08;
    public static final int JRK_HR      = 0x09;
    public static final int JRK_HL      = 0x0a;
    public static final int JRK_B1      = 0x0b;
    public static final int JRK_B2      = 0x0c;
    public static final int JRK_B3      = 0x0d;
    public static final int JRK_B4      = 0x0e;
    public static final int JRK_B5      = 0x0f;
    public static final int JRK_B6      = 0x10;
    public static final int JRK_B7      = 0x11;
    public static final int JRK_B8      = 0x12;
    public static final int JRK_SELECT  = 0x13;
    public static final int JRK_START   = 0x14;
    public static final int JRK_START2  = 0x15;
    public static final int JRK_B123    = 0x16;
    public static final int JRK_B456    = 0x17;
    public static final int JRK_EXIT    = 0x8000;

    public static final int JRK_MAX_KEY_SIZE = 0x18;
    public static final int JRK_MAX_Q = 0x400;

    public static final int JR_HK_MIX     = 0x8000;

    private int[] mJrk = new int[JRK_MAX_KEY_SIZE];

    /**
     * Example: a press of JRK_B1 is 0x8000000B and its release is 0x0000000B, since JR_KEY_UP adds
     * nothing.
     */
    public static final int JR_KEY_DOWN     = 0x80000000;
    public static final int JR_KEY_TOGGLE   = 0x40000000;
    public static final int JR_KEY_UP       = 0;

    /**
     * JR_KEY_MASK strips both flags to leave the key index, while JR_UD_MASK keeps only the down
     * flag and drops the toggle flag.
     */
    public static final int JR_KEY_MASK     = 0x0fffffff;
    public static final int JR_UD_MASK      = 0x80000000;

    /**
     * Back is mapped to JRK_EXIT before the linear search; a keycode that matches no slot gives
     * JRK_NONE, whose press 0x80000000 is still nonzero and gets queued.
     */
    int jrKeyConvert(int k) {
        if (k == KeyEvent.KEYCODE_BACK) return JRK_EXIT;

    	for (int i = 0; i < JRK_MAX_KEY_SIZE; i++) {
    		if (mJrk[i] == k) {
    			return i;
    		}
    	}

        return JRK_NONE;
    }

    /**
     * Only the word 0, a release of JRK_NONE, is dropped. Left and right events stamp
     * mKeyTime_before, and mLastKey keeps the index of every queued event; evt_key_set reads both
     * to time hot keys. Example: writing at index 1023 moves the index to 1024, which resets it to
     * 0.
     */
    public void push_evt_sub(int jr_evt) {
		if (jr_evt != 0) {
			if ((jr_evt & JR_KEY_MASK) == JRK_LEFT || (jr_evt & JR_KEY_MASK) == JRK_RIGHT) {
				mKeyTime_before = System.currentTimeMillis();
			}
			mLastKey = jr_evt & JR_KEY_MASK;
			evt_q.put(evt_q_index++, jr_evt);
			if (evt_q_index >= JRK_MAX_Q) {
				evt_q_index = 0;
			}
		}
    }

    /**
     * The combo keys expand into three events that share the down flag. Example: 0x80000016 queues
     * 0x8000000B, 0x8000000C and 0x8000000D. A toggle flag on a combo key is dropped because j
     * keeps only the down flag.
     */
    public void push_evt(int jr_evt) {
    	int j = jr_evt & JR_UD_MASK;
    	int i = jr_evt & JR_KEY_MASK;

    	if (i == JRK_B123) {
    		push_evt_sub(j | JRK_B1);
    		push_evt_sub(j | JRK_B2);
    		push_evt_sub(j | JRK_B3);
    	} else if (i == JRK_B456) {
    		push_evt_sub(j | JRK_B4);
    		push_evt_sub(j | JRK_B5);
    		push_evt_sub(j | JRK_B6);
    	} else {
    		push_evt_sub(jr_evt);
    	}
    }

    /**
     * Every key is queued, system keys included; back, menu and volume also go to the superclass
     * for their default handling, while all other keys are consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		int jrk = jrKeyConvert(keyCode);
		push_evt( JR_KEY_DOWN | jrk );
        if (keyCode == KeyEvent.KEYCODE_BACK ||
        		keyCode == KeyEvent.KEYCODE_MENU ||
        		keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
        		keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
    		return super.onKeyDown(keyCode, event);
        } else {
    		if (touchShow) {
    	    	touchShow = false;
    	    	Native.ioctl(6, 0, 999);
    		}
        	return true;
        }
    }

    /**
     * Mirrors onKeyDown with a release event.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        int jrk = jrKeyConvert(keyCode);
		push_evt( JR_KEY_UP | jrk );
        if (keyCode == KeyEvent.KEYCODE_BACK ||
        		keyCode == KeyEvent.KEYCODE_MENU ||
        		keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
        		keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
    		return super.onKeyUp(keyCode, event);
        } else {
    		if (touchShow) {
    	    	touchShow = false;
    	    	Native.ioctl(6, 0, 999);
    		}
        	return true;
        }
    }

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

    	try {
			Thread.sleep(33);
		} catch (InterruptedException e) {
		}

        return true;
	}

	/**
	 * Zones are tested in order and share edges, so the first match wins. Direction block: column
	 * x 0..50 holds DL (y 0..50), DOWN (50..100) and DR (100..150); column 50..100 holds LEFT (y
	 * up to 75) and RIGHT (75..150); column 100..150 holds UL, UP and UR. Example: (xoff+75, 40)
	 * fails DOWN (needs x < 50) and UP (needs x > 100) and lands on LEFT. The result is an event
	 * word, not an index.
	 */
	int jrKeyConvertTouch(float px, float py, float pressure, int xoff) {
		int k = JRK_NONE;

        if(px < (xoff + bvSize) && px >= (xoff + 0) && py <= t_button_size * 2 && py >= t_button_size) {
        	// DOWN
        	k = JRK_DOWN;
        } else if(px <= (xoff + t_button_size * 3) && px > (xoff + t_button_size * 2) && py <= t_button_size * 2 && py >= t_button_size) {
        	// UP
        	k = JRK_UP;
        } else if(px <= (xoff + bvSize * 2) && px >= (xoff + bvSize) && py <= (t_button_size * 3) / 2 && py >= 0) {
        	// LEFT
        	faceRight = false;
        	k = JRK_LEFT;
        } else if(px <= (xoff + bvSize * 2) && px >= (xoff + bvSize) && py <= t_button_size * 3 && py >= (t_button_size * 3) / 2) {
        	// RIGHT
        	faceRight = true;
        	k = JRK_RIGHT;
        } else if(px <= (xoff + t_button_size * 3) && px > (xoff + t_button_size * 2) && py <= t_button_size && py >= 0) {
        	// UL
        	faceRight = false;
        	k = JRK_UL;
        } else if(px <= (xoff + t_button_size * 3) && px > (xoff + t_button_size * 2) && py <= t_button_size * 3 && py > t_button_size * 2) {
        	// UR
        	faceRight = true;
        	k = JRK_UR;
        } else if(px < (xoff + t_button_size) && px >= (xoff + 0) && py <= t_button_size && py >= 0) {
        	// DL
        	faceRight = false;
        	k = JRK_DL;
        } else if(px < (xoff + t_button_size) && px >= (xoff + 0) && py <= t_button_size * 3 && py >= t_button_size * 2) {
        	// DR
        	faceRight = true;
        	k = JRK_DR;
        } else if(px < (xoff + t_button_size * 2) && px > (xoff + t_button_size) && py <= bhStart + bhSize * 4 && py >= bhStart) {
        	// HR - HL
    		if (faceRight) {
    			k = JRK_HR;
    		} else {
    			k = JRK_HL;
    		}
        } else if(px <= (xoff + t_button_size * 3) && px >= (xoff + t_button_size * 2) && py <= bhStart + bhSize && py >= bhStart) {
        	// B1B2B3
        	k = JRK_B123;
        } else if(px <= (xoff + t_button_size * 3) && px >= (xoff + t_button_size * 2) && py <= bhStart + bhSize * 2 && py >= bhStart + bhSize) {
        	// B3
        	k = JRK_B3;
        } else if(px <= (xoff + t_button_size * 3) && px >= (xoff + t_button_size * 2) && py <= bhStart + bhSize * 3 && py >= bhStart + bhSize * 2) {
        	// B2
        	k = JRK_B2;
        } else if(px <= (xoff + t_button_size * 3) && px >= (xoff + t_button_size * 2) && py <= bhStart + bhSize * 4 && py >= bhStart + bhSize * 3) {
        	// B1
        	k = JRK_B1;
        } else if(px <= (xoff + t_button_size * 3) && px >= (xoff + t_button_size * 2) && py <= bhStart + bhSize * 4 && py >= bhStart + bhSize * 3) {
        	// B1
        	k = JRK_B1;
        } else if(px <= (xoff + t_button_size) && px >= (xoff + 0) && py <= bhStart + bhSize && py >= bhStart) {
        	// B4B5B6
        	k = JRK_B456;
        } else if(px <= (xoff + t_button_size) && px >= (xoff + 0) && py <= bhStart + bhSize * 2 && py >= bhStart + bhSize) {
        	// B6
        	k = JRK_B6;
        } else if(px <= (xoff + t_button_size) && px >= (xoff + 0) && py <= bhStart + bhSize * 3 && py >= bhStart + bhSize * 2) {
        	// B5
        	k = JRK_B5;
        } else if(px <= (xoff + t_button_size) && px >= (xoff + 0) && py <= bhStart + bhSize * 4 && py >= bhStart + bhSize * 3) {
        	// B4
        	k = JRK_B4;
        }

        // Sliding from a held zone to another first returns the old key with no down flag, which
        // is a release; the new zone is pressed on a later sample.
        if (prev_dkey != JRK_NONE && k != prev_dkey) {
        	k = prev_dkey;
    		mTouch[prev_dkey] = 0;
    		prev_dkey = 0;
        } else if (pressure >= 0.1) {
        	if (mTouch[k] == 1) {
            	k = JR_KEY_UP | JRK_NONE;
        	} else {
        		mTouch[k] = 1;
        		prev_dkey = k;
            	k = JR_KEY_DOWN | k;
        	}
        } else {
        	// A light sample on a key that is not held gives 0 as well; otherwise the key is
        	// released and prev_dkey cleared.
        	if (mTouch[k] == 0) {
            	k = JR_KEY_UP | JRK_NONE;
        	} else {
        		mTouch[k] = 0;
        		prev_dkey = JRK_NONE;
            	k = JR_KEY_UP | k;
        	}
        }

        return k;
	}

	protected void twait(int interval) {
		try {
			Thread.sleep(interval);
		} catch (InterruptedException e) {
		}
	}

    /**
     * Adds the toggle flag and queues the event; nothing here waits.
     */
    protected void push_evt_sleep(int jr_evt) {
    	push_evt(JR_KEY_TOGGLE | jr_evt);
    }

	/**
	 * Armed hot key: 0 for none, 1 to 4 from direction pairs, 5 or 6 when set_hk_on mixes two of
	 * them.
	 */
	private int hk_on;

	/**
	 * Example: 2 is armed, then 1 arrives, so 6 is stored. set_hk_pkey remembers the last armed
	 * value; disarming stores 0, so mixing only happens when two gestures come with no button
	 * press between them. Every call clears hk_on_prep and passes the result to Native.ioctl(3,
	 * hk_on, 0).
	 */
	protected void set_hk_on(int hk_on0) {
		// switching between opposite directions selects a mixed hot key
		int tmp_set_hk = hk_on0;

		if ((set_hk_pkey == 1 || set_hk_pkey == 4) && (hk_on0 == 3 || hk_on0 == 2)) {
			tmp_set_hk = 5;
		} else if ((set_hk_pkey == 2 || set_hk_pkey == 3) && (hk_on0 == 1 || hk_on0 == 4)) {
			tmp_set_hk = 6;
		}

		hk_on = tmp_set_hk;
		set_hk_pkey = tmp_set_hk;

		hk_on_prep = 0;

		Native.ioctl(3, hk_on, 0);
	}

    /**
     * 0x80 after DOWN or DL follows LEFT, and 0x81 after DOWN or DR follows RIGHT; it turns the
     * next pair into hot key 3 instead of 2, or 4 instead of 1.
     */
    private int hk_on_prep = 0;
    private int set_hk_pkey = 0;

	/**
	 * Example: RIGHT then DOWN sets hk_on_prep to 0x81, then LEFT after DOWN arms hot key 4. The
	 * next button event is then queued between its motion steps instead of alone.
	 */
	protected void evt_key_set(int dkey) {

		// Hot key detection off, just push key event
		if (!mMsm && dkey != 0) {
        	prev_pushed_key = dkey & JR_KEY_MASK;
			push_evt(dkey);
		} else {
			int nkey = dkey & JR_KEY_MASK;

			// If hot key is on, play the motion sequence before the button
			if (hk_on != JRK_NONE && (nkey == JRK_B123 || nkey == JRK_B456 ||
						nkey == JRK_B1 || nkey == JRK_B2 || nkey == JRK_B3 ||
						nkey == JRK_B4 || nkey == JRK_B5 || nkey == JRK_B6 ||
						nkey == JRK_B7 || nkey == JRK_B8)) {

				// For hot keys 1 to 4, a left or right event queued within the last 200 ms is kept
				// in lastKeyOrig, provided it was also the last event queued.
				long keyTime_now = System.currentTimeMillis();
				int lastKeyOrig = JRK_NONE;

				if (hk_on == 4 || hk_on == 3 || hk_on == 2 || hk_on == 1) {
					mKeyTime_elapsed = keyTime_now - mKeyTime_before;
					if (mKeyTime_elapsed <= 200) {
						lastKeyOrig = mLastKey;
					}
				}

				// Each direction is pressed before the previous one is released, so the steps
				// overlap; the button goes out after the last press and before its release. A
				// matching recent direction adds an extra press and release first.
				if (hk_on == 4) {
					// right, down, left
					if (lastKeyOrig == JRK_LEFT) {
						push_evt_sleep(JR_KEY_DOWN | JRK_LEFT);
						push_evt_sleep(JRK_LEFT);
					}
					push_evt_sleep(JR_KEY_DOWN | JRK_RIGHT);
					push_evt_sleep(JR_KEY_DOWN | JRK_DOWN);
					push_evt_sleep(JRK_RIGHT);
					push_evt_sleep(JR_KEY_DOWN | JRK_LEFT);
					push_evt_sleep(JRK_DOWN);
    				push_evt(dkey);
					push_evt_sleep(JRK_LEFT);
				} else if (hk_on == 3) {
					// left, down, right
					if (lastKeyOrig == JRK_RIGHT) {
						push_evt_sleep(JR_KEY_DOWN | JRK_RIGHT);
						push_evt_sleep(JRK_RIGHT);
					}
					push_evt_sleep(JR_KEY_DOWN | JRK_LEFT);
					push_evt_sleep(JR_KEY_DOWN | JRK_DOWN);
					push_evt_sleep(JRK_LEFT);
					push_evt_sleep(JR_KEY_DOWN | JRK_RIGHT);
					push_evt_sleep(JRK_DOWN);
    				push_evt(dkey);
					push_evt_sleep(JRK_RIGHT);
				} else if (hk_on == 2) {
					// down, right
					if (lastKeyOrig == JRK_RIGHT) {
						push_evt_sleep(JR_KEY_DOWN | JRK_RIGHT);
						push_evt_sleep(JRK_RIGHT);
					}
					push_evt_sleep(JR_KEY_DOWN | JRK_DOWN);
					push_evt_sleep(JR_KEY_DOWN | JRK_RIGHT);
					push_evt_sleep(JRK_DOWN);
    				push_evt(dkey);
					push_evt_sleep(JRK_RIGHT);
				} else if (hk_on == 1) {
					// down, left
					if (lastKeyOrig == JRK_LEFT) {
						push_evt_sleep(JR_KEY_DOWN | JRK_LEFT);
						push_evt_sleep(JRK_LEFT);
					}
					push_evt_sleep(JR_KEY_DOWN | JRK_DOWN);
					push_evt_sleep(JR_KEY_DOWN | JRK_LEFT);
					push_evt_sleep(JRK_DOWN);
    				push_evt(dkey);
					push_evt_sleep(JRK_LEFT);
				} else if (hk_on == 6) {
					push_evt_sleep(JR_KEY_DOWN | JRK_LEFT);
					push_evt_sleep(JR_KEY_DOWN | JRK_DOWN);
					push_evt_sleep(JRK_LEFT);
					push_evt_sleep(JR_KEY_DOWN | JRK_RIGHT);
					push_evt_sleep(JRK_DOWN);
					push_evt_sleep(JR_KEY_DOWN | JRK_UP);
					push_evt_sleep(JRK_RIGHT);
    				push_evt(dkey);
					push_evt_sleep(JR_KEY_DOWN | JRK_LEFT);
					push_evt_sleep(JRK_UP);
					push_evt_sleep(JRK_LEFT);
				} else if (hk_on == 5) {
					push_evt_sleep(JR_KEY_DOWN | JRK_RIGHT);
					push_evt_sleep(JR_KEY_DOWN | JRK_DOWN);
					push_evt_sleep(JRK_RIGHT);
					push_evt_sleep(JR_KEY_DOWN | JRK_LEFT);
					push_evt_sleep(JRK_DOWN);
					push_evt_sleep(JR_KEY_DOWN | JRK_UP);
					push_evt_sleep(JRK_LEFT);
    				push_evt(dkey);
					push_evt_sleep(JR_KEY_DOWN | JRK_RIGHT);
					push_evt_sleep(JRK_UP);
					push_evt_sleep(JRK_RIGHT);
				}

				// A hot key fires once and is then disarmed. The button went out with its motion.
				this.set_hk_on(JRK_NONE);
				// A button is not a direction, so any following direction starts a new pair.
				prev_pushed_key = nkey;
				return;

			}

			// build hot key from the sequence of direction keys
			if ((nkey == JRK_DR || nkey == JRK_RIGHT) && prev_pushed_key == JRK_DOWN) {
				if (hk_on_prep == 0x80) {
					this.set_hk_on(3);
				} else {
					this.set_hk_on(2);
				}
			} else if ((nkey == JRK_DL || nkey == JRK_LEFT) && prev_pushed_key == JRK_DOWN) {
				if (hk_on_prep == 0x81) {
					this.set_hk_on(4);
				} else {
					this.set_hk_on(1);
				}
			} else if ((nkey == JRK_DL || nkey == JRK_DOWN) && prev_pushed_key == JRK_LEFT) {
				hk_on_prep = 0x80;
			} else if ((nkey == JRK_DR || nkey == JRK_DOWN) && prev_pushed_key == JRK_RIGHT) {
				hk_on_prep = 0x81;
			}

            // The word 0 is neither recorded nor queued, so it cannot break a direction pair.
            if (dkey != JRK_NONE) {
            	prev_pushed_key = dkey & JR_KEY_MASK;
				push_evt(dkey);
            }
		}
	}

	/**
	 * Index of the last queued event, written by push_evt_sub.
	 */
	private int mLastKey;
	private long mKeyTime_elapsed;
	/**
	 * Time of the last queued left or right event in milliseconds.
	 */
	private long mKeyTime_before;
	/**
	 * Starts true, so HR answers the middle button column until a leftward direction is touched.
	 */
	private boolean faceRight = true;

	/**
	 * Per-key touch state: 1 while held, 0 when free.
	 */
	private int mTouch[] = new int[JRK_MAX_KEY_SIZE];

	/**
	 * X offset of the touch pad: 0 for the left half, screenWidth / 2 for the right.
	 */
	private int touchLocation = 0;

    /**
     * Handles every touch itself without calling super and always consumes it. Each historical
     * sample, then the current one, is converted and passed to evt_key_set before the swipe test.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

    	if (!touchShow && mRenderer.mLandScapeMode) { // If not showed
    		touchShow = true;
    		Native.ioctl(6, 1, 999);
    	}

		// move the touch pad to the half of the screen that was touched
		if (event.getX() <= mRenderer.screenWidth / 2 && touchLocation != 0) {
			touchLocation = 0;
			Native.ioctl(4, 0, 0);
		} else if (event.getX() > mRenderer.screenWidth / 2 && touchLocation == 0) {
			touchLocation = mRenderer.screenWidth / 2;
			Native.ioctl(4, 1, 0);
		}

    	// Cleared for each event, so a direction pair only counts when both keys fall within the
    	// same event's samples.
    	prev_pushed_key = JRK_NONE;

    	int dkey = JRK_NONE;
        int hsize = event.getHistorySize();
        float py_orig = 0.0f;
        for (int i = 0; i < hsize; i++) {
        	float py = event.getHistoricalY(i);
        	if (i == 0) {
        		py_orig = py;
        	}
        	// A sample is used when it lies in the direction block, or when the event's first
        	// historical sample lay below it. Example: first at y 120 and later at y 300, the
        	// later one is skipped; first at y 300, all are used.
        	if (py <= t_button_size * 3 || py_orig > t_button_size * 3) {
        		dkey = jrKeyConvertTouch( event.getHistoricalX(i),
        										 py,
        										 event.getHistoricalPressure(i),
        										 this.touchLocation );
        		evt_key_set(dkey);
        	}
        }
        dkey = jrKeyConvertTouch( event.getX(),
        								event.getY(),
        								event.getPressure(),
        								this.touchLocation );

		evt_key_set(dkey);

		float e_diff = 0;

		// Only with more than two historical samples and the current point within 50 px vertically
		// of the first; e_diff is then the horizontal travel within this one event.
		if (hsize > 2 &&
				event.getY() < event.getHistoricalY(0) + bvSize &&
				event.getY() > event.getHistoricalY(0) - bvSize) {
			e_diff = event.getX() - event.getHistoricalX(0);
		}

		// Coin: two toggled presses of JRK_SELECT, then a release.
		if (e_diff > t_button_size * 2 ) { // Swipe right: insert coin
			push_evt_sleep( JR_KEY_DOWN | JRK_SELECT );
			push_evt_sleep( JR_KEY_DOWN | JRK_SELECT );
			push_evt_sleep( JRK_SELECT );

		} else if (e_diff < -110 ) { // Swipe left: start, upper half player 1, lower half player 2
			if (event.getY() <= mRenderer.screenHeight / 2) {
				push_evt_sleep( JR_KEY_DOWN | JRK_START );
				push_evt_sleep( JRK_START );
			} else {
				push_evt_sleep( JR_KEY_DOWN | JRK_START2 );
				push_evt_sleep( JRK_START2 );
			}
		}

    	// Blocks the UI thread for 66 ms per touch event; moves that arrive meanwhile reach the
    	// next call as that event's history.
    	try {
			Thread.sleep(66);
		} catch (InterruptedException e) {
		}

        return true;
    }

}
