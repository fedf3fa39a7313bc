package com.fenneza.cps2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import java.nio.IntBuffer;

/**
 * Surface view that shows the emulator frame buffer, drawn by its own thread.
 */
class LunarView extends SurfaceView implements SurfaceHolder.Callback {

	/** Application context, set by the drawing thread. */
	private Context mContext;

	/** Text view used for status messages. */
	private TextView mStatusText;

	/**
	 * Drawing thread. State changes and key handlers all lock on mSurfaceHolder, so they never run
	 * interleaved with each other.
	 */
	class LunarThread extends Thread {

		// FPS
		public static final int FPS_SAMPLE = 100;

		/**
		 * Values for mMode. pause() acts only when the mode is STATE_RUNNING.
		 */
		public static final int STATE_LOSE = 1;
		public static final int STATE_PAUSE = 2;
		public static final int STATE_READY = 3;
		public static final int STATE_RUNNING = 4;
		public static final int STATE_WIN = 5;

		/** Handle to the surface manager object we interact with. */
		private SurfaceHolder mSurfaceHolder;
		private long mLastTime;

		private int mCanvasHeight = 1;
		private int mCanvasWidth = 1;

		private int mMode;
		private int mRotating;
		private boolean mEngineFiring;

		private Drawable mLanderImage;
		private Drawable mCrashedImage;
		private Drawable mFiringImage;
		private int mLanderWidth;
		private int mLanderHeight;

		/** Bitmap the frame buffer is copied into before drawing */
		private Bitmap mBackgroundImage;

		public int sw;
		public int sh;
		public IntBuffer buf;

		private Rect srcRect;
		private Rect dstRect;

		private long mElapsedTime;
		private long mElapsedTime_now;
		private long mElapsedTime_before;
		private float this_fps;

		private final Handler mHandler = new Handler();

		/** Draws a single frame on the surface. */
		private final Runnable mCompleteRunnable = new Runnable() {
			@Override
			public void run() {
				Canvas c = mSurfaceHolder.lockCanvas(null);
				if (c != null)
					doDraw(c);
			}
		};

		/**
		 * Whether the drawing loop keeps running
		 */
		private volatile boolean mRun = true;

		/**
		 * Key event word: the top bit separates press from release (set means down), and the low
		 * 31 bits hold a JRK_ code. For example, pressing A gives 14 | 0x80000000.
		 */
		public static final int JR_UD_MASK = 0x80000000; // UP/DOWN MASK
		public static final int JR_KEY_UP = 0x00000000;
		public static final int JR_KEY_DOWN = 0x80000000;
		public static final int JR_KEY_MASK = 0x7FFFFFFF;

		/**
		 * Codes start at 1 so that 0 (JRK_NONE) can stand for an unmapped key. All of them fit
		 * inside JR_KEY_MASK.
		 */
		public static final int JRK_NONE = 0;
		public static final int JRK_0 = 1;
		public static final int JRK_1 = 2;
		public static final int JRK_2 = 3;
		public static final int JRK_3 = 4;
		public static final int JRK_4 = 5;
		public static final int JRK_5 = 6;
		public static final int JRK_6 = 7;
		public static final int JRK_7 = 8;
		public static final int JRK_8 = 9;
		public static final int JRK_9 = 10;
		public static final int JRK_BACKSPACE = 11;
		public static final int JRK_COMMA = 12;
		public static final int JRK_RETURN = 13;

		public static final int JRK_a = 14;
		public static final int JRK_b = 15;
		public static final int JRK_c = 16;
		public static final int JRK_d = 17;
		public static final int JRK_e = 18;
		public static final int JRK_f = 19;
		public static final int JRK_g = 20;
		public static final int JRK_h = 21;
		public static final int JRK_i = 22;
		public static final int JRK_j = 23;
		public static final int JRK_k = 24;
		public static final int JRK_l = 25;
		public static final int JRK_m = 26;
		public static final int JRK_n = 27;
		public static final int JRK_o = 28;
		public static final int JRK_p = 29;
		public static final int JRK_q = 30;
		public static final int JRK_r = 31;
		public static final int JRK_s = 32;
		public static final int JRK_t = 33;
		public static final int JRK_u = 34;
		public static final int JRK_v = 35;
		public static final int JRK_w = 36;
		public static final int JRK_x = 37;
		public static final int JRK_y = 38;
		public static final int JRK_z = 39;

