/*
 * Shows the main menu: on first launch it copies the bundled rominfo.cps2 asset into private app
 * storage and records a flag in shared preferences so the copy runs once. It then wires three
 * buttons to start other activities by explicit component name: the file browser, with a romcnv
 * extra of 0 or 1, or the option screen.
 */
package com.fenneza.cps2;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class cps2 extends Activity {
	public static final String CPS2PREF = "cps2SharedPref";

	private Button mLoadRom;
	private Button mRomcnv;
	private Button mOption;

	private SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_menu);

		SharedPreferences sharedPref = getSharedPreferences(CPS2PREF,MODE_PRIVATE);

		// A missing key reads as 0, and the flag becomes 1 only after the file is written, so a
		// failed copy is tried again on the next start.
		int install_done = sharedPref.getInt("cps2Installed", 0);

		// On first start, copy the bundled rominfo file into app storage
		if (install_done == 0) {
			try {
				InputStream is = getAssets().open("rominfo.cps2");
				int len = is.available();

				byte[] data = new byte[len];
				is.read(data);
				is.close();

				// MODE_PRIVATE replaces any existing file of this name rather than appending to
				// it.
				FileOutputStream os = openFileOutput("rominfo.cps2", MODE_PRIVATE);
				os.write(data);
				os.flush();
				os.close();

				editor = sharedPref.edit();
				editor.putInt("cps2Installed", 1);
				editor.commit();

			} catch (IOException e) {
				// The flag stays 0 here, and the buttons below are still set up.
				Log.e(getClass().getName(), "CPS2 ERROR: can't create cps2 rominfo file!");
			}
		}

		mLoadRom = (Button) findViewById(R.id.loadRom);
		mRomcnv = (Button) findViewById(R.id.cacheFile);
		mOption = (Button) findViewById(R.id.selectOption);

		// Listen for button clicks
		mLoadRom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent fb_intent = new Intent(Intent.ACTION_PICK);
				fb_intent.setComponent(new ComponentName("com.fenneza.cps2", "com.fenneza.cps2.fileBrowser"));
				// The same browser component is started by the next button with romcnv 1, so this
				// extra is all that tells the two requests apart.
				fb_intent.putExtra("romcnv", 0);
				startActivity(fb_intent);

			}
		});

		// Listen for button clicks
		mRomcnv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent fb_intent = new Intent(Intent.ACTION_PICK);
				fb_intent.putExtra("romcnv", 1);
				fb_intent.setComponent(new ComponentName("com.fenneza.cps2", "com.fenneza.cps2.fileBrowser"));
				startActivity(fb_intent);

			}
		});

		mOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent option_intent = new Intent(Intent.ACTION_PICK);
				option_intent.setComponent(new ComponentName("com.fenneza.cps2", "com.fenneza.cps2.option"));
				startActivity(option_intent);

			}
		});
		
	}

}
