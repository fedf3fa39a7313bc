/*
 * Checks the options screen: the choice dialogs, the key fields and the reset button write the
 * shared preferences the game reads, and what the screen shows follows them. A new screen is built
 * for each test, since JUnit creates a fresh instance of the class for each one.
 */
package com.fenneza.cps2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OptionTest {

	private final SharedPreferences sp = RuntimeEnvironment.getApplication()
			.getSharedPreferences(cps2.CPS2PREF, Context.MODE_PRIVATE);
	private final option screen = Robolectric.buildActivity(option.class).setup().get();

	private boolean press(int field, int keyCode) {
		// Sends a key press to the field itself and returns whether the field handled it.
		return screen.findViewById(field).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	private String text(int field) {
		return ((EditText) screen.findViewById(field)).getText().toString();
	}

	@Test
	public void eachSettingDialogPreselectsStoredValueAndStoresTap() {
		int[] buttons = {R.id.orient, R.id.soundOnOff, R.id.defaultFsSkip, R.id.p1AFOnOff, R.id.msmOnOff};
		String[] keys = {option.KEY_ORIENT, option.KEY_SOUND, option.KEY_FSLVL, option.KEY_P1AF, option.KEY_MSM};
		// Stored defaults shown checked; tapping 1 - default % 2 picks a different row for each,
		// so 1 becomes 0, while 0 and 2 both become 1.
		int[] defaults = {1, 0, 2, 0, 0};
		for (int i = 0; i < buttons.length; i++) {
			screen.findViewById(buttons[i]).performClick();
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertEquals(keys[i], defaults[i], dialog.getListView().getCheckedItemPosition());
			shadowOf(dialog.getListView()).performItemClick(1 - defaults[i] % 2);
			// The tap stores the row under its key, and a reopened dialog shows that row checked.
			assertEquals(keys[i], 1 - defaults[i] % 2, sp.getInt(keys[i], -1));
			dialog.dismiss();

			screen.findViewById(buttons[i]).performClick();
			dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertEquals(keys[i], 1 - defaults[i] % 2, dialog.getListView().getCheckedItemPosition());
		}
	}

	@Test
	public void keyPressedInFieldIsStoredAndShownUnlessUnlisted() {
		assertEquals("E", text(R.id.key_up));
		press(R.id.key_up, KeyEvent.KEYCODE_Q);
		assertEquals("Q", text(R.id.key_up));
		assertEquals(KeyEvent.KEYCODE_Q, sp.getInt(option.KEY_UP, 0));

		// Volume up has no entry in the key list, so the field and the stored key stay Q.
		press(R.id.key_up, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals("Q", text(R.id.key_up));
		assertEquals(KeyEvent.KEYCODE_Q, sp.getInt(option.KEY_UP, 0));

		// Back is not consumed and menu is not stored either, so the coin field keeps its default
		// "8" and nothing is written for it.
		assertFalse(press(R.id.key_coin, KeyEvent.KEYCODE_BACK));
		assertEquals("8", text(R.id.key_coin));
		assertFalse(sp.contains(option.KEY_COIN));
		press(R.id.key_coin, KeyEvent.KEYCODE_MENU);
		assertFalse(sp.contains(option.KEY_COIN));
	}

	@Test
	public void resetStoresAndShowsDefaults() {
		press(R.id.key_k123, KeyEvent.KEYCODE_1);
		// Values written directly, so the reset must overwrite stored settings as well as key
		// fields.
		sp.edit().putInt(option.KEY_SOUND, 1).putInt(option.KEY_ORIENT, 0).commit();
		screen.findViewById(R.id.resetDefault).performClick();
		// Reset puts back both the shown key names and the stored key codes, along with sound 0,
		// orientation 1 and frame skip level 2.
		assertEquals("N", text(R.id.key_k123));
		assertEquals(KeyEvent.KEYCODE_N, sp.getInt(option.KEY_K123, 0));
		assertEquals("DEL", text(R.id.key_p3));
		assertEquals(KeyEvent.KEYCODE_DEL, sp.getInt(option.KEY_P3, 0));
		assertEquals(0, sp.getInt(option.KEY_SOUND, -1));
		assertEquals(1, sp.getInt(option.KEY_ORIENT, -1));
		assertEquals(2, sp.getInt(option.KEY_FSLVL, -1));
	}
}
