/*
 * The main screen keeps the signal service running and lets the user turn its notification on or
 * off, open the preferences screen, write an email, and switch between two methods. Each choice is
 * saved in the default SharedPreferences. On every resume, the saved values are copied into static
 * fields of SignalService and the service is started again. The service is started from onCreate,
 * from each switch change, from each toggle press and from onResume, always through the same
 * version check.
 */
package com.welnelor.signalnotifyfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

@SuppressWarnings("deprecation")
@SuppressLint("CommitPrefEdits")
public class SignalNotify extends Activity 
{

	public static boolean lock;
	/**
	 * 0 is shown as the original method and 1 as the new method; onResume reloads it from the
	 * "toggle" preference.
	 */
	public static int toggle =1;
	public static String icnstatus = "1";
	public static String wifistatus = "2";
	private static boolean gsmSignal;
	private static boolean gsmBitErrorRate;
	private static boolean cdmaDbm;
	private static boolean cdmaEcio;
	private static boolean evdoDbm;
	private static boolean evdoEcio;
	private static boolean evdoSnr;
	private static boolean lteRsrp;
	private static boolean lteRsrq;
	private static boolean lteSnr;
	private static boolean lteCqi;
	/**
	 * Holds the last "OnOff" value this screen wrote, 1 for on and 2 for off; it stays 3 until the
	 * switch is first changed.
	 */
	public static int offon = 3;
	private boolean notifybtn;
	
	
	private static final String EMAIL = "contact@mail.example";



	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
		final Intent intent = new Intent(getApplicationContext(),SignalService.class);
	    // From API 26 the platform limits starting background services, so the foreground variant
	    // is used there.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(intent);
		} else {
			startService(intent);
        }
        
        ((ToggleButton) findViewById(R.id.Notification_Toggle)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
         {    
         // When turned on, the service starts before the preferences are written; when turned off,
         // the preferences are written first and the service is restarted after.
         if (isChecked) {
         
         	final Intent intent = new Intent(getApplicationContext(),SignalService.class);
         
     		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
     			startForegroundService(intent);
     		} else {
     			startService(intent);
             }
         	SharedPreferences prefInt = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
 			//create an editor
 			SharedPreferences.Editor editor = prefInt.edit();
 			//setup preference you want to change
 			editor.putInt("OnOff", 1);
 			editor.putBoolean("notifybtn", true);
 			//apply changes
 			editor.apply();
 			// apply updates the in-memory preferences at once, so this read returns the 1 just
 			// written even before the disk write ends.
 			offon = prefInt.getInt("OnOff", 0);

         } else {
         
         SharedPreferences prefInt = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
 			//create an editor
 			SharedPreferences.Editor editor = prefInt.edit();
 			//setup preference you want to change
 			editor.putInt("OnOff", 2);
 			editor.putBoolean("notifybtn", false);
 			//apply changes
 			editor.apply();
 			offon = prefInt.getInt("OnOff", 0);
 			
     		final Intent intent = new Intent(getApplicationContext(),SignalService.class);
     	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
     			startForegroundService(intent);
     		} else {
     			startService(intent);
             }
        }    
      }
     }); 
        
        
        
		final View btn = findViewById(R.id.btn_pref);
		// Choices made in Preferences reach SignalService only when this screen's onResume runs
		// again on return.
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent Act2 = new Intent(getBaseContext(), Preferences.class);
				startActivity(Act2);

			}
		});
		final View btn2 = findViewById(R.id.btn_monitor);
		btn2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		        // The recipient array holds the address plus an empty second entry.
		        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{EMAIL, ""});
		        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Signal Notification Paid");
		        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");

		        emailIntent.setType("message/rfc822");

		        SignalNotify.this.startActivity(Intent.createChooser(emailIntent, "Send mail..."));

		        // The screen closes right after the chooser opens, so going back does not return
		        // to it.
		        SignalNotify.this.finish();
			}
		});
		final View btn3 = findViewById(R.id.btn_tog);
		btn3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				SharedPreferences prefInt = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				Button btn = (Button) findViewById(R.id.btn_tog);
				
				// Flips the stored value: 0 writes 1, and any other value writes 0. For example,
				// toggle 0 sets the label to New Method, stores 1, and the read below makes toggle
				// 1.
				if(toggle == 0){
				btn.setText("Toggle (Currently: New Method)");
					SharedPreferences.Editor editor = prefInt.edit();
				//setup preference you want to change
		        
				editor.putInt("toggle", 1);
					//apply changes
					
					editor.apply();
				}
				else {
					btn.setText("Toggle (Currently: Original Method)");
					SharedPreferences.Editor editor = prefInt.edit();
					//setup preference you want to change
			        
					editor.putInt("toggle", 0);
						//apply changes
						
						editor.apply();
				
				}
				toggle = prefInt.getInt("toggle", 0);
				
				
				final Intent intent = new Intent(getApplicationContext(),SignalService.class);
			    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					startForegroundService(intent);
				} else {
					startService(intent);
		        }
			    	
			    // On API 29 and above, the preference and label are forced back to 1 after the
			    // service restart, but the static toggle keeps the value read above until onResume
			    // reads it again.
			    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			    	btn.setText("Toggle  (Currently: New Method)");
					SharedPreferences.Editor editor = prefInt.edit();
					//setup preference you want to change
			        
					editor.putInt("toggle", 1);
						//apply changes
						
						editor.apply();
			    }
		     
			}
		});
	}
	
	/**
	 * Runs after onCreate and again on return from Preferences, so the service always gets the
	 * latest saved settings.
	 */
	public void onResume(){
		super.onResume();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		notifybtn = prefs.getBoolean("notifybtn", false);
		// Sets the switch to the saved state. Because the listener is already attached, a change
		// in state here also runs it and restarts the service.
		ToggleButton notificationToggle = (ToggleButton) findViewById(R.id.Notification_Toggle);
        notificationToggle.setChecked(notifybtn);
		lock = prefs.getBoolean("prefLock", false);
		SignalService.lock = lock ;
		icnstatus = prefs.getString("statusPref", "1");
		// parseInt throws if the stored string is not a number; the defaults "1" and "2" keep a
		// fresh install valid.
		SignalService.status = Integer.parseInt(icnstatus);
		wifistatus = prefs.getString("wifiPref", "2");
		SignalService.statuswifi = Integer.parseInt(wifistatus);
		// The keys pref_opt1 to pref_opt11 map in order to the eleven measurement flags, each off
		// when unset.
		gsmSignal = prefs.getBoolean("pref_opt1", false);
		SignalService.gsmSignal = gsmSignal;
		gsmBitErrorRate = prefs.getBoolean("pref_opt2", false);
		SignalService.gsmBitErrorRate = gsmBitErrorRate;
		cdmaDbm = prefs.getBoolean("pref_opt3", false);
		SignalService.cdmaDbm = cdmaDbm;
		cdmaEcio = prefs.getBoolean("pref_opt4", false);
		SignalService.cdmaEcio = cdmaEcio;
		evdoDbm = prefs.getBoolean("pref_opt5", false);
		SignalService.evdoDbm = evdoDbm;
		evdoEcio = prefs.getBoolean("pref_opt6", false);
		SignalService.evdoEcio = evdoEcio;
		evdoSnr = prefs.getBoolean("pref_opt7", false);
		SignalService.evdoSnr = evdoSnr;
		lteRsrp = prefs.getBoolean("pref_opt8", false);
		SignalService.lteRsrp = lteRsrp;
		lteRsrq = prefs.getBoolean("pref_opt9", false);
		SignalService.lteRsrq = lteRsrq;
		lteSnr = prefs.getBoolean("pref_opt10", false);
		SignalService.lteSnr = lteSnr;
		lteCqi = prefs.getBoolean("pref_opt11", false);
		SignalService.lteCqi = lteCqi;
		
		SharedPreferences prefInt = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		toggle = prefInt.getInt("toggle", 0);
		Button btn = (Button) findViewById(R.id.btn_tog);
		// Only 0 and 1 set a label; any other stored value leaves the current button text.
		if(toggle == 0){
			btn.setText("Toggle (Currently: Original Method)");
		}
		if(toggle == 1){
			btn.setText("Toggle (Currently: New Method)");
		}
    	
		// The service is started last, so it runs with the static fields just set.
		final Intent intent = new Intent(getApplicationContext(),SignalService.class);
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(intent);
		} else {
			startService(intent);
        }
		
	}

}