		/**
		 * Size of the frame bitmap in pixels. Native.set_fb also receives THIS_W as its width
		 * argument.
		 */
		public static final int THIS_W = 512;
		public static final int THIS_H = 240;

		private int mDifficulty;

		/**
		 * Returns true for every key, including keys that jrKeyConvert maps to JRK_NONE.
		 */
		boolean doKeyDown(int keyCode, KeyEvent msg) {

			synchronized (mSurfaceHolder) {
				jrKeyConvert(keyCode);
				return true;
			}
		}

		/**
		 * Returns true for every key release, mapped or not.
		 */
		boolean doKeyUp(int keyCode, KeyEvent msg) {
			synchronized (mSurfaceHolder) {

				jrKeyConvert(keyCode);
				return true;
			}
		}

		/**
		 * The bitmap and buf are sized to hold the same number of bytes, because each frame is
		 * copied from one into the other.
		 */
		public LunarThread(SurfaceHolder surfaceHolder, Context context, Handler handler) {
			// get handles to some important objects
			mSurfaceHolder = surfaceHolder;
			mContext = context;

			context.getResources();

			// RGB_565 uses 2 bytes per pixel, so 512 x 240 x 2 = 245760 bytes.
			mBackgroundImage = Bitmap.createBitmap(THIS_W, THIS_H, Bitmap.Config.RGB_565);

			// Only columns 0 to 383 of each 512-pixel row are drawn.
			srcRect = new Rect(0, 0, 384, THIS_H);
			dstRect = new Rect(0, 0, 0, 0);

			mDifficulty = 0;

			// 0xf000 ints x 4 bytes = 245760 bytes, exactly one RGB_565 frame of THIS_W x THIS_H.
			// A smaller buffer makes copyPixelsFromBuffer throw. allocate() gives a heap buffer,
			// which is why buf.array() works in doStart.
			buf = IntBuffer.allocate(0xf000);
		}

		/**
		 * sw and sh must be set before the first frame, because doDraw scales the bitmap to them.
		 * The native side receives buf's backing array, and doDraw copies from that array each
		 * frame.
		 */
		public void doStart(String fname) {

			synchronized (mSurfaceHolder) {
				mLastTime = System.currentTimeMillis() + 100;
				dstRect.set(0, 0, THIS_W, THIS_H);

				Native.set_fb(buf.array(), fname.getBytes(), fname.getBytes().length, THIS_W);

				setState(STATE_RUNNING);
			}
		}

		/**
		 * Pauses the game if it is running.
		 */
		public void pause() {
			synchronized (mSurfaceHolder) {
				if (mMode == STATE_RUNNING)
					setState(STATE_PAUSE);
			}
		}

		/**
		 * The bundle is ignored. The thread always comes back paused, with steering and engine
		 * cleared.
		 */
		public synchronized void restoreState(Bundle savedState) {
			synchronized (mSurfaceHolder) {
				setState(STATE_PAUSE);

				mRotating = 0;
				mEngineFiring = false;
			}
		}

		/**
		 * Draws frames back to back with no delay until setRunning(false). A canvas is drawn and
		 * posted only when lockCanvas returned one.
		 */
		@Override
		public void run() {
			while (mRun) {
				Canvas c = mSurfaceHolder.lockCanvas(null);
				if (c != null) {
					doDraw(c);
					mSurfaceHolder.unlockCanvasAndPost(c);
				}
			}
		}

		public Bundle saveState(Bundle map) {
			synchronized (mSurfaceHolder) {
			}
			return map;
		}

		/**
		 * Sets the difficulty.
		 */
		public void setDifficulty(int difficulty) {
			synchronized (mSurfaceHolder) {
				mDifficulty = difficulty;
			}
		}

		/**
		 * Used to signal the thread whether the engine should be firing.
		 */
		public void setFiring(boolean firing) {
			synchronized (mSurfaceHolder) {
				mEngineFiring = firing;
			}
		}

		/* Callback invoked when the surface dimensions change. */
		public void setSurfaceSize(int width, int height) {
			// synchronized to make sure these all change atomically
			synchronized (mSurfaceHolder) {
				mCanvasWidth = width;
				mCanvasHeight = height;
			}
		}

		/**
		 * Resumes from a pause.
		 */
		public void unpause() {
			// Move the real time clock up to now
			synchronized (mSurfaceHolder) {
				mLastTime = System.currentTimeMillis() + 100;
			}
			setState(STATE_RUNNING);
		}

