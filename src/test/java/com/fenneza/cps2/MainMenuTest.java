/*
 * Checks the main menu activity: its first creation copies the bundled rominfo.cps2 asset into the
 * files folder and marks this with cps2Installed in the shared preferences, and each of its
 * buttons starts the right screen. The file browser's romcnv extra tells it whether a chosen zip
 * is played or converted.
 */
package com.fenneza.cps2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences sp = context.getSharedPreferences(cps2.CPS2PREF, Context.MODE_PRIVATE);

	@Test
	public void firstStartCopiesRominfoOnceUntilOptionsReset() throws Exception {
		File rominfo = context.getFileStreamPath("rominfo.cps2");
		Robolectric.buildActivity(cps2.class).create();
		assertEquals(1, sp.getInt("cps2Installed", 0));
		byte[] asset = context.getAssets().open("rominfo.cps2").readAllBytes();
		assertEquals(new String(asset), new String(Files.readAllBytes(rominfo.toPath())));

		rominfo.delete();
		Robolectric.buildActivity(cps2.class).create();
		// With the flag already set, a new start does not copy again even though the file is gone.
		assertFalse(rominfo.exists());

		Robolectric.buildActivity(option.class).create().get().findViewById(R.id.resetDefault).performClick();
		// Resetting the options clears the flag, so the next start copies the whole asset back.
		assertEquals(0, sp.getInt("cps2Installed", 1));
		Robolectric.buildActivity(cps2.class).create();
		assertEquals(asset.length, rominfo.length());
	}

	private Intent click(int button) {
		cps2 menu = Robolectric.buildActivity(cps2.class).setup().get();
		menu.findViewById(button).performClick();
		return shadowOf(menu).getNextStartedActivity();
	}

	@Test
	public void loadRomOpensFileBrowserToPlay() {
		Intent i = click(R.id.loadRom);
		assertEquals(fileBrowser.class.getName(), i.getComponent().getClassName());
		// The -1 fallback makes a missing extra fail the check.
		assertEquals(0, i.getIntExtra("romcnv", -1));
	}

	@Test
	public void cacheFileOpensFileBrowserToConvert() {
		Intent i = click(R.id.cacheFile);
		assertEquals(fileBrowser.class.getName(), i.getComponent().getClassName());
		assertEquals(1, i.getIntExtra("romcnv", -1));
	}

	@Test
	public void optionsButtonOpensOptions() {
		assertEquals(option.class.getName(), click(R.id.selectOption).getComponent().getClassName());
	}
}
