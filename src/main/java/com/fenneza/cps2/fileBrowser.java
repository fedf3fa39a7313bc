/*
 * Lets the user pick a ROM from the sdcard in a list. fill lists the current directory's
 * subdirectories and .zip files as names relative to currentDirectory, and onListItemClick turns a
 * picked entry back into a File for browseTo. browseTo descends into directories; for a file it
 * asks for confirmation, and on Ok it gives native code the app's private files directory. It then
 * either converts the ROM in romcnvTask or starts cps2_run with the path, as the romcnv extra read
 * in onCreate decides.
 */
package com.fenneza.cps2;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class fileBrowser extends ListActivity {
	private final DISPLAYMODE displayMode = DISPLAYMODE.RELATIVE;
	/**
	 * Backs the list adapter, so an index equals a list position; "." comes first and ".." second
	 * when a parent exists.
	 */
	private ArrayList<String> directoryEntries = new ArrayList<String>();
	private File currentDirectory = new File("/");
	/**
	 * 1 selects cache conversion; any other value launches the game.
	 */
	private int mRomcnv=0;
	/**
	 * Kept so that romcnvTask's result dialogs can be built on this activity.
	 */
	private Context mContext;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		Bundle extrasBundle = getIntent().getExtras();
		mContext=this;

		// The caller must supply extras; a missing romcnv key reads as 0, which means launch.
		mRomcnv = extrasBundle.getInt("romcnv");

		// Browse to the root of the sdcard
		browseToRoot();
	}

	/**
	 * This function browses to the 
	 * root-directory of the sdcard.
	 */
	private void browseToRoot() {
		browseTo(new File("/sdcard"));
	}

	/**
	 * This function browses up one level 
	 * according to the field: currentDirectory
	 */
	private void upOneLevel(){
		// At the filesystem root getParent is null, so this does nothing.
		if(this.currentDirectory.getParent() != null)
			this.browseTo(this.currentDirectory.getParentFile());
	}

	private void browseTo(final File aDirectory){
		// a missing folder is listed like an unreadable one, not offered as a file
		if (aDirectory.isDirectory() || !aDirectory.exists()){
			this.currentDirectory = aDirectory;
			fill(aDirectory.listFiles());
		}else{
			OnClickListener okButtonListener = new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The parent of the rominfo.cps2 stream path is the app's private files
					// directory, and native code gets it as its base before either action.
					File f = getFileStreamPath("rominfo.cps2");
					String baseDir = f.getParent();

					ByteBuffer baddr = ByteBuffer.allocateDirect(512);
					baddr.order(ByteOrder.nativeOrder());
					baddr.put(baseDir.getBytes());
					Native.set_base(baddr,baseDir.length());

					if ( mRomcnv == 1 ){
						// ROMファイル→キャッシュファイル変換
						new romcnvTask().execute(aDirectory.getAbsolutePath());
					}else{
						Intent i = new Intent(Intent.ACTION_PICK);
						/*
						 *指定したクラス(Activity)の起動
						 */
						i.setComponent(
								new ComponentName("com.fenneza.cps2"  //パッケージ名
										,"com.fenneza.cps2.cps2_run") //クラス名
								);

						/*
						 * データの受け渡し
						 */
						i.putExtra("cps2FileName",     //値識別子
								aDirectory.getAbsolutePath());  //値

						startActivity(i);
					}
				}
			};

			OnClickListener cancelButtonListener = new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// NOP
				}
			};

			// ROMファイル→キャッシュファイル変換
			if ( mRomcnv == 1 )
				new AlertDialog.Builder(this)
			.setTitle("Generate Cache File")
			.setMessage("Convert " + aDirectory.getName() + "?")
			.setPositiveButton("Ok", okButtonListener)
			.setNegativeButton("Cancel", cancelButtonListener)
			.show();
			else
				new AlertDialog.Builder(this)
			.setTitle("Load ROM file")
			.setMessage("Load " + aDirectory.getName() + "?")
			.setPositiveButton("Ok", okButtonListener)
			.setNegativeButton("Cancel", cancelButtonListener)
			.show();
		}
	}

	private boolean isZipFile(File f)
	{
	    // Compares the text after the last dot, ignoring case. game.ZIP gives zip and matches,
	    // while a name without a dot is compared whole, so a file named zip also matches.
	    return f.getName()
	           .substring(f.getName().lastIndexOf(".") + 1,f.getName().length())
	           .toLowerCase()
	           .equals("zip");
	}
	
	private void fill(File[] files) {
		this.directoryEntries.clear();

		try {
			Thread.sleep(10);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		// unreadable directory: list nothing
		if (files == null)
			files = new File[0];

		// Add the "." == "current directory"  
		this.directoryEntries.add(".");
		// and the ".." == 'Up one level'      
		if(this.currentDirectory.getParent() != null)
			this.directoryEntries.add("..");

		switch(this.displayMode){
		case ABSOLUTE:
			for (File file: files ){
				directoryEntries.add(file.getPath());
			}
			break;
		case RELATIVE: // On relative Mode, we have to strip the current-path from the beginning
			// Entries keep the leading separator: under /sdcard, /sdcard/roms becomes /roms, which
			// onListItemClick appends back. At the root the length is 1, so /roms becomes roms,
			// and / plus roms rebuilds /roms.
			int currentPathStringLenght = this.currentDirectory.getAbsolutePath().length();
			for (File file: files ){
				// display only directories and ".zip"
				if ( file.isDirectory() || isZipFile(file) )
					directoryEntries.add(file.getAbsolutePath().substring(currentPathStringLenght));
			}
			break;
		}

	    // A new adapter replaces the list on every fill.
	    ArrayAdapter<String> directoryList 
	    = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1 , this.directoryEntries);

		this.setListAdapter(directoryList);
	}

	private enum DISPLAYMODE{ABSOLUTE, RELATIVE;}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int selectionRowID = position;
		String selectedFileString = this.directoryEntries.get(selectionRowID);
		if(selectedFileString.equals(".")){
			// Refresh
			this.browseTo(this.currentDirectory);
		}else if(selectedFileString.equals("..")){
			this.upOneLevel();
		}else{
			File clickedFile = null;
			switch(this.displayMode){
			case RELATIVE:
				// Plain concatenation rebuilds the path because fill kept the separator in each
				// relative entry.
				clickedFile = new File(this.currentDirectory.getAbsolutePath()
						+ this.directoryEntries.get(selectionRowID));
				break;
			case ABSOLUTE:
				clickedFile = new File(this.directoryEntries.get(selectionRowID));
				break;
			}
			if(clickedFile != null)this.browseTo(clickedFile);
		}
	}

	/**
	 * Runs the native conversion off the UI thread behind a progress dialog that cannot be
	 * cancelled. ret carries the native result from doInBackground to onPostExecute, where 0
	 * reports failure.
	 */
	private class romcnvTask extends AsyncTask<String, Integer, Long>{
		private ProgressDialog dialog;
		private int ret=0;

		protected void onPreExecute(){
			dialog = ProgressDialog.show(fileBrowser.this, "", "Converting. Please wait...", true, false);
		}

		@Override
		protected Long doInBackground(String... fname) {
			ByteBuffer baddr = ByteBuffer.allocateDirect(512);
			baddr.order(ByteOrder.nativeOrder());
			baddr.put(fname[0].getBytes());
			// The path bytes must fit in 512, and the length passed is their byte count.
			ret = Native.romcnv(baddr, baddr.position());
			return 0L;
		}

		protected void onProgressUpdate(Integer... progress) {
			// NOP
		}

		@Override
		protected void onPostExecute(Long result) {
			dialog.dismiss();

			OnClickListener okButtonListener = new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// NOP
				}
			};

			OnClickListener cancelButtonListener = new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// NOP
				}
			};

			if ( ret == 0 ){
				new AlertDialog.Builder(mContext)
				.setTitle("Error:")
				.setMessage("can't generate cache file!")
				.setPositiveButton("Ok", okButtonListener)
				.show();
			}else{
				new AlertDialog.Builder(mContext)
				.setTitle("Pass:")
				.setMessage("Cache file saved successfully!")
				.setPositiveButton("Ok", okButtonListener)
				.show();
			}
		}
	}
}
