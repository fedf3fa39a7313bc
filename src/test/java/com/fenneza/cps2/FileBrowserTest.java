/*
 * Drives the ROM file browser end to end: each test opens it from the main menu in play or convert
 * mode, walks it to a temporary folder by clicking list entries, and then checks which entries
 * show, which dialog a zip opens, and what its buttons start or write. browse must run first,
 * because open, list and press all act on the browser it stores in the shared field. press idles
 * the main looper, so work posted by a dialog button has run before the test looks at dialogs,
 * started activities or files.
 */
package com.fenneza.cps2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {

	/**
	 * A new folder for each test holds the folders and zips the browser is walked to.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private fileBrowser browser;

	/** Opens the browser as the main menu does, then walks from /sdcard to dir through its list. */
	private void browse(int romcnv, File dir) {
		cps2 menu = Robolectric.buildActivity(cps2.class).setup().get();
		menu.findViewById(romcnv == 0 ? R.id.loadRom : R.id.cacheFile).performClick();
		// The browser is built from the intent the menu button started, so it gets the romcnv mode
		// exactly as the menu set it.
		browser = Robolectric.buildActivity(fileBrowser.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		// ".." from the starting folder leads to the root.
		open("..");
		String at = "/";
		// At the root, entries show bare names, and below it they show "/" plus the name, so for
		// /tmp/x/roms the clicks are "tmp", "/x" and "/roms".
		for (String name : dir.getAbsolutePath().substring(1).split("/")) {
			open(at.equals("/") ? name : "/" + name);
			at = name;
		}
	}

	/** The list as shown; with sorted, the entries after "." and ".." in name order. */
	private List<String> list(boolean sorted) {
		ListAdapter a = browser.getListAdapter();
		List<String> items = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++)
			items.add((String) a.getItem(i));
		if (sorted)
			items.subList(Math.min(2, items.size()), items.size()).sort(null);
		return items;
	}

	private void open(String item) {
		int pos = list(false).indexOf(item);
		// The message prints the whole list, so a missing entry shows what was there instead.
		assertTrue(item + " in " + list(false), pos >= 0);
		shadowOf(browser.getListView()).performItemClick(pos);
	}

	private AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private void press(int button) {
		dialog().getButton(button).performClick();
		// Idling runs what the button posted to the main looper before the caller checks for
		// dialogs or started activities.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String title(Dialog d) {
		return shadowOf(d).getTitle().toString();
	}

	@Test
	public void listsFoldersAndZipsAndNavigates() throws Exception {
		File roms = tmp.newFolder("roms"), sub = new File(roms, "sub");
		sub.mkdir();
		for (String f : new String[] {"a.zip", "B.ZIP", "notes.txt", "zip.txt"})
			new File(roms, f).createNewFile();
		browse(0, roms);
		// Folders and zips in any letter case are listed, while text files are not, even one whose
		// name begins with zip.
		assertEquals(List.of(".", "..", "/B.ZIP", "/a.zip", "/sub"), list(true));

		new File(roms, "c.Zip").createNewFile();
		// "." reads the folder again, so the zip created after the first listing now appears.
		open(".");
		assertEquals(List.of(".", "..", "/B.ZIP", "/a.zip", "/c.Zip", "/sub"), list(true));

		open("/sub");
		assertEquals(List.of(".", ".."), list(true));
		sub.delete();
		// After the shown folder is deleted, "." still lists only the two fixed entries and opens
		// no alert.
		open(".");
		assertEquals(List.of(".", ".."), list(true));
		assertNull(ShadowAlertDialog.getLatestDialog());
		open("..");
		assertTrue(list(false).contains("/c.Zip"));
	}

	@Test
	public void zipInPlayModeLoadsRomOnOk() throws Exception {
		File zip = GameTest.zip(tmp.getRoot(), "sfa.zip");
		// A zero-length base is set first, so the final check depends on the base the app sets on
		// the way to the game, not on one left by this test.
		Native.set_base(ByteBuffer.allocateDirect(1), 0);
		browse(0, tmp.getRoot());
		open("/sfa.zip");
		assertEquals("Load ROM file", title(dialog()));
		// Cancelling the load dialog starts no activity.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(browser).getNextStartedActivity());

		open("/sfa.zip");
		press(DialogInterface.BUTTON_POSITIVE);
		Intent run = shadowOf(browser).getNextStartedActivity();
		assertEquals(cps2_run.class.getName(), run.getComponent().getClassName());
		assertEquals(zip.getPath(), run.getStringExtra("cps2FileName"));

		// The game is built from the exact intent the browser started, then torn down after one
		// frame.
		ActivityController<cps2_run> game = Robolectric.buildActivity(cps2_run.class, run).setup();
		int start = Native.getBufIdx(0);
		GameTest.waitFrames(1);
		game.pause().stop().destroy();
		assertTrue("the core found rominfo in the folder set_base named", Native.getBufIdx(0) > start);
	}

	/** The zip sits in a folder whose name is not ASCII. */
	private String convert(String name) throws Exception {
		File dir = tmp.newFolder("ロム");
		GameTest.zip(dir, name);
		browse(1, dir);
		open("/" + name);
		assertEquals("Generate Cache File", title(dialog()));
		press(DialogInterface.BUTTON_POSITIVE);
		// Polls at most 500 times 10 ms, about five seconds, idling the looper each time so the
		// result of the conversion reaches the UI; it stops once the latest dialog is no longer a
		// progress dialog.
		for (int i = 0; i < 500 && dialog() instanceof ProgressDialog; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// The latest shown dialog is the result whose title is returned, so the progress dialog is
		// the one before it, and by now it must be dismissed.
		Dialog progress = shown.get(shown.size() - 2);
		assertTrue(progress instanceof ProgressDialog && !progress.isShowing());
		return title(dialog());
	}

	@Test
	public void zipInConvertModeWritesCacheFile() throws Exception {
		assertEquals("Pass:", convert("ssf2.zip"));
		File cache = new File(browser.getFilesDir(), "ssf2.cache");
		// The cache is named after the zip with .cache, sits in the app's files folder and must
		// match the zip byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(tmp.getRoot(), "ロム/ssf2.zip").toPath()), Files.readAllBytes(cache.toPath()));
	}

	@Test
	public void unknownZipInConvertModeShowsError() throws Exception {
		assertEquals("Error:", convert("nogame.zip"));
		// A failed conversion leaves no cache file behind.
		assertFalse(new File(browser.getFilesDir(), "nogame.cache").exists());
	}
}