		/**
		 * Resumes from a pause.
		 */
		public void unpause2() {
			// Same steps as unpause().
			synchronized (mSurfaceHolder) {
				mLastTime = System.currentTimeMillis() + 100;
			}
			setState(STATE_RUNNING);
		}

		/**
		 * surfaceDestroyed clears this before it joins, which ends the loop in run() after the
		 * current frame.
		 */
		public void setRunning(boolean b) {
			mRun = b;
		}

		/**
		 * Sets the current mode for the thread.
		 * 
		 * @param mode
		 *            one of the STATE_* constants
		 */
		public void setState(int mode) {
			synchronized (mSurfaceHolder) {
				setState(mode, null);
			}
		}

		/**
		 * Sets the current mode for the thread. The message is not used.
		 * 
		 * @param mode
		 *            one of the STATE_* constants
		 * @param message
		 *            string to add to screen or null
		 */
		public void setState(int mode, CharSequence message) {
			synchronized (mSurfaceHolder) {
				mMode = mode;
			}
		}

		/**
		 * Maps an Android key code to a JRK_ code. Keys not listed here return JRK_NONE (0).
		 */
		private int jrKeyConvert(int keyCode) {

			int jrKeyBit = JRK_NONE;
			switch (keyCode) {

			case KeyEvent.KEYCODE_0:
				jrKeyBit = JRK_0;
				break;
			case KeyEvent.KEYCODE_1:
				jrKeyBit = JRK_1;
				break;
			case KeyEvent.KEYCODE_2:
				jrKeyBit = JRK_2;
				break;
			case KeyEvent.KEYCODE_3:
				jrKeyBit = JRK_3;
				break;
			case KeyEvent.KEYCODE_4:
				jrKeyBit = JRK_4;
				break;
			case KeyEvent.KEYCODE_5:
				jrKeyBit = JRK_5;
				break;
			case KeyEvent.KEYCODE_6:
				jrKeyBit = JRK_6;
				break;
			case KeyEvent.KEYCODE_7:
				jrKeyBit = JRK_7;
				break;
			case KeyEvent.KEYCODE_8:
				jrKeyBit = JRK_8;
				break;
			case KeyEvent.KEYCODE_9:
				jrKeyBit = JRK_9;
				break;
			case KeyEvent.KEYCODE_DEL:
				jrKeyBit = JRK_BACKSPACE;
				break;
			case KeyEvent.KEYCODE_COMMA:
				jrKeyBit = JRK_COMMA;
				break;
			case KeyEvent.KEYCODE_ENTER:
				jrKeyBit = JRK_RETURN;
				break;

			case KeyEvent.KEYCODE_A:
				jrKeyBit = JRK_a;
				break;
			case KeyEvent.KEYCODE_B:
				jrKeyBit = JRK_b;
				break;
			case KeyEvent.KEYCODE_C:
				jrKeyBit = JRK_c;
				break;
			case KeyEvent.KEYCODE_D:
				jrKeyBit = JRK_d;
				break;
			case KeyEvent.KEYCODE_E:
				jrKeyBit = JRK_e;
				break;
			case KeyEvent.KEYCODE_F:
				jrKeyBit = JRK_f;
				break;
			case KeyEvent.KEYCODE_G:
				jrKeyBit = JRK_g;
				break;
			case KeyEvent.KEYCODE_H:
				jrKeyBit = JRK_h;
				break;
			case KeyEvent.KEYCODE_I:
				jrKeyBit = JRK_i;
				break;
			case KeyEvent.KEYCODE_J:
				jrKeyBit = JRK_j;
				break;
			case KeyEvent.KEYCODE_K:
				jrKeyBit = JRK_k;
				break;
			case KeyEvent.KEYCODE_L:
				jrKeyBit = JRK_l;
				break;
			case KeyEvent.KEYCODE_M:
				jrKeyBit = JRK_m;
				break;
			case KeyEvent.KEYCODE_N:
				jrKeyBit = JRK_n;
				break;
			case KeyEvent.KEYCODE_O:
				jrKeyBit = JRK_o;
				break;
			case KeyEvent.KEYCODE_P:
				jrKeyBit = JRK_p;
				break;
			case KeyEvent.KEYCODE_Q:
				jrKeyBit = JRK_q;
				break;
			case KeyEvent.KEYCODE_R:
				jrKeyBit = JRK_r;
				break;
			case KeyEvent.KEYCODE_S:
				jrKeyBit = JRK_s;
				break;
			case KeyEvent.KEYCODE_T:
				jrKeyBit = JRK_t;
				break;
			case KeyEvent.KEYCODE_U:
				jrKeyBit = JRK_u;
				break;
			case KeyEvent.KEYCODE_V:
				jrKeyBit = JRK_v;
				break;
			case KeyEvent.KEYCODE_W:
				jrKeyBit = JRK_w;
				break;
			case KeyEvent.KEYCODE_X:
				jrKeyBit = JRK_x;
				break;
			case KeyEvent.KEYCODE_Y:
				jrKeyBit = JRK_y;
				break;
			case KeyEvent.KEYCODE_Z:
				jrKeyBit = JRK_z;
				break;

			default:
				break;
			}

			return jrKeyBit;
		}

