/*
 * Runs a loaded game full-screen. onCreate loads saved preferences into native settings and the GL
 * view, then starts two threads: one hands the native core the display buffer and ROM path, and
 * the other, only when sound is enabled, polls native audio into an AudioTrack every 16 ms. Both
 * threads watch the shared stop_emu flag. cps2_emu_stop raises it on pause or stop, and onResume
 * clears it before starting fresh threads. The options menu and the suspend/resume pair change
 * mSndMute, mPause and native state while those threads run.
 */
package com.fenneza.cps2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.Window;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class cps2_run extends Activity {

	private AudioManager mAudioManager=null;
	private Cps2GLSurfaceView mGLView=null;
	private Thread sndThread=null,mCps2MainThread=null;
	private AudioTrack oTrack;
	private int sndlen;
	/**
	 * Direct 5000-byte buffer that native audio code fills; it is allocated once in onCreate and
	 * reused by every SoundThread.
	 */
	private ByteBuffer snd_buf=null;
	private int snd_sample=11025;
	/**
	 * Set to 1 by cps2_emu_stop; both threads exit when they see it, and onResume uses it to know
	 * the threads must be created again.
	 */
	private int stop_emu=0;
	/**
	 * Mute state saved by emuSuspend and put back by emuResume.
	 */
	int mSndMuteSuspend;
	/**
	 * SoundThread polls mSndMute: 0 plays audio and any other value skips it. mSndMute_orig keeps
	 * the mute state chosen before a menu pause.
	 */
	private int mSndMute=0,mSndMute_orig=0;
	private String mFname;

	private static final int MENU_TOGGLE_ORI=1;
	private static final int MENU_TOGGLE_SND=8;
	private static final int MENU_TOGGLE_PAUSE=9;
	private static final int MENU_SAVE=10;
	private static final int MENU_LOAD=11;

	private static final int FS_MENU_GROUP=1;

    private static final int MENU_FS_0=2;
    private static final int MENU_FS_1=3;
    private static final int MENU_FS_2=4;
    private static final int MENU_FS_3=5;
    private static final int MENU_FS_4=6;
    private static final int MENU_FS_5=7;

	private SharedPreferences sp;
	/**
	 * Frame-skip menu level from 0 to 5, loaded from preferences; it only sets the initial check
	 * mark, since menu picks do not update this field.
	 */
	private int fsLvl=2;
	/**
	 * 1 while paused from the menu; emuResume checks it so that a save or load does not unpause
	 * the game.
	 */
	private int mPause=0;

	/**
	 * Maps the menu level to the native value by adding 6, so level 2 sends 8 and level 5 sends
	 * 11.
	 */
	void set_frameskip_level(int fs){
		Native.set_frameskip(fs+6);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);

		menu.add(0, MENU_TOGGLE_ORI, 0, "Screen [Portrait|Landscape]");
		menu.add(0, MENU_TOGGLE_SND, 0, "Sound [Mute|Unmute]");

		SubMenu fsMenu = menu.addSubMenu("Skip Frame");

		fsMenu.add(FS_MENU_GROUP, MENU_FS_0,0,"Level 0").setChecked(fsLvl==0);
		fsMenu.add(FS_MENU_GROUP, MENU_FS_1,0,"Level 1").setChecked(fsLvl==1);
		fsMenu.add(FS_MENU_GROUP, MENU_FS_2,0,"Level 2").setChecked(fsLvl==2);
		fsMenu.add(FS_MENU_GROUP, MENU_FS_3,0,"Level 3").setChecked(fsLvl==3);
		fsMenu.add(FS_MENU_GROUP, MENU_FS_4,0,"Level 4").setChecked(fsLvl==4);
		fsMenu.add(FS_MENU_GROUP, MENU_FS_5,0,"Level 5").setChecked(fsLvl==5);

		// Exclusive checking makes the six levels act as radio items, so checking one in
		// onOptionsItemSelected clears the others.
		fsMenu.setGroupCheckable(FS_MENU_GROUP,true,true);

		menu.add(0, MENU_TOGGLE_PAUSE, 0, "Game [Pause|Resume]");
		menu.add(0, MENU_SAVE, 0, "Save");
		menu.add(0, MENU_LOAD, 0, "Load");

		return true;
	}
	/**
	 * Saves the mute state and forces mute so SoundThread stops writing. It then makes the same
	 * native call the pause toggle makes with 1 and sleeps one second before save or load goes
	 * ahead.
	 */
	private void emuSuspend(){
		mSndMuteSuspend=mSndMute;
		mSndMute=1;
		Native.ioctl(2,1,0);

		// Wait 1sec for finish audio thread.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can still see it; the wait is simply cut
			// short.
			Thread.currentThread().interrupt();
		}

		return;
	}

	/**
	 * Restores the mute state saved by emuSuspend. The native call with 0 is skipped while mPause
	 * is 1, so a save or load during a pause leaves the game paused.
	 */
	private void emuResume(){
		mSndMute=mSndMuteSuspend;
		if ( mPause == 0 )
			Native.ioctl(2,0,0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		case MENU_TOGGLE_ORI:
			// Leaving landscape also hides the touch overlay if it is shown and tells native code;
			// entering landscape does not show it again.
			if ( mGLView.mRenderer.mLandScapeMode ){
				if ( mGLView.touchShow ){
					mGLView.touchShow = false;
					Native.ioctl(6,0,999);	
				}
				mGLView.mRenderer.mLandScapeMode = false;
			}else{
				mGLView.mRenderer.mLandScapeMode = true;
			}
			return true;

		case MENU_FS_0:
			set_frameskip_level(0);
			break;

		case MENU_FS_1:
			set_frameskip_level(1);
			break;

		case MENU_FS_2:
			set_frameskip_level(2);
			break;

		case MENU_FS_3:
			set_frameskip_level(3);
			break;

		case MENU_FS_4:
			set_frameskip_level(4);
			break;

		case MENU_FS_5:
			set_frameskip_level(5);
			break;

		// Mute only changes whether SoundThread writes audio; the native core keeps running.
		case MENU_TOGGLE_SND:

			if ( mSndMute == 1 ){
				mSndMute = 0;
			}else{
				mSndMute = 1;
			}
			return true;

		// Pausing remembers the current mute and forces mute, and resuming restores the remembered
		// value, so a mute toggled during the pause is discarded.
		case MENU_TOGGLE_PAUSE:
			if ( mPause == 1 ){
				mSndMute = mSndMute_orig;
				mPause = 0;
			}else{
				mSndMute_orig = mSndMute;
				mSndMute = 1;
				mPause = 1;
			}
			Native.ioctl(2,mPause,0);
			return true;

		case MENU_SAVE:
			emuSuspend();
			// Save and load are wrapped in emuSuspend and emuResume, which block the UI thread for
			// about one second each time.
			Native.ioctl(7,0,99);
			emuResume();
			return true;

		case MENU_LOAD:
			emuSuspend();
			Native.ioctl(8,0,99);
			emuResume();
			return true;
		}

		// Only frame-skip items reach here, since every other handled item returns earlier. They
		// are checked and reported as handled; unknown items return false.
		boolean ret_show=false;
		if ( item.getItemId() >= MENU_FS_0 && item.getItemId() <= MENU_FS_5){
			item.setChecked(true);
			ret_show=true;
		}

		return ret_show;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		// nothing do。
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Requires the cps2FileName extra that fileBrowser sets; with no extras, getExtras returns
		// null and this line throws.
		String fname = getIntent().getExtras().getString("cps2FileName");
		int orient_mode=1;
		int soundPref=0;

		// Stored values map as follows: orientation 1 means landscape, sound 0 means enabled, MSM
		// 0 sets mMsm true, and a stored P1AF of 0 sends 1 to native code.
		sp=getSharedPreferences(cps2.CPS2PREF, MODE_PRIVATE);

		orient_mode=sp.getInt(option.KEY_ORIENT, 1);
		soundPref=sp.getInt(option.KEY_SOUND, 0);		
		fsLvl=sp.getInt(option.KEY_FSLVL, 2);
		set_frameskip_level(fsLvl);
		Native.ioctl(5,(sp.getInt(option.KEY_P1AF,0)==0)?1:0,999);

		// Window features must be requested before setContentView, which Android enforces.
		requestWindowFeature(Window.FEATURE_NO_TITLE); //Hide title Bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		WindowManager wm=this.getWindowManager();
		Display d =wm.getDefaultDisplay();

		// lock screen orientation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		mGLView = new Cps2GLSurfaceView(this);

		mGLView.loadJrk(sp);

		// The size is read from the portrait-locked default display and given to the view before
		// it starts.
		mGLView.setScreenInfo(d.getWidth(), d.getHeight());

		mFname=fname;

		if ( orient_mode == 1 )
			mGLView.mRenderer.mLandScapeMode=true;
		else
			mGLView.mRenderer.mLandScapeMode=false;

		int msm = sp.getInt(option.KEY_MSM, 0);
		if ( msm == 0 )
			mGLView.mMsm = true;
		else
			mGLView.mMsm = false;

		// mGLView.onStart pairs with onStop in cps2_emu_stop and is repeated in onResume on
		// restart.
		mGLView.onStart();

		setContentView(mGLView);

		mGLView.requestFocus();
		mGLView.setFocusableInTouchMode(true);

		mAudioManager=(AudioManager)getSystemService(AUDIO_SERVICE);

		// A Thread can be started only once, so onResume creates new Thread objects for later
		// restarts.
		if(mCps2MainThread==null){
			mCps2MainThread=new Thread(new Cps2MainThread());
		}

		mCps2MainThread.start();
		stop_emu=0;

		// With sound disabled sndThread stays null, and onResume and onDestroy check for that
		// before restarting or joining it.
		if ( soundPref==0 ){
			if(snd_buf==null){
				snd_buf=ByteBuffer.allocateDirect(5000);
				snd_buf.order(ByteOrder.nativeOrder());
			}

			if(sndThread==null){
				sndThread=new Thread(new SoundThread());
			}

			sndThread.start();
		}
	}

	/**
	 * onPause and onStop both call this, and the flag check makes the second call do nothing. No
	 * thread is joined here; each one ends by itself after it sees stop_emu.
	 */
	protected void cps2_emu_stop(){
		if ( stop_emu != 1 ){
			stop_emu=1;

			if ( mGLView!=null )
				mGLView.onStop();
		}

		return;
	}

	@Override
	protected void onPause(){
		super.onPause();
		cps2_emu_stop();
	}
	@Override
	protected void onResume(){
		super.onResume();

		if ( mGLView!= null ){
			mGLView.onResume();
		}

		// A pause stopped the core and both threads: once they have ended, start them again.
		if ( stop_emu == 1 ){
			// Each join waits at most one second, and an interrupt is ignored so the restart still
			// goes ahead.
			try {
				mCps2MainThread.join(1000);
				if(sndThread!=null)
					sndThread.join(1000);
			} catch (InterruptedException e) {}

			stop_emu=0;
			mGLView.onStart();
			mCps2MainThread=new Thread(new Cps2MainThread());
			mCps2MainThread.start();
			// A new SoundThread is made only if one existed, so sound stays off when it was
			// disabled at launch.
			if(sndThread!=null){
				sndThread=new Thread(new SoundThread());
				sndThread.start();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		cps2_emu_stop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// NOP
	}	

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();

		// Bounded joins give each thread up to one second to finish after cps2_emu_stop, so
		// destruction does not wait without limit.
		try {
			if(mCps2MainThread!=null)
				mCps2MainThread.join(1000);
		} catch (InterruptedException e) {}

		try {
			if(sndThread!=null)
				sndThread.join(1000);
		} catch (InterruptedException e) {}

		System.gc();
	}

	/**
	 * Passes the renderer's display buffer, the ROM path bytes and THIS_W to native code; the
	 * thread ends when set_fb returns.
	 */
	class Cps2MainThread implements Runnable{
		public void run(){
			// The path bytes must fit in 512, otherwise put throws BufferOverflowException. The
			// length passed is their count.
			ByteBuffer baddr = ByteBuffer.allocateDirect(512);
			baddr.order(ByteOrder.nativeOrder());
			baddr.put(mFname.getBytes());
			Native.set_fb(mGLView.mRenderer.mDispBuf, baddr, baddr.position(), mGLView.mRenderer.THIS_W);
		}
	}

	/**
	 * set_snd binds snd_buf and returns the bytes produced per update, and ioctl(1,1,1) supplies
	 * the sample rate used for the track.
	 */
	class SoundThread implements Runnable{
		public void run(){
			int minSize;
			byte sbuf[]=new byte[5000];

			sndlen=Native.set_snd(snd_buf);
			// A zero length, or a stop raised before setup, ends the thread without creating an
			// AudioTrack.
			if ( sndlen == 0 || stop_emu == 1 ){
				return;
			}

			snd_sample=Native.ioctl(1,1,1);

			if ( snd_sample == 0 ){
				return;
			}

			// 16-bit stereo at the native rate, sized to the platform minimum. sndlen must not
			// exceed 5000, the size of both snd_buf and sbuf.
			minSize=AudioTrack.getMinBufferSize(snd_sample,
					AudioFormat.CHANNEL_CONFIGURATION_STEREO,
					AudioFormat.ENCODING_PCM_16BIT);

			oTrack=new AudioTrack(AudioManager.STREAM_MUSIC,
					snd_sample,
					AudioFormat.CHANNEL_CONFIGURATION_STEREO,
					AudioFormat.ENCODING_PCM_16BIT,
					minSize,
					AudioTrack.MODE_STREAM);

			oTrack.play();
			while(true){
				if(stop_emu==1) break;

				// Each pass asks native code to refill snd_buf, copies sndlen bytes from its start
				// and blocks in write until the stream takes them; while muted nothing is read or
				// written.
				if(mSndMute==0){
					Native.update_snd_thread(0);
					snd_buf.position(0);
					snd_buf.get(sbuf, 0, sndlen);
					oTrack.write(sbuf, 0, sndlen);
				}

				try {
					// Paces polling at about 60 passes a second.
					Thread.sleep(16);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			// The loop leaves only through stop_emu, so the track is stopped and released each
			// time the loop ends.
			oTrack.stop();
			oTrack.release();
		}
	}
}
