/*
 * Shows and edits the emulator's option and key-mapping settings, all kept as ints in one private
 * SharedPreferences file named by cps2.CPS2PREF. Five buttons each open a single-choice dialog
 * that saves the tapped item's index as soon as it is tapped. Twenty-one text fields each show the
 * label of a mapped key code; pressing a key while a field has focus stores that code through
 * set_keymap, which updates the field and the preference together. A reset button writes every
 * default back. onCreate must run first, because the listeners and set_keymap rely on sp and on
 * the mKey slots it fills.
 */
package com.fenneza.cps2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class option extends Activity {

	/**
	 * Preference keys under which each setting is stored. The string value is what is saved, not
	 * the constant's name, so changing a value orphans whatever was saved under the old one.
	 */
	public static final String KEY_HL="KeyHKLeft";
	public static final String KEY_HR="KeyHKRight";
	public static final String KEY_DOWNLEFT="KeyDownLeft";
	public static final String KEY_UPLEFT="KeyUpLeft";
	public static final String KEY_DOWNRIGHT="KeyDownRight";
	public static final String KEY_UPRIGHT="KeyUpRight";
	public static final String KEY_DOWN="KeyDown";
	public static final String KEY_LEFT="KeyLeft";
	public static final String KEY_RIGHT="KeyRight";
	public static final String KEY_UP="KeyUp";
	public static final String KEY_P1="KeyP1";
	public static final String KEY_P2="KeyP2";
	public static final String KEY_P3="KeyP3";
	public static final String KEY_K1="KeyK1";
	public static final String KEY_K2="KeyK2";
	public static final String KEY_K3="KeyK3";
	public static final String KEY_COIN="KeyCoint";
	public static final String KEY_P1START="KeyP1Start";
	public static final String KEY_P2START="KeyP2Start";
	public static final String KEY_P123="KeyP123";	
	public static final String KEY_K123="KeyK123";
	public static final String KEY_SOUND="KeySound";
	public static final String KEY_FSLVL="KeyFsLvl";
	public static final String KEY_P1AF="KeyP1AF";
	public static final String KEY_MSM="KeyMSM";
	public static final String KEY_ORIENT="KeyOrient";
	
	
	/**
	 * Set to this activity in onCreate so the anonymous listeners can build dialogs; inside those
	 * classes, this refers to the listener instead.
	 */
	Context mContext;
	/**
	 * Slot order is fixed: 0 is up, then down, left, right, the four diagonals, HL, HR, P1 to P3,
	 * K1 to K3, coin, P1 start, P2 start, P123 and K123 at 20. The same index is passed to
	 * set_key_listener and used in the reset calls, so adding a mapping means enlarging the array
	 * and keeping all three places in step.
	 */
	public EditText mKey[] = new EditText[21];
	/**
	 * Opened in onCreate; editor is replaced by a fresh sp.edit() before every write and committed
	 * at once.
	 */
	SharedPreferences sp;
	SharedPreferences.Editor editor;
	

	/**
	 * Turns an Android key code into the label shown in a mapping field. Any code not listed,
	 * including negative ones, gives "", which callers treat as "not mappable". For example,
	 * KEYCODE_E gives "E" and KEYCODE_0 gives "0". Case order does not matter.
	 */
	public String keyToString( int keyCode )
	{
		// Stays empty when no case below matches.
		String out_str="";		
		switch(keyCode)
		{
		
		case KeyEvent.KEYCODE_A:
			{
				out_str="A";
				break;
			}
		case KeyEvent.KEYCODE_B:
			{
				out_str="B";
				break;
			}
		case KeyEvent.KEYCODE_C:
			{
				out_str="C";
				break;	
			}
		case KeyEvent.KEYCODE_D:
			{
				out_str="D";
				break;
			}
		case KeyEvent.KEYCODE_E:
			{
				out_str="E";
				break;
			}
		case KeyEvent.KEYCODE_F:
			{
				out_str="F";
				break;
			}
		case KeyEvent.KEYCODE_G:
			{
				out_str="G";
				break;
			}
		case KeyEvent.KEYCODE_H:
			{
				out_str="H";
				break;
			}
		case KeyEvent.KEYCODE_I:
			{
				out_str="I";
				break;
			}
		case KeyEvent.KEYCODE_J:
			{
				out_str="J";
				break;
			}
		case KeyEvent.KEYCODE_K:
			{
				out_str="K";
				break;
			}
		case KeyEvent.KEYCODE_L:
			{
				out_str="L";
				break;
			}		
		
			
		case KeyEvent.KEYCODE_M:
			{
				out_str="M";
				break;
			}
		case KeyEvent.KEYCODE_N:
			{
				out_str="N";
				break;
			}
		case KeyEvent.KEYCODE_O:
			{
				out_str="O";
				break;
			}
		case KeyEvent.KEYCODE_P:
			{
				out_str="P";
				break;
			}
		case KeyEvent.KEYCODE_Q:
			{
				out_str="Q";
				break;
			}
		case KeyEvent.KEYCODE_R:
			{
				out_str="R";
				break;
			}	
		case KeyEvent.KEYCODE_S:
			{
				out_str="S";
				break;
			}
		case KeyEvent.KEYCODE_T:
			{
				out_str="T";
				break;
			}
		case KeyEvent.KEYCODE_U:
			{
				out_str="U";
				break;
			}
		case KeyEvent.KEYCODE_V:
			{
				out_str="V";
				break;
			}
		case KeyEvent.KEYCODE_W:
			{
				out_str="W";
				break;
			}
		case KeyEvent.KEYCODE_X:
			{
				out_str="X";
				break;
			}
		case KeyEvent.KEYCODE_Y:
			{
				out_str="Y";
				break;
			}
		case KeyEvent.KEYCODE_Z:
			{
				out_str="Z";
				break;
			}
		case KeyEvent.KEYCODE_PERIOD:
			{
				out_str=".";
				break;
			}
		case KeyEvent.KEYCODE_ALT_LEFT:
			{
				out_str="ALT.L";
				break;
			}
		case KeyEvent.KEYCODE_ALT_RIGHT:
			{
				out_str="ALT.R";
				break;
			}
		case KeyEvent.KEYCODE_SHIFT_LEFT:
			{
				out_str="SHFT.L";
				break;
			}
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
			{
				out_str="SHFT.R";
				break;
			}
		case KeyEvent.KEYCODE_COMMA:
			{
				out_str="COMMA";
				break;
			}
		case KeyEvent.KEYCODE_SPACE:
			{
				out_str="SPACE";
				break;
			}		
		
		case KeyEvent.KEYCODE_ENTER:
			{
				out_str="ENTER";
				break;
			}
		case KeyEvent.KEYCODE_DEL:
			{
				out_str="DEL";			
				break;
			}
		case KeyEvent.KEYCODE_AT:
			{
				out_str="@";
				break;
			}
		case KeyEvent.KEYCODE_SEARCH:
			{
				out_str="SEARCH";
				break;
			}
			

		case KeyEvent.KEYCODE_0:
			{
				out_str="0";
				break;
			}
		case KeyEvent.KEYCODE_1:
			{
				out_str="1";
				break;
			}
		case KeyEvent.KEYCODE_2:
			{
				out_str="2";
				break;
			}
		case KeyEvent.KEYCODE_3:
			{
				out_str="3";
				break;
			}
		case KeyEvent.KEYCODE_4:
			{
				out_str="4";
				break;
			}
		case KeyEvent.KEYCODE_5:
			{
				out_str="5";
				break;
			}
		case KeyEvent.KEYCODE_6:
			{
				out_str="6";
				break;
			}
		case KeyEvent.KEYCODE_7:
			{
				out_str="7";
				break;
			}
		case KeyEvent.KEYCODE_8:
			{
				out_str="8";
				break;
			}
		case KeyEvent.KEYCODE_9:
			{
				out_str="9";
				break;
			}		
			
		}
		
		return out_str;
	}

	/**
	 * Loads the layout, opens the preference file, wires the five option buttons, fills and hooks
	 * up the 21 key fields, then wires the reset button. Every getInt default here must match the
	 * value the reset button writes, or a fresh install and a reset would behave differently.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.option);
		int keyCode;
		
		mContext=this;
		
		// Must be assigned before any listener or set_keymap call, since they all use sp without
		// checking it.
		sp = getSharedPreferences(cps2.CPS2PREF,MODE_PRIVATE);
		
		// Orientation Setting
		sp.getInt(KEY_ORIENT, 1);
		// The stored value is the dialog's item index: 0 for "Portrait", 1 for "Landscape". With
		// nothing saved, 1 preselects Landscape.
		Button korient=(Button)findViewById(R.id.orient);
		korient.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				final CharSequence[] items = {"Portrait", "Landscape"};
				int n=sp.getInt(KEY_ORIENT, 1);
				AlertDialog.Builder builder =new AlertDialog.Builder(mContext);
				builder.setTitle("Screen Orientation");				
						
				// The tap listener only saves the index and never dismisses the dialog, so the
				// user can change the choice several times before closing it; only the last tap
				// remains.
				builder.setSingleChoiceItems(items, n, new DialogInterface.OnClickListener() {
				
				    public void onClick(DialogInterface dialog, int item) {
				    	editor=sp.edit();
				    	editor.putInt(KEY_ORIENT, item);
				    	editor.commit();				    	
				    }
				});				
		    	
		    	AlertDialog alert = builder.create();
		    	alert.show();
			}
		});
		
		
		//Sound Option
		sp.getInt(KEY_SOUND, 0);
		
		Button ksound=(Button)findViewById(R.id.soundOnOff);
		ksound.setOnClickListener(new View.OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				
				final CharSequence[] items = {"Sound On", "Sound Off"};
				// Index 0 is "Sound On", so the default of 0 means sound is on and 1 means off.
				int n=sp.getInt(KEY_SOUND, 0);
				AlertDialog.Builder builder =new AlertDialog.Builder(mContext);
				builder.setTitle("Sound Option");									
						
				builder.setSingleChoiceItems(items, n, new DialogInterface.OnClickListener() {
				
				    public void onClick(DialogInterface dialog, int item) {
				    	editor=sp.edit();
				    	editor.putInt(KEY_SOUND, item);
				    	editor.commit();
				        
				    }
				});				
		    	
		    	AlertDialog alert = builder.create();
		    	alert.show();
			}
		});
		
		
		//Default Frame Skip Value
		sp.getInt(KEY_FSLVL, 2);
		
		Button fskip=(Button)findViewById(R.id.defaultFsSkip);
		fskip.setOnClickListener(new View.OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				
				final CharSequence[] items = {"Level 0", "Level 1", "Level 2", "Level 3", "Level 4","Level 5"};
				// Items are listed in level order, so the saved index equals the level: picking
				// "Level 4" stores 4. With nothing saved, Level 2 is preselected.
				int x=sp.getInt(KEY_FSLVL, 2);
				AlertDialog.Builder builder =new AlertDialog.Builder(mContext);
				builder.setTitle("Choose frame skip level");				
						
				builder.setSingleChoiceItems(items, x, new DialogInterface.OnClickListener() {
				
				    public void onClick(DialogInterface dialog, int item) {
				    	editor=sp.edit();
				    	editor.putInt(KEY_FSLVL, item);
				    	editor.commit();
				        
				    }
				});				
		    	
		    	AlertDialog alert = builder.create();
		    	alert.show();
			}
		});
		
		
		//Auto-Fire mode Options
		sp.getInt(KEY_P1AF, 0);
		Button kp1af=(Button) findViewById(R.id.p1AFOnOff);
		kp1af.setOnClickListener(new View.OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				
				
				final CharSequence[] items = {"On", "Off"};
				// As with sound, 0 is "On", so auto fire defaults to on until the user picks "Off"
				// and 1 is stored.
				int n=sp.getInt(KEY_P1AF, 0);
				AlertDialog.Builder builder =new AlertDialog.Builder(mContext);
				builder.setTitle("Button 1 (P1) Auto Fire");
						
				builder.setSingleChoiceItems(items, n, new DialogInterface.OnClickListener() {
				
				    public void onClick(DialogInterface dialog, int item) {
				    	editor=sp.edit();
				    	editor.putInt(KEY_P1AF, item);
				    	editor.commit();				        
				    }
				});				
		    	AlertDialog alert = builder.create();
		    	alert.show();
			}
		});
		
		
		
		
		//Motion Sensing and Memory Options
		sp.getInt(KEY_MSM, 0);
		Button kmsm=(Button) findViewById(R.id.msmOnOff);
		kmsm.setOnClickListener(new View.OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				
				
				final CharSequence[] items = {"On", "Off"};
				// Same layout as auto fire: 0 means on, 1 means off, and 0 is the default.
				int n=sp.getInt(KEY_MSM, 0);
				AlertDialog.Builder builder =new AlertDialog.Builder(mContext);
				builder.setTitle("Motion Sensing & Memory");
						
				builder.setSingleChoiceItems(items, n, new DialogInterface.OnClickListener() {
				
				    public void onClick(DialogInterface dialog, int item) {
				    	editor=sp.edit();
				    	editor.putInt(KEY_MSM, item);
				    	editor.commit();				        
				    }
				});				
		    	AlertDialog alert = builder.create();
		    	alert.show();
			}
		});
		
		
		// For example, with nothing saved, the up field shows "E" for the default KEYCODE_E.
		mKey[0]=(EditText) findViewById(R.id.key_up);
		// Each field follows the same three steps: bind slot i, show the label of the saved code
		// or the default, then attach the listener that rewrites the same preference key and slot.
		keyCode=sp.getInt(KEY_UP,KeyEvent.KEYCODE_E);
		mKey[0].setText(keyToString(keyCode));
		
		set_key_listener(mKey[0],0,KEY_UP);
		

		
		mKey[1]=(EditText) findViewById(R.id.key_down);
		keyCode=sp.getInt(KEY_DOWN,KeyEvent.KEYCODE_X);
		mKey[1].setText(keyToString(keyCode));
		
		set_key_listener(mKey[1],1,KEY_DOWN);
		
		
		mKey[2]=(EditText) findViewById(R.id.key_left);
		keyCode=sp.getInt(KEY_LEFT,KeyEvent.KEYCODE_S);
		mKey[2].setText(keyToString(keyCode));
		
		set_key_listener(mKey[2],2,KEY_LEFT);
		
		 
		mKey[3]=(EditText) findViewById(R.id.key_right);
		keyCode=sp.getInt(KEY_RIGHT,KeyEvent.KEYCODE_D);
		mKey[3].setText(keyToString(keyCode));
		
		set_key_listener(mKey[3],3,KEY_RIGHT);
		
		
		mKey[4]=(EditText) findViewById(R.id.key_ul);
		keyCode=sp.getInt(KEY_UPLEFT,KeyEvent.KEYCODE_W);
		mKey[4].setText(keyToString(keyCode));
		
		set_key_listener(mKey[4],4,KEY_UPLEFT);
		
		mKey[5]=(EditText) findViewById(R.id.key_ur);
		keyCode=sp.getInt(KEY_UPRIGHT,KeyEvent.KEYCODE_R);
		mKey[5].setText(keyToString(keyCode));
		
		set_key_listener(mKey[5],5,KEY_UPRIGHT);
		
		mKey[6]=(EditText) findViewById(R.id.key_dl);
		keyCode=sp.getInt(KEY_DOWNLEFT,KeyEvent.KEYCODE_Z);
		mKey[6].setText(keyToString(keyCode));
		
		set_key_listener(mKey[6],6,KEY_DOWNLEFT);
		
		mKey[7]=(EditText) findViewById(R.id.key_dr);
		keyCode=sp.getInt(KEY_DOWNRIGHT,KeyEvent.KEYCODE_C);
		mKey[7].setText(keyToString(keyCode));
		
		set_key_listener(mKey[7],7,KEY_DOWNRIGHT);
		
		mKey[8]=(EditText) findViewById(R.id.key_hl);
		keyCode=sp.getInt(KEY_HL,KeyEvent.KEYCODE_A);
		mKey[8].setText(keyToString(keyCode));
		
		set_key_listener(mKey[8],8,KEY_HL);
		
		mKey[9]=(EditText) findViewById(R.id.key_hr);
		keyCode=sp.getInt(KEY_HR,KeyEvent.KEYCODE_F);
		mKey[9].setText(keyToString(keyCode));
		
		set_key_listener(mKey[9],9,KEY_HR);
		
		mKey[10]=(EditText) findViewById(R.id.key_p1);
		keyCode=sp.getInt(KEY_P1,KeyEvent.KEYCODE_K);
		mKey[10].setText(keyToString(keyCode));
		
		set_key_listener(mKey[10],10,KEY_P1);
		
		mKey[11]=(EditText) findViewById(R.id.key_p2);
		keyCode=sp.getInt(KEY_P2,KeyEvent.KEYCODE_L);
		mKey[11].setText(keyToString(keyCode));
		
		set_key_listener(mKey[11],11,KEY_P2);
		
		mKey[12]=(EditText) findViewById(R.id.key_p3);
		// The default here is the delete key, shown as "DEL" in the field.
		keyCode=sp.getInt(KEY_P3,KeyEvent.KEYCODE_DEL);
		mKey[12].setText(keyToString(keyCode));
		
		set_key_listener(mKey[12],12,KEY_P3);
		
		mKey[13]=(EditText) findViewById(R.id.key_k1);
		keyCode=sp.getInt(KEY_K1,KeyEvent.KEYCODE_M);
		mKey[13].setText(keyToString(keyCode));
		
		set_key_listener(mKey[13],13,KEY_K1);
		
		mKey[14]=(EditText) findViewById(R.id.key_k2);
		keyCode=sp.getInt(KEY_K2,KeyEvent.KEYCODE_COMMA);
		mKey[14].setText(keyToString(keyCode));
		
		set_key_listener(mKey[14],14,KEY_K2);
		
		mKey[15]=(EditText) findViewById(R.id.key_k3);
		keyCode=sp.getInt(KEY_K3,KeyEvent.KEYCODE_ENTER);
		mKey[15].setText(keyToString(keyCode));
		
		set_key_listener(mKey[15],15,KEY_K3);
		
		mKey[16]=(EditText) findViewById(R.id.key_coin);
		// The coin and start defaults are number-row keys, shown as "8", "9" and "7".
		keyCode=sp.getInt(KEY_COIN,KeyEvent.KEYCODE_8);
		mKey[16].setText(keyToString(keyCode));
		
		set_key_listener(mKey[16],16,KEY_COIN);
		
		mKey[17]=(EditText) findViewById(R.id.key_p1start);
		keyCode=sp.getInt(KEY_P1START,KeyEvent.KEYCODE_9);
		mKey[17].setText(keyToString(keyCode));
		
		set_key_listener(mKey[17],17,KEY_P1START);
		
		mKey[18]=(EditText) findViewById(R.id.key_p2start);
		keyCode=sp.getInt(KEY_P2START,KeyEvent.KEYCODE_7);
		mKey[18].setText(keyToString(keyCode));
		
		set_key_listener(mKey[18],18,KEY_P2START);
		
		mKey[19]=(EditText) findViewById(R.id.key_p123);
		keyCode=sp.getInt(KEY_P123,KeyEvent.KEYCODE_J);
		mKey[19].setText(keyToString(keyCode));
		
		set_key_listener(mKey[19],19,KEY_P123);
		
		mKey[20]=(EditText) findViewById(R.id.key_k123);
		keyCode=sp.getInt(KEY_K123,KeyEvent.KEYCODE_N);
		mKey[20].setText(keyToString(keyCode));
		
		set_key_listener(mKey[20],20,KEY_K123);
		
		
		// The five options and "cps2Installed" go in one commit. Each set_keymap call below then
		// commits its own edit, so a reset makes 22 commits in total.
		Button bReset=(Button)findViewById(R.id.resetDefault);
		bReset.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			editor=sp.edit();
			editor.putInt("cps2Installed", 0);
			editor.putInt(KEY_ORIENT, 1);
			editor.putInt(KEY_SOUND, 0);
			editor.putInt(KEY_FSLVL, 2);
			editor.putInt(KEY_P1AF, 0);
			editor.putInt(KEY_MSM, 0);
			editor.commit();						
			
			// Every default code here has a label in keyToString, so each call writes both the
			// preference and the field text. Indices and defaults must match the ones used in
			// onCreate.
			set_keymap(KEY_UP,KeyEvent.KEYCODE_E,0);
			set_keymap(KEY_DOWN,KeyEvent.KEYCODE_X,1);
			set_keymap(KEY_LEFT,KeyEvent.KEYCODE_S,2);
			set_keymap(KEY_RIGHT,KeyEvent.KEYCODE_D,3);
			set_keymap(KEY_UPLEFT,KeyEvent.KEYCODE_W,4);
			set_keymap(KEY_UPRIGHT,KeyEvent.KEYCODE_R,5);
			set_keymap(KEY_DOWNLEFT,KeyEvent.KEYCODE_Z,6);
			set_keymap(KEY_DOWNRIGHT,KeyEvent.KEYCODE_C,7);
			set_keymap(KEY_HL,KeyEvent.KEYCODE_A,8);
			set_keymap(KEY_HR,KeyEvent.KEYCODE_F,9);
			set_keymap(KEY_P1,KeyEvent.KEYCODE_K,10);
			set_keymap(KEY_P2,KeyEvent.KEYCODE_L,11);
			set_keymap(KEY_P3,KeyEvent.KEYCODE_DEL,12);
			set_keymap(KEY_K1,KeyEvent.KEYCODE_M,13);
			set_keymap(KEY_K2,KeyEvent.KEYCODE_COMMA,14);
			set_keymap(KEY_K3,KeyEvent.KEYCODE_ENTER,15);
			set_keymap(KEY_COIN,KeyEvent.KEYCODE_8,16);
			set_keymap(KEY_P1START,KeyEvent.KEYCODE_9,17);
			set_keymap(KEY_P2START,KeyEvent.KEYCODE_7,18);
			set_keymap(KEY_P123,KeyEvent.KEYCODE_J,19);
			set_keymap(KEY_K123,KeyEvent.KEYCODE_N,20);
			
			}
		});
	}
	
	/**
	 * Stores keyCode under prefName and shows its label in slot index, but only if keyToString
	 * knows the code. An unknown code, for example a volume key, gives "" and changes neither the
	 * field nor the preference. index must lie in 0 to 20, or the array access throws.
	 */
	public void set_keymap(String prefName, int keyCode, int index )
	{		
		
		String out_str=keyToString(keyCode);
		// Comparing against "" ignoring case is just an empty-string test.
		if (!(out_str.equalsIgnoreCase("")))
		{
			
			mKey[index].setText(out_str);
		    editor=sp.edit();
		    editor.putInt(prefName, keyCode);
		    editor.commit();		
		}
		
		
	}

	
	/**
	 * Installs a listener that maps any key pressed while this field has focus to the given
	 * preference key and mKey slot.
	 */
	public void set_key_listener (EditText key, int index, String prefName )
	{
		key.setOnKeyListener(
				new View.OnKeyListener() {                        	
		    
		    // Key listeners receive both the down and the up event of a press, so set_keymap runs
		    // twice per press and writes the same value twice. Returning true consumes the event,
		    // which keeps the EditText from inserting the typed character, so the field only ever
		    // shows keyToString labels.
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		    	
		    	boolean btn_pressed;
		    	
		    	// Back and Menu keep their normal handling and cannot be mapped
		    	if ((keyCode == KeyEvent.KEYCODE_BACK)||(keyCode == KeyEvent.KEYCODE_MENU)) 
		    	{	
		    		btn_pressed=false;
		    	}
		    	else
		    	{
		    		
		    		// Unknown keys also reach this branch: set_keymap ignores them, but the event
		    		// is still consumed, so the field stays unchanged and the key has no other
		    		// effect while the field has focus.
		    		set_keymap(prefName,keyCode, index);		    		
		    		btn_pressed=true;
		    		
		    	}
		    	return btn_pressed;
		    }
			}
			);
	}
	
}