		/**
		 * Draws the current frame buffer, scaled to the surface.
		 */
		int fr_cnt = 0;
		private int mFlip = 0;

		/**
		 * Draws one frame: copies buf into the bitmap and scales it from THIS_W x THIS_H to sw x
		 * sh.
		 */
		private void doDraw(Canvas canvas) {

			Native.getBufIdx(0);
			// Alternates 0, 1, 0, ...
			mFlip = (mFlip + 1) % 2;

			fr_cnt++;

			// Every FPS_SAMPLE frames, fps = FPS_SAMPLE * 1000 / elapsed ms; for example, 100
			// frames in 2000 ms gives 50. The first sample is measured from mElapsedTime_before =
			// 0, so its value is close to zero. The division is done in float, so a zero interval
			// gives Infinity rather than an exception.
			if (fr_cnt % FPS_SAMPLE == 0) {
				mElapsedTime_now = System.currentTimeMillis();
				mElapsedTime = mElapsedTime_now - mElapsedTime_before;
				mElapsedTime_before = mElapsedTime_now;
				this_fps = ((float) (FPS_SAMPLE * 1000)) / mElapsedTime;
			}

			buf.rewind();
			mBackgroundImage.copyPixelsFromBuffer(buf);

			float fScaleW, fScaleH;
			// For example, sw = 1024 gives a width scale of 1024 / 512 = 2.0.
			fScaleW = (float) sw / THIS_W;
			fScaleH = (float) sh / THIS_H;

			Matrix m = new Matrix();
			m.postScale(fScaleW, fScaleH);

			canvas.setMatrix(m);
			canvas.drawBitmap(mBackgroundImage, srcRect, dstRect, null);
			canvas.save();

			canvas.restore();
		}

		private void updatePhysics() {
		}

	}

	/** The thread that actually draws the animation */
	private LunarThread thread;

	/** Runs thread's drawing loop for the current surface. */
	private Thread mDrawer;

	public LunarThread getThread() {
		return thread;
	}



	/**
	 * Pauses when the window loses focus. Regaining focus does not resume.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		if (!hasWindowFocus)
			thread.pause();
	}

	/**
	 * Constructs the LunarView based on inflation from XML
	 */
	public LunarView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// register our interest in hearing about changes to our surface
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);

		// Messages update mStatusText, so setTextView must be called before any message arrives.
		// The handler runs on the thread that constructs the view.
		thread = new LunarThread(holder, context, new Handler() {
			@Override
			public void handleMessage(Message m) {
				mStatusText.setVisibility(m.getData().getInt("viz"));
				mStatusText.setText(m.getData().getString("text"));
			}
		});

		setFocusable(true); // make sure we get key events
	}

	/**
	 * Installs a pointer to the text view used for messages.
	 */
	public void setTextView(TextView textView) {
		mStatusText = textView;
	}

	/** Callback invoked when the surface dimensions change. */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		thread.setSurfaceSize(width, height);
	}

	/*
	 * Callback invoked when the Surface has been created and is ready to be used.
	 * Starts the drawing thread.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A Thread can be started only once, so each surface runs the loop on a new one, and
		// thread keeps the frame state from one surface to the next.
		thread.setRunning(true);
		mDrawer = new Thread(thread);
		mDrawer.start();
	}

	/*
	 * Callback invoked when the Surface has been destroyed.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// stop the drawing thread and wait for it to finish
		boolean retry = true;
		// Retries join until it returns, so the thread has stopped drawing before the surface goes
		// away. Interrupts are dropped.
		thread.setRunning(false);
		while (retry) {
			try {
				mDrawer.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
	}
}
