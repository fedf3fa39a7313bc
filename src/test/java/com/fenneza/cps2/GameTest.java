/*
 * Runs the game activity on a small generated ROM zip and checks what the core draws, plays and
 * queues as keys, touches and menu items come in. install gives the core the rominfo folder and
 * hooks audio before each test, start launches the game and finds its view, and leave tears it
 * down after. The core runs on its own thread, so helpers poll its frame counter in 10 ms steps
 * and read its display buffer instead of waiting for a set state. zip and waitFrames are static,
 * and FileBrowserTest uses them too.
 */
package com.fenneza.cps2;

import static com.fenneza.cps2.Cps2GLSurfaceView.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

	/**
	 * Options menu item ids passed to performPanelIdentifierAction; they must match the ids the
	 * game activity gives its menu items.
	 */
	private static final int MENU_TOGGLE_ORI = 1, MENU_FS_5 = 7, MENU_TOGGLE_SND = 8, MENU_TOGGLE_PAUSE = 9,
			MENU_SAVE = 10, MENU_LOAD = 11;
	/**
	 * Display buffer values the tests expect at an empty background spot and on the drawn touch
	 * pad.
	 */
	private static final int BG = 0x0010, PAD = 0x7bef;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The same preferences file the game activity reads, so values committed here before start
	 * take effect.
	 */
	private final SharedPreferences sp = context.getSharedPreferences(cps2.CPS2PREF, Context.MODE_PRIVATE);
	/**
	 * Written by the audio listener on the thread that writes the track and read by the test
	 * thread, hence the atomic counter and the volatile flag.
	 */
	private final AtomicInteger soundBytes = new AtomicInteger();
	private volatile boolean toneHeard;
	private ActivityController<cps2_run> game;
	private Cps2GLSurfaceView view;

	/** The main menu installs rominfo.cps2; the file browser hands its folder to the core. */
	@Before
	public void install() {
		Robolectric.buildActivity(cps2.class).create();
		String base = context.getFileStreamPath("rominfo.cps2").getParent();
		// Direct so native code can read it; put throws BufferOverflowException if the path needs
		// more than 512 bytes.
		ByteBuffer b = ByteBuffer.allocateDirect(512);
		b.put(base.getBytes());
		Native.set_base(b, base.length());
		// Every byte written to a track adds to soundBytes, while only a nonzero byte sets
		// toneHeard, so a stream of zeros counts as written but not as heard.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			soundBytes.addAndGet(data.length);
			for (byte d : data)
				toneHeard |= d != 0;
		});
	}

	@After
	public void leave() {
		// Tests that end the game themselves set game to null, so it is not torn down twice.
		if (game != null)
			game.pause().stop().destroy();
	}

	/**
	 * One zero-filled 64-byte entry; across these tests the zip's name decides the outcome: sfa
	 * runs, ssf2 converts, and nogame neither runs nor converts.
	 */
	static File zip(File dir, String name) throws Exception {
		File f = new File(dir, name);
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			z.putNextEntry(new ZipEntry("rom.bin"));
			z.write(new byte[64]);
		}
		return f;
	}

	private void start(String romPath) {
		game = Robolectric.buildActivity(cps2_run.class, new Intent().putExtra("cps2FileName", romPath)).setup();
		// The surface view is the first child of the content frame; tests read its renderer and
		// touch state directly.
		view = (Cps2GLSurfaceView) ((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The folder's name is not ASCII: the core gets the path's length in bytes. */
	private void start() throws Exception {
		start(zip(tmp.newFolder("ゲーム"), "sfa.zip").getPath());
		// Two frames make sure the core is already drawing before the test acts.
		waitFrames(2);
	}

	/** A paused core leaves the events in the ring. */
	private void startPaused() throws Exception {
		start();
		menu(MENU_TOGGLE_PAUSE);
		// 50 ms gives the core thread time to stop before the test queues events, so they stay in
		// the ring to be read.
		Thread.sleep(50);
	}

	private static int frames() {
		// Slot 0 of the core's buffer index is used as the frame counter throughout.
		return Native.getBufIdx(0);
	}

	static void waitFrames(int n) throws InterruptedException {
		int end = frames() + n;
		// At most 300 polls of 10 ms, about three seconds; on timeout it returns quietly and the
		// caller's asserts fail instead.
		for (int i = 0; i < 300 && frames() < end; i++)
			Thread.sleep(10);
	}

	private int pixel(int x, int y) {
		// The buffer is 512 pixels wide with 2 bytes each, so (10, 200) reads offset (200 * 512 +
		// 10) * 2 = 204820; the mask makes the value unsigned.
		return view.mRenderer.mDispBuf.getShort((y * 512 + x) * 2) & 0xffff;
	}

	private boolean lit(int key) {
		// Reads x = 16 * key + 4 on row 110, so key 3 is read at x = 52; the tests take a white
		// pixel there as the key being pressed.
		return pixel(16 * key + 4, 110) == 0xffff;
	}

	private void key(int action, int keyCode) throws InterruptedException {
		game.get().dispatchKeyEvent(new KeyEvent(action, keyCode));
		// Two frames let the core take the event and draw the result.
		waitFrames(2);
	}

	private void menu(int id) {
		game.get().getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
	}

	/** One touch event; more than one point makes the earlier ones its history. */
	private void touch(int action, float pressure, float... xy) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, xy[0], xy[1], pressure, 1, 0, 1, 1, 0, 0);
		for (int i = 2; i < xy.length; i += 2)
			e.addBatch(t, xy[i], xy[i + 1], pressure, 1, 0);
		game.get().dispatchTouchEvent(e);
	}

	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, 1, x, y);
		touch(MotionEvent.ACTION_UP, 0, x, y);
	}

	private void swipe(float fromX, float toX, float y) {
		// For 170 to 290 the step is 40, so the move passes 170, 210, 250 and 290 in one event.
		float step = (toX - fromX) / 3;
		touch(MotionEvent.ACTION_DOWN, 1, fromX, y);
		touch(MotionEvent.ACTION_MOVE, 1, fromX, y, fromX + step, y, fromX + 2 * step, y, toX, y);
		touch(MotionEvent.ACTION_UP, 0, toX, y);
	}

	/** The events that wait in the ring for the core, in order. */
	private List<Integer> waiting() throws Exception {
		IntBuffer q = (IntBuffer) field(view, "evt_q");
		List<Integer> events = new ArrayList<>();
		// Slots are read from 0 to JRK_MAX_Q - 1 and a zero slot counts as empty, so the list
		// follows slot order.
		for (int i = 0; i < JRK_MAX_Q; i++)
			if (q.get(i) != 0)
				events.add(q.get(i));
		return events;
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void gameRunsWithDefaultOptions() throws Exception {
		start();
		assertTrue(frames() > 0);
		assertEquals(BG, pixel(200, 20));
		assertTrue(view.mRenderer.mLandScapeMode);
		for (int i = 0; i < 100 && !toneHeard; i++)
			Thread.sleep(10);
		assertTrue(toneHeard);

		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_K);
		boolean on = false, off = false;
		// With default options, holding K must leave B1 both lit and unlit within 16 frames.
		for (int i = 0; i < 16; i++, waitFrames(1)) {
			on |= lit(JRK_B1);
			off |= !lit(JRK_B1);
		}
		assertTrue("auto fire blinks B1", on && off);
	}

	@Test
	public void storedOptionsApply() throws Exception {
		// Stored values: orientation 0, sound 1, P1 auto fire 1, up on Q and the first button on
		// E; the asserts below show portrait, no sound and no auto fire.
		sp.edit().putInt(option.KEY_ORIENT, 0).putInt(option.KEY_SOUND, 1).putInt(option.KEY_P1AF, 1)
				.putInt(option.KEY_UP, KeyEvent.KEYCODE_Q).putInt(option.KEY_P1, KeyEvent.KEYCODE_E).commit();
		start();
		assertFalse(view.mRenderer.mLandScapeMode);
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q);
		assertTrue(lit(JRK_UP));
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_E);
		for (int i = 0; i < 10; i++, waitFrames(1))
			assertTrue("no auto fire", lit(JRK_B1));
		// With sound stored as 1, not a single byte reaches any track.
		assertEquals(0, soundBytes.get());
	}

	@Test
	public void keysPressAndReleaseAndBackExits() throws Exception {
		start();
		// By default E is up and N presses B4, B5 and B6 together.
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_E);
		assertTrue(lit(JRK_UP));
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_E);
		assertFalse(lit(JRK_UP));

		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_N);
		assertTrue(lit(JRK_B4) && lit(JRK_B5) && lit(JRK_B6));
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_N);
		assertFalse(lit(JRK_B4) || lit(JRK_B5) || lit(JRK_B6));

		// A tap draws the pad on the left, and the next key press hides it again.
		tap(50, 200);
		waitFrames(2);
		assertEquals(PAD, pixel(10, 200));
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_E);
		assertEquals(BG, pixel(10, 200));

		// Back must end the core's main thread within two seconds.
		game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Thread main = (Thread) field(game.get(), "mCps2MainThread");
		main.join(2000);
		assertFalse(main.isAlive());
	}

	@Test
	public void touchShowsPadAndPressesCells() throws Exception {
		start();
		// A touch at (25, 75) shows the pad and presses down; lifting the finger releases it.
		touch(MotionEvent.ACTION_DOWN, 1, 25, 75);
		waitFrames(2);
		assertTrue(view.touchShow);
		assertEquals(PAD, pixel(10, 200));
		assertTrue(lit(JRK_DOWN));
		touch(MotionEvent.ACTION_UP, 0, 25, 75);
		waitFrames(2);
		assertFalse(lit(JRK_DOWN));

		// A touch at x = 285 moves the pad to the right side, as x = 10 turns back to background
		// and x = 380 shows pad, and presses B2.
		touch(MotionEvent.ACTION_DOWN, 1, 160 + 125, 400);
		waitFrames(2);
		assertEquals(BG, pixel(10, 200));
		assertEquals(PAD, pixel(380, 200));
		assertTrue(lit(JRK_B2));
	}

	@Test
	public void hotKeyMotionPlaysBeforeButton() throws Exception {
		// The core is paused, so every queued event stays in the ring for waiting() to read.
		startPaused();
		touch(MotionEvent.ACTION_DOWN, 1, 25, 75);
		touch(MotionEvent.ACTION_MOVE, 1, 75, 120, 75, 120);
		touch(MotionEvent.ACTION_UP, 0, 75, 120);
		touch(MotionEvent.ACTION_DOWN, 1, 125, 400);
		List<Integer> q = waiting();
		// Around B2 the ring holds down and right pressed and down released, then B2 pressed, then
		// right released; the drag's presses and releases carry the toggle flag and B2 does not.
		int b2 = q.indexOf(JR_KEY_DOWN | JRK_B2);
		assertEquals(List.of(JR_KEY_TOGGLE | JR_KEY_DOWN | JRK_DOWN, JR_KEY_TOGGLE | JR_KEY_DOWN | JRK_RIGHT,
				JR_KEY_TOGGLE | JRK_DOWN, JR_KEY_DOWN | JRK_B2, JR_KEY_TOGGLE | JRK_RIGHT), q.subList(b2 - 3, b2 + 2));

		// Unpaused, the core empties the ring within ten frames and B2 stays held.
		menu(MENU_TOGGLE_PAUSE);
		waitFrames(10);
		assertTrue(waiting().isEmpty());
		assertTrue(lit(JRK_B2));
	}

	@Test
	public void swipesInsertCoinAndPressStart() throws Exception {
		startPaused();
		// A rightward swipe at y = 200 inserts a coin; leftward swipes at y = 100 and y = 400
		// press start and second start.
		swipe(170, 290, 200);
		swipe(290, 170, 100);
		swipe(290, 170, 400);
		List<Integer> q = waiting();
		// Only toggle events are kept; the coin swipe gives two presses and one release.
		q.removeIf(e -> (e & JR_KEY_TOGGLE) == 0);
		int t = JR_KEY_TOGGLE;
		assertEquals(List.of(t | JR_KEY_DOWN | JRK_SELECT, t | JR_KEY_DOWN | JRK_SELECT, t | JRK_SELECT,
				t | JR_KEY_DOWN | JRK_START, t | JRK_START, t | JR_KEY_DOWN | JRK_START2, t | JRK_START2), q);
	}

	@Test
	public void screenMenuTogglesLandscapeAndHidesPad() throws Exception {
		start();
		tap(50, 200);
		// Portrait hides the pad, and a tap made while in portrait does not bring it back.
		menu(MENU_TOGGLE_ORI);
		assertFalse(view.mRenderer.mLandScapeMode);
		assertFalse(view.touchShow);
		waitFrames(2);
		assertEquals(BG, pixel(10, 200));
		tap(50, 200);
		assertFalse(view.touchShow);
		menu(MENU_TOGGLE_ORI);
		assertTrue(view.mRenderer.mLandScapeMode);
	}

	@Test
	public void soundMenuMutesAndUnmutes() throws Exception {
		start();
		menu(MENU_TOGGLE_SND);
		// 100 ms lets audio writes already under way finish before the count is taken.
		Thread.sleep(100);
		int muted = soundBytes.get();
		Thread.sleep(200);
		assertEquals(muted, soundBytes.get());
		menu(MENU_TOGGLE_SND);
		Thread.sleep(200);
		// Unmuting lets bytes flow to the track again.
		assertTrue(soundBytes.get() > muted);
	}

	@Test
	public void skipFrameMenuSetsLevel() throws Exception {
		start();
		menu(MENU_FS_5);
		assertTrue(shadowOf(game.get()).getOptionsMenu().findItem(MENU_FS_5).isChecked());
		int before = frames();
		Thread.sleep(1000);
		// a drawn frame every sixth tick of at least 16 ms
		assertTrue(frames() - before <= 1000 / (16 * 6) + 1);
	}

	@Test
	public void pauseMenuStopsAndResumesGame() throws Exception {
		start();
		menu(MENU_TOGGLE_PAUSE);
		Thread.sleep(100);
		// While paused, neither the frame counter nor the audio byte count may move.
		int paused = frames(), sound = soundBytes.get();
		Thread.sleep(200);
		assertEquals(paused, frames());
		assertEquals(sound, soundBytes.get());
		menu(MENU_TOGGLE_PAUSE);
		waitFrames(2);
		assertTrue(frames() > paused);
		assertTrue(soundBytes.get() > sound);
	}

	@Test
	public void saveThenLoadRestoresState() throws Exception {
		start();
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_E);
		menu(MENU_SAVE);
		// The save is named after the zip with .sta in the files folder; its first int, in native
		// byte order, is the frame count when it was made.
		ByteBuffer state = ByteBuffer.wrap(Files.readAllBytes(new File(context.getFilesDir(), "sfa.sta").toPath()));
		int saved = state.order(ByteOrder.nativeOrder()).getInt();
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_E);
		waitFrames(5);
		// After five more frames the counter must be past saved + 4.
		assertTrue(frames() > saved + 4);
		menu(MENU_LOAD);
		// Loading puts the counter back near the saved value, below saved + 4.
		assertTrue(frames() < saved + 4);
		waitFrames(2);
		// Up was held when saving, so it shows pressed again though E has been released.
		assertTrue(lit(JRK_UP));
	}

	@Test
	public void rendererUploadsCoreFrame() throws Exception {
		start();
		List<String> calls = new ArrayList<>();
		// A proxy over GL11 and GL11Ext records each call's name, returns null, and checks the
		// arguments of the upload and the portrait draw.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] {GL11.class, GL11Ext.class},
				(p, m, a) -> {
					if (m.getName().equals("glTexImage2D")) {
						// a[2] is the internal format and a[8] the pixel data, which must be the
						// renderer's display buffer itself.
						assertEquals(GL10.GL_RGB, a[2]);
						assertSame(view.mRenderer.mDispBuf, a[8]);
					}
					if (m.getName().equals("glDrawTexiOES"))
						assertArrayEquals(new Object[] {0, 0, 0, view.mRenderer.screenWidth, view.mRenderer.screenHeight}, a);
					calls.add(m.getName());
					return null;
				});
		view.mRenderer.onDrawFrame(gl);
		view.mRenderer.onDrawFrame(gl);
		// Landscape draws with indexed elements, while portrait below uses glDrawTexiOES.
		assertTrue(calls.contains("glDrawElements"));
		view.mRenderer.mLandScapeMode = false;
		view.mRenderer.onDrawFrame(gl);
		assertTrue(calls.contains("glDrawTexiOES"));
		// Each drawn frame uploads the texture once, so three frames give three uploads.
		assertEquals(3, calls.stream().filter("glTexImage2D"::equals).count());

		// a new GL context after a pause needs the landscape quad's arrays again
		view.mRenderer.mLandScapeMode = true;
		view.mRenderer.onSurfaceCreated(gl, null);
		view.mRenderer.onDrawFrame(gl);
		// The second glVertexPointer call comes from the draw after the new context.
		assertEquals(2, calls.stream().filter("glVertexPointer"::equals).count());
	}

	@Test
	public void leavingEndsBothThreads() throws Exception {
		start();
		// Pausing and stopping alone must end both threads within two seconds and release the
		// track.
		game.pause().stop();
		Thread main = (Thread) field(game.get(), "mCps2MainThread"), sound = (Thread) field(game.get(), "sndThread");
		main.join(2000);
		sound.join(2000);
		assertFalse(main.isAlive() || sound.isAlive());
		assertEquals(AudioTrack.STATE_UNINITIALIZED, ((AudioTrack) field(game.get(), "oTrack")).getState());
		game.destroy();
		// Already destroyed here, so game is cleared and leave() does nothing.
		game = null;
	}

	@Test
	public void returningAfterPauseRunsAgain() throws Exception {
		start();
		// After a pause and resume, keys and audio work again.
		game.pause().resume();
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_E);
		assertTrue(lit(JRK_UP));
		int sound = soundBytes.get();
		Thread.sleep(200);
		assertTrue(soundBytes.get() > sound);
	}

	@Test
	public void unknownOrMissingRomDoesNotRun() throws Exception {
		for (String rom : new String[] {zip(tmp.getRoot(), "nogame.zip").getPath(), "/missing/sfa.zip"}) {
			start(rom);
			Thread main = (Thread) field(game.get(), "mCps2MainThread");
			main.join(2000);
			assertFalse(main.isAlive());
			// Every eighth row of column 200, rows 0 to 216, stays zero, so nothing was drawn.
			for (int y = 0; y < 224; y += 8)
				assertEquals(0, pixel(200, y));
			// Each ROM's game is torn down before the next starts, and game is cleared so leave()
			// does not run again.
			leave();
		}
		game = null;
	}
}
