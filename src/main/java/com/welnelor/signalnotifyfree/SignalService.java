/*
 * Runs as a started Android service that keeps an ongoing notification showing cellular and Wi-Fi
 * signal readings. Four phone-state listener instances and four broadcast receivers each end in
 * UpdateAll. UpdateAll refreshes Wi-Fi data, picks the reading for the status-bar icon, resolves
 * the icon drawable, labels the network type and rebuilds the notification text. Cellular dBm
 * comes either from a reflective getDbm call or from the space-separated text of SignalStrength,
 * split into numbered static fields, depending on SignalNotify.toggle. State lives in static
 * fields shared by every callback, so onCreate must set up the system managers before
 * onStartCommand attaches the listeners and runs the first refresh.
 */
package com.welnelor.signalnotifyfree;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.bugsnag.android.Bugsnag;

import java.lang.reflect.InvocationTargetException;
import java.util.StringTokenizer;

/**
 * All reading and display state is static, so it is shared by every callback and the public fields
 * can be reached from other classes.
 */
public class SignalService extends Service {
	public static String sigString;
	/**
	 * networkId starts as six spaces, the same width as every label UpdateAll assigns.
	 */
	private static String tempSignalLevel, filename, wifiID, networkId = "      ",bigNotification;
	private static boolean wifiEnabled;
	/**
	 * Four separate listener instances, each attached to a single event mask in onStartCommand and
	 * detached in onDestroy; they share the same callback code and static state.
	 */
	private MyPhoneStateListener MyListener;
	private MyPhoneStateListener NewListener;
	private MyPhoneStateListener DataListener;
	private MyPhoneStateListener DataServiceListener;
	private TelephonyManager Tel;
	private WifiManager Wifi;
	private ConnectivityManager cm;
	public static int status = 1;
	//status - icon status
	public static int statuswifi = Integer.parseInt(SignalNotify.wifistatus);
	//statuswifi - wifi status
	public static int Dbm = 0;
	/**
	 * iconDB holds the reading UpdateAll chooses for the status icon; statusIconInt holds the
	 * drawable id UpdateStatus resolves from it, or 0 when no drawable matches.
	 */
	private static int statusIconInt, iconDB;
	//statusicon - The icon in the notification bar
	//network - network type from phone
	public static String carrier = "network";
	//service - service state
	public static int network = 0, service = 0, data = 0, dataservice = 0, datasig=0;
	/**
	 * Raw GSM level from getGsmSignalStrength; its start value 99 maps to -120 dBm in gsm().
	 */
	public static int Db = 99;
	/**
	 * Last Wi-Fi RSSI read in wifi(); it keeps its old value while Wi-Fi is disconnected.
	 */
	private static int wifiDB = 0;
	//Signal to number values from string returned
	private static String one = "0", two = "0", three = "0", four = "0", five = "0", six = "0", seven = "0";
	/**
	 * Fields one through fiftyone hold the space-separated tokens of SignalStrength.toString() in
	 * order, filled by StringParse. Each starts as "0" and keeps its previous value when a later
	 * string has fewer tokens.
	 */
	private static String  eight = "0", nine = "0", ten = "0", eleven = "0";
	private static String twelve = "0", thirteen = "0", fourteen = "0", fifteen = "0", sixteen = "0";
	private static String seventeen = "0", eightteen = "0", nineteen = "0", twenty = "0", twentyone ="0";
	private static String twentytwo ="0", twentythree ="0", twentyfour ="0", twentyfive ="0";
	private static String twentysix ="0", twentyseven ="0", twentyeight ="0", twentynine="0", thirty = "0";
	private static String thirtyone = "0", thirtytwo = "0", thirtythree = "0", thirtyfour = "0", thirtyfive = "0";
	private static String thirtysix = "0", thirtyseven = "0", thirtyeight = "0", thirtynine = "0", fourty = "0";
	private static String fourtyone = "0", fourtytwo = "0", fourtythree = "0", fourtyfour = "0", fourtyfive = "0";
	private static String fourtysix = "0", fourtyseven = "0", fourtyeight = "0", fourtynine = "0", fifty = "0";
	private static String fiftyone = "0";
	/**
	 * lte and cdma start at 0 from the "0" defaults. StringParse re-reads them from tokens ten and
	 * four only below Android Q, and lte replaces Dbm on LTE in the string-parsing path.
	 */
	private static int lte = Integer.parseInt(ten);
	private static int cdma = Integer.parseInt(four);
	/**
	 * Result of the reflective getDbm call; 0 whenever that call fails.
	 */
	private static int strength = 0;
	/**
	 * Drawable id chosen by UpdateStatus; showNotification copies it into statusicon, which both
	 * notification paths use as the small icon.
	 */
	private static int myicon = R.drawable.icon;
	//myicon = our icon in the notification bar
	private static int statusicon = R.drawable.icon;
	/**
	 * Each flag adds one line to the expanded text in createNotifyString; all start false and
	 * nothing in this class sets them.
	 */
	public static boolean gsmSignal = false, gsmBitErrorRate = false, cdmaDbm = false, cdmaEcio = false;
	public static boolean evdoDbm = false, evdoEcio = false, evdoSnr = false, lteRsrp = false, lteRsrq = false;
	/**
	 * lock chooses private or public lock-screen visibility for the notification channel; onCreate
	 * loads it from the prefLock preference.
	 */
	public static boolean lteSnr = false, lteCqi = false, lock=false;
	public static boolean BarWidgetUsed = true, TextWidgetUsed=true, DataWidgetUsed=true, WideWidgetUsed=true;

	public static boolean WidgetUsed = true;
	//Broadcast listeners so we do stuff when things happen
	private BroadcastReceiver myRssiChangeReceiver = new BroadcastReceiver() {
		// Each of the four receivers only calls UpdateAll; they differ only in the broadcast
		// action they are registered for in onCreate and onStartCommand.
		@Override
		public void onReceive(Context context, Intent intent) {
			UpdateAll();
		}
	};

	private BroadcastReceiver myWifiNetworkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			UpdateAll();
		}
	};

	private BroadcastReceiver myWifiChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			UpdateAll();
		}
	};

	private BroadcastReceiver myWifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			UpdateAll();
		}
	};
	
	/**
	 * Turns iconDB into a drawable name by dropping the first character of its decimal text, which
	 * for a negative reading is the minus sign: -85 gives "85" and looks up icn85. The result
	 * lands in myicon, so UpdateAll must set iconDB before calling this.
	 */
	private void UpdateStatus() {
		// Routine to change which icon is shown in the Notification bar
		tempSignalLevel = "" + iconDB;
		tempSignalLevel = tempSignalLevel.substring(1);
		Bugsnag.leaveBreadcrumb(tempSignalLevel + " reported signal");
		filename = "icn" + tempSignalLevel;
		Bugsnag.leaveBreadcrumb(filename + " File");
		// getIdentifier looks the name up among this package's drawables at run time, so the icons
		// must follow the icn<number> naming to be found.
		statusIconInt = getResources().getIdentifier(filename, "drawable",getPackageName());
		// getIdentifier returns 0 when no drawable has that name. Only then do the fallbacks
		// apply, on the size of the reading: above 140 uses icn140 and below 35 uses icn35.
		if (statusIconInt == 0) {
			// Example: iconDB -150 has no icn150, so Math.abs gives 150 and icn140 is used; -20
			// falls back to icn35; a missing name between 35 and 140 keeps id 0.
			if (Math.abs(iconDB) > 140)
			{
				filename = "icn140";
				statusIconInt = getResources().getIdentifier(filename, "drawable", getPackageName());
			} else {
				if (Math.abs(iconDB) < 35) {
					filename = "icn35";
					statusIconInt = getResources().getIdentifier(filename,	"drawable", getPackageName());
				}
			}
		}
		myicon = statusIconInt;
		Bugsnag.leaveBreadcrumb(myicon + " myicon");
	}
	/**
	 * Builds the multi-line expanded text into bigNotification. It holds the carrier, the cellular
	 * dBm with the network label, a Wi-Fi line when wifiEnabled is set, then one line per enabled
	 * display flag. showNotification calls it first, so wifi() and the listeners must already have
	 * updated the static values.
	 */
	private void createNotifyString()
	{
		boolean newApi = false;
		// Android Q and later count as newApi, the same threshold used in onStartCommand and
		// StringParse. On that path each value comes from a different token position, with the
		// text up to "=" cut off.
		if(android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.P){newApi = true;}
		StringBuilder bigNotificationStringBuilder = new StringBuilder();
		bigNotificationStringBuilder.append("Network:    ").append(carrier);
		bigNotificationStringBuilder.append("\n").append("Cellular:   ").append(Dbm).append("dBm");
		bigNotificationStringBuilder.append("    Cellular: ").append(networkId);
		if(wifiEnabled){
			bigNotificationStringBuilder.append("\n").append("Wi-Fi:   ").append(wifiDB).append("dBm");
			bigNotificationStringBuilder.append("    Wi-Fi: ").append(wifiID);}
		if(gsmSignal){
			if(!newApi) {
			bigNotificationStringBuilder.append("\n").append("GSM Signal:   ").append(two).append("dBm");
			} else
			{
				// Keeps what follows the first "=". For a token "abc=-95", indexOf gives 3 and
				// substring(4) gives "-95"; with no "=", indexOf is -1 and substring(0) keeps the
				// whole token.
				String ts1 = eight;
				int ti = ts1.indexOf("=");
				String ts = ts1.substring(ti+1);
				bigNotificationStringBuilder.append("\n").append("GSM Signal:   ").append(ts).append("dBm");
			}
		}
		// Without braces, the else belongs to the inner if, so this line is added only when
		// gsmBitErrorRate is set, with the token chosen by API level.
		if(gsmBitErrorRate)
			if(!newApi){
				bigNotificationStringBuilder.append("\n").append("GSM Bit Rate Error:   ").append(three);}
			else { String ts1 = nine;
			int ti = ts1.indexOf("=");
			String ts = ts1.substring(ti+1);
			bigNotificationStringBuilder.append("\n").append("GSM Bit Rate Error:   ").append(ts).append("dBm");
		}
		if(cdmaDbm)
			if(!newApi) { bigNotificationStringBuilder.append("\n").append("CDMA Signal:   ").append(four).append("dBm");
			} else { String ts1 = two;
				int ti = ts1.indexOf("=");
				String ts = ts1.substring(ti+1);
				bigNotificationStringBuilder.append("\n").append("CDMA Signal:   ").append(ts).append("dBm");
		}
		if(cdmaEcio)
			if(!newApi) { bigNotificationStringBuilder.append("\n").append("CDMA EC/IO:   ").append(five); } else {
			String ts1 = three;
			int ti = ts1.indexOf("=");
			String ts = ts1.substring(ti+1);
			bigNotificationStringBuilder.append("\n").append("CDMA EC/IO:   ").append(ts).append("dBm");
		}
		if(evdoDbm)
			if(!newApi){bigNotificationStringBuilder.append("\n").append("EVDO Signal:   ").append(six).append("dBm");}
			else { String ts1 = four;
			int ti = ts1.indexOf("=");
			String ts = ts1.substring(ti+1);
			bigNotificationStringBuilder.append("\n").append("EVDO Signal:   ").append(ts).append("dBm");}
		if(evdoEcio)
			if(!newApi) { bigNotificationStringBuilder.append("\n").append("EVDO EC/IO:   ").append(seven); } else {
			String ts1 = five;
			int ti = ts1.indexOf("=");
			String ts = ts1.substring(ti+1);
			bigNotificationStringBuilder.append("\n").append("EVDO EC/IO:   ").append(ts).append("dBm");
		}
		if(evdoSnr)
			if(!newApi) { bigNotificationStringBuilder.append("\n").append("EVDO Signal Noise Ratio:   ").append(eight);} else {
			String ts1 = six;
			int ti = ts1.indexOf("=");
			String ts = ts1.substring(ti+1);
			bigNotificationStringBuilder.append("\n").append("EVDO Signal Noise Ratio:   ").append(ts).append("dBm");
		}
		// On the newer path the LTE values come from tokens twentytwo to twentyfive rather than
		// ten to thirteen.
		if(lteRsrp)
			if(!newApi) { bigNotificationStringBuilder.append("\n").append("LTE RSRP:   ").append(ten); } else {
			String ts1 = twentytwo;
			int ti = ts1.indexOf("=");
			String ts = ts1.substring(ti+1);
			bigNotificationStringBuilder.append("\n").append("LTE RSRP:   ").append(ts).append("dBm");
		}
		if(lteRsrq)
			if(!newApi) { bigNotificationStringBuilder.append("\n").append("LTE RSRQ:   ").append(eleven); } else {
			String ts1 = twentythree;
			int ti = ts1.indexOf("=");
			String ts = ts1.substring(ti+1);
			bigNotificationStringBuilder.append("\n").append("LTE RSRQ:   ").append(ts).append("dBm");
		}
		if(lteSnr)
			if(!newApi) { bigNotificationStringBuilder.append("\n").append("LTE RS Signal Noise Ratio:   ").append(twelve); } else {
			String ts1 = twentyfour;
			int ti = ts1.indexOf("=");
			String ts = ts1.substring(ti+1);
			bigNotificationStringBuilder.append("\n").append("LTE RS Signal Noise Ratio:   ").append(ts).append("dBm");
		}
		if(lteCqi)
			if(!newApi) { bigNotificationStringBuilder.append("\n").append("LTE CQI:   ").append(thirteen); } else {
			String ts1 = twentyfive;
			int ti = ts1.indexOf("=");
			String ts = ts1.substring(ti+1);
			bigNotificationStringBuilder.append("\n").append("LTE CQI:   ").append(ts).append("dBm");
		}
		bigNotification = bigNotificationStringBuilder.toString();
	}
	/**
	 * Central refresh. It refreshes Wi-Fi data, chooses the value that drives the icon, maps the
	 * network type to a six-character label, then rebuilds the notification. Nothing runs if
	 * ConnectivityManager is unavailable.
	 */
	private void UpdateAll() {
		// Tel is assigned in onCreate, so UpdateAll works only once onCreate has run.
		data = Tel.getDataActivity();
		network = Tel.getNetworkType();
		// cm is fetched again here; if the system returns null, neither the Wi-Fi refresh nor the
		// notification update runs for this event.
		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			wifi();
			// Wi-Fi drives the icon only when statuswifi is 1 and Wi-Fi is connected. For example,
			// statuswifi 1 with RSSI -60 gives iconDB -60 and icn60; otherwise the cellular Dbm is
			// used.
			if (statuswifi == 1 && isOnlineWifi()) {
				iconDB = wifiDB;
			} else {
				iconDB = Dbm;
			}
			// Must follow the iconDB choice above, since UpdateStatus reads iconDB to pick the
			// drawable.
			UpdateStatus();
			// A network type with no case leaves networkId at its previous value, which is blank
			// before the first match.
			switch (network) {
				case (TelephonyManager.NETWORK_TYPE_1xRTT):
					networkId = "  1x  ";
					break;
				case (TelephonyManager.NETWORK_TYPE_CDMA):
					networkId = " CDMA ";
					break;
				case (TelephonyManager.NETWORK_TYPE_EDGE):
					networkId = " EDGE ";
					break;
				case (TelephonyManager.NETWORK_TYPE_EVDO_0):
					networkId = "EVDO 0";
					break;
				case (TelephonyManager.NETWORK_TYPE_EVDO_A):
					networkId = "EVDO A";
					break;
				case (TelephonyManager.NETWORK_TYPE_EVDO_B):
					networkId = "EVDO B";
					break;
				case (TelephonyManager.NETWORK_TYPE_GPRS):
					networkId = "GPRS  ";
					break;
				case (TelephonyManager.NETWORK_TYPE_HSDPA):
					networkId = "HSDPA ";
					break;
				case (TelephonyManager.NETWORK_TYPE_HSPA):
					networkId = "HSPA  ";
					break;
				case (TelephonyManager.NETWORK_TYPE_HSUPA):
					networkId = "HSUPA ";
					break;
				case (TelephonyManager.NETWORK_TYPE_UMTS):
					networkId = " UMTS ";
					break;
				case (TelephonyManager.NETWORK_TYPE_UNKNOWN):
					networkId = "      ";
					break;
				case (TelephonyManager.NETWORK_TYPE_IDEN):
					networkId = "iDen  ";
					break;
				case (TelephonyManager.NETWORK_TYPE_LTE):
					networkId = "LTE   ";
					break;
				case (TelephonyManager.NETWORK_TYPE_EHRPD):
					networkId = "eHRPD ";
					break;
				case (TelephonyManager.NETWORK_TYPE_HSPAP):
					networkId = "HSPA+ ";
					break;
				case(TelephonyManager.NETWORK_TYPE_GSM):
					networkId = "GSM   ";
					break;
				case(TelephonyManager.NETWORK_TYPE_TD_SCDMA):
					networkId = "SCDMA ";
					break;
				case(TelephonyManager.NETWORK_TYPE_IWLAN):
					networkId = "IWLAN ";
					break;
			}
			showNotification();
		} else {
			Bugsnag.leaveBreadcrumb("icons: cm == null");
		}
	}

	/**
	 * Rebuilds the expanded text, picks the one-line content text from airplane mode, Wi-Fi and
	 * service state, then acts on the OnOff preference.
	 */
	private void showNotification() {
		int Airplane;
		createNotifyString();
		final SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Reads the global airplane setting with default 0; the following if maps any value other
		// than 1 to 0.
		Airplane = Settings.Global.getInt(getContentResolver(),
				Settings.Global.AIRPLANE_MODE_ON, 0);
		if (Airplane == 1)
			Airplane = 1;
		else
			Airplane = 0;
		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		statusicon = myicon;
		Bugsnag.leaveBreadcrumb(statusicon + " statusicon");
		Bugsnag.leaveBreadcrumb(Dbm + " Dbm");
		NotificationCompat.Builder mBuilder = new android.support.v4.app.NotificationCompat.Builder(
				this).setSmallIcon(statusicon).setPriority(NotificationCompat.PRIORITY_MAX).setOngoing(true)
				.setContentTitle("Signal Notification").setStyle(new android.support.v4.app.NotificationCompat.BigTextStyle().bigText(bigNotification));
		// Branches are tried in order. These three cases all show "--": airplane mode with Wi-Fi
		// icon mode and no Wi-Fi, airplane mode with statuswifi 2, or out of service with
		// statuswifi 2. Otherwise connected Wi-Fi shows both readings, e.g. "Cellular:   -93dBm
		// Wi-Fi: -60dBm", and the last branch shows the cellular reading with the network label.
		if (!isOnlineWifi() && Airplane != 0 && statuswifi == 1) {
			mBuilder.setContentText("Current Value   --  dBm");
		} else if (statuswifi == 2 && Airplane != 0) {
			mBuilder.setContentText("Current Value   --  dBm");
		} else if (service == ServiceState.STATE_OUT_OF_SERVICE && statuswifi == 2) {
			mBuilder.setContentText("Current Value   --  dBm");
		} else if (wifiEnabled) {
			mBuilder.setContentText("Cellular:   " + Dbm + "dBm    Wi-Fi: " + wifiDB + "dBm");
		} else {
			mBuilder.setContentText("Cellular:   " + Dbm + "dBm    Cellular: " + networkId);
		}
		// Clicking Notification opens SignalNotify Activity
		Intent resultIntent = new Intent(this, SignalNotify.class);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
		mBuilder.setContentIntent(resultPendingIntent);
		// Puts the mBuilder on the notification bar if offon == 1, kills it if offon == 2
		SignalNotify.offon = sharedPrefs.getInt("OnOff",  0);
		// OnOff defaults to 0, and any value other than 1 or 2 leaves the notification and service
		// as they are. On Android O and later, value 1 posts the channel notification from
		// startMyOwnForeground, which uses the expanded text and icon but not the content text set
		// on mBuilder.
		switch (SignalNotify.offon) {
			case (1):
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					startMyOwnForeground();
				} else {
				startForeground(1, mBuilder.build());}
				break;
			case (2):
				stopSelf();
				break;
		}
	}
	/**
	 * Creates the notification channel, then makes the service foreground with id 2. The channel
	 * has IMPORTANCE_NONE and a lock-screen visibility that follows lock; calling
	 * createNotificationChannel again with the same id does not create a second channel.
	 */
	private void startMyOwnForeground() {
		String NOTIFICATION_CHANNEL_ID = "com.welnelor.signalnotify";
		final String channelName = "Signal Background Service";
		NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
		chan.setLightColor(Color.BLUE);
		if (lock) {
			chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		}
		if (!lock) {
			chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		}
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(chan);
		Notification.Builder notificationBuilder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
		Notification notification = notificationBuilder.setOngoing(true)
				.setSmallIcon(statusicon).setOngoing(true).setContentTitle("Signal Notification").setStyle(new Notification.BigTextStyle().bigText(bigNotification))
				.setCategory(Notification.CATEGORY_SERVICE)
				.build();
		// startForeground with the same id replaces the earlier notification, so repeated
		// refreshes update a single entry.
		startForeground(2, notification);
	}
	/**
	 * Sets wifiEnabled only when the active network is Wi-Fi and isOnlineWifi agrees, then reads
	 * RSSI and SSID from WifiManager. It uses the cm its caller has just fetched.
	 */
	private void wifi() {
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI&& isOnlineWifi()) {
			wifiEnabled = true;
			wifiDB = Wifi.getConnectionInfo().getRssi();
			wifiID = Wifi.getConnectionInfo().getSSID();
			// The placeholder SSID is matched case-insensitively and replaced with a fixed label.
			if (wifiID.equalsIgnoreCase("<unknown ssid>")) {
				wifiID = " WIFI Network";
			}
		} else {
			// wifiDB and wifiID keep their previous values here.
			wifiEnabled = false;
		}
	}

	/**
	 * Maps the GSM level in Db to dBm as -113 + 2 × Db for 0 through 31, so Db 10 gives -93. A
	 * level of 99 gives -120, and any other value leaves Dbm unchanged.
	 */
	private void gsm() {
		switch (Db) {
				case 0:
					Dbm = -113;
					break;
				case 1:
					Dbm = -111;
					break;
				case 2:
					Dbm = -109;
					break;
				case 3:
					Dbm = -107;
					break;
				case 4:
					Dbm = -105;
					break;
				case 5:
					Dbm = -103;
					break;
				case 6:
					Dbm = -101;
					break;
				case 7:
					Dbm = -99;
					break;
				case 8:
					Dbm = -97;
					break;
				case 9:
					Dbm = -95;
					break;
				case 10:
					Dbm = -93;
					break;
				case 11:
					Dbm = -91;
					break;
				case 12:
					Dbm = -89;
					break;
				case 13:
					Dbm = -87;
					break;
				case 14:
					Dbm = -85;
					break;
				case 15:
					Dbm = -83;
					break;
				case 16:
					Dbm = -81;
					break;
				case 17:
					Dbm = -79;
					break;
				case 18:
					Dbm = -77;
					break;
				case 19:
					Dbm = -75;
					break;
				case 20:
					Dbm = -73;
					break;
				case 21:
					Dbm = -71;
					break;
				case 22:
					Dbm = -69;
					break;
				case 23:
					Dbm = -67;
					break;
				case 24:
					Dbm = -65;
					break;
				case 25:
					Dbm = -63;
					break;
				case 26:
					Dbm = -61;
					break;
				case 27:
					Dbm = -59;
					break;
				case 28:
					Dbm = -57;
					break;
				case 29:
					Dbm = -55;
					break;
				case 30:
					Dbm = -53;
					break;
				case 31:
					Dbm = -51;
					break;
				case 99:
					Dbm = -120;
					break;

				}
		}

	/**
	 * Callback class shared by all four listeners; every callback stores its event in the static
	 * fields and ends with UpdateAll, so the notification refreshes on each event.
	 */
	private class MyPhoneStateListener extends
			PhoneStateListener {
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			strength = 0;
			try {
				// Invokes getDbm through reflection on the runtime class of the SignalStrength
				// object. getDeclaredMethod finds only methods declared on that exact class, not
				// inherited ones, and each of the four caught exceptions leaves strength at 0.
				strength = (Integer) signalStrength.getClass().getDeclaredMethod("getDbm").invoke(signalStrength);
			} catch (InvocationTargetException e) {
				e.printStackTrace();
				Bugsnag.notify(e);
				strength = 0;
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				Bugsnag.notify(e);
				strength = 0;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				Bugsnag.notify(e);
				strength = 0;
			} catch(IllegalArgumentException e){
				e.printStackTrace();
				Bugsnag.notify(e);
				strength = 0;
			}
			// toggle 0 selects the string path: Dbm comes from gsm() or getCdmaDbm, then from the
			// parsed LTE token on LTE. Any other toggle value, which onStartCommand forces on
			// Android Q and later, uses the reflective strength directly.
			if (SignalNotify.toggle == 0) {
				sigString = signalStrength.toString();
				StringParse();
					Db = signalStrength.getGsmSignalStrength();
					if (signalStrength.isGsm()) {
						gsm();
				}
					else
				{
						Dbm = signalStrength.getCdmaDbm();
				}
				// On LTE, the tenth parsed token overrides the GSM or CDMA value.
				if(network == TelephonyManager.NETWORK_TYPE_LTE){
					Dbm = lte;}
			} else {
				Dbm = strength;
			}
			// network is read only after Dbm was chosen above, so the LTE check there uses the
			// type stored by an earlier event.
			network = Tel.getNetworkType();
			carrier = Tel.getNetworkOperatorName();
			data = Tel.getDataActivity();
			dataservice = Tel.getDataState();
			datasig = signalStrength.getEvdoSnr();
			// sigString is parsed again here on both paths, so the token fields that
			// createNotifyString reads are current before UpdateAll runs.
			sigString = signalStrength.toString();
			StringParse();
			UpdateAll();
		}

		/**
		 * service holds the ServiceState code; showNotification shows "--" when it is out of
		 * service and statuswifi is 2.
		 */
		@Override
		public void onServiceStateChanged (ServiceState serviceState) {

			super.onServiceStateChanged(serviceState);
			network = Tel.getNetworkType();
			carrier = Tel.getNetworkOperatorName();
			service = serviceState.getState();
			data = Tel.getDataActivity();
			dataservice = Tel.getDataState();
			UpdateAll();
		}

		@Override
		public void onDataActivity(int direction) {
			super.onDataActivity(direction);
			data = direction;
			UpdateAll();
		}

		@Override
		public void onDataConnectionStateChanged(int state) {
			super.onDataConnectionStateChanged(state);
			dataservice = state;
			UpdateAll();
		}
	}

	/**
	 * Prepares the service in this order: foreground notification, Bugsnag, listener objects,
	 * system managers, receivers and preferences. Below Android O it starts itself with
	 * startService, which leads to onStartCommand. On O and later it goes foreground at once with
	 * whatever statusicon and bigNotification hold at that moment.
	 */
	@Override
	public void onCreate() {
		Intent intent = new Intent(getApplicationContext(), SignalService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            startMyOwnForeground();
        } else {
		    startService(intent);}
		// Bugsnag is initialised before any breadcrumbs are left; those come later from the
		// listeners and UpdateAll.
		Bugsnag.init(this);
		// register listeners
		NewListener = new MyPhoneStateListener();
		MyListener = new MyPhoneStateListener();
		DataListener = new MyPhoneStateListener();
		DataServiceListener = new MyPhoneStateListener();
		Tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		Wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		registerReceiver(myRssiChangeReceiver, new IntentFilter("android.net.wifi.RSSI_CHANGED"));
		registerReceiver(myWifiChangeReceiver, new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED"));
		registerReceiver(myWifiReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		registerReceiver(myWifiNetworkReceiver,	new IntentFilter("android.net.wifi.STATE_CHANGE"));
		//retrieve preferences from settings
		final SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Preference values are strings parsed with Integer.parseInt, so statusPref and wifiPref
		// must hold integer text; their defaults are "1" and "2".
		SignalNotify.icnstatus = sharedPrefs.getString("statusPref", "1");
		status = Integer.parseInt(SignalNotify.icnstatus);
		SignalNotify.wifistatus = sharedPrefs.getString("wifiPref", "2");
		statuswifi = Integer.parseInt(SignalNotify.wifistatus);
		SignalNotify.lock = sharedPrefs.getBoolean("prefLock", false);
		lock = SignalNotify.lock;
	}

	/**
	 * Detaches all four listeners with LISTEN_NONE and unregisters the four receivers before the
	 * final notification pass.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Tel.listen(MyListener, PhoneStateListener.LISTEN_NONE);
		Tel.listen(NewListener, PhoneStateListener.LISTEN_NONE);
		Tel.listen(DataListener, PhoneStateListener.LISTEN_NONE);
		Tel.listen(DataServiceListener, PhoneStateListener.LISTEN_NONE);
		unregisterReceiver(myRssiChangeReceiver);
		unregisterReceiver(myWifiChangeReceiver);
		unregisterReceiver(myWifiReceiver);
		unregisterReceiver(myWifiNetworkReceiver);
		// Runs after the listeners and receivers are removed. With OnOff set to 1, this posts
		// the foreground notification once more, so it is then removed with the service.
		showNotification();
		stopForeground(true);
	}

	/**
	 * Runs on each start request: attaches each listener to its single event, registers the
	 * receivers, reloads icnstatus and toggle, and does a first refresh. START_STICKY asks the
	 * system to recreate the service after it is killed and call this again, possibly with a null
	 * intent, which is not read here.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Tel.listen(MyListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		Tel.listen(NewListener, PhoneStateListener.LISTEN_SERVICE_STATE);
		Tel.listen(DataListener, PhoneStateListener.LISTEN_DATA_ACTIVITY);
		Tel.listen(DataServiceListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
		registerReceiver(myRssiChangeReceiver, new IntentFilter("android.net.wifi.RSSI_CHANGED"));
		registerReceiver(myWifiReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		registerReceiver(myWifiChangeReceiver, new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED"));
		registerReceiver(myWifiNetworkReceiver, new IntentFilter("android.net.wifi.STATE_CHANGE"));
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SignalNotify.icnstatus = sharedPrefs.getString("statusPref", "1");
		SignalNotify.toggle = sharedPrefs.getInt("toggle", 0);
		// On Android Q and later toggle is forced to 1, so the listener always uses the reflective
		// getDbm value there, whatever the stored preference says.
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
			SignalNotify.toggle = 1;
		}
			UpdateAll();
		return START_STICKY;
	}
	/**
	 * Splits sigString on spaces into up to fifty-one tokens, assigned in order to one through
	 * fiftyone, with a Bugsnag breadcrumb for each; tokens past the fifty-first are ignored.
	 * StringTokenizer treats runs of spaces as one delimiter, so an empty field never becomes a
	 * token.
	 */
	private void StringParse()
	{
		StringTokenizer st = new StringTokenizer(sigString, " ");


		if (st.hasMoreTokens()) {
			one = st.nextToken();
			Bugsnag.leaveBreadcrumb("One: " + one);
		}
		if (st.hasMoreTokens()) {
			two = st.nextToken();
			Bugsnag.leaveBreadcrumb("Two: " + two);

		}
		if (st.hasMoreTokens()) {
			three = st.nextToken();
			Bugsnag.leaveBreadcrumb("Three: " + three);
		}
		if (st.hasMoreTokens()) {
			four = st.nextToken();
			Bugsnag.leaveBreadcrumb("Four: " + four);
		}
		if (st.hasMoreTokens()) {
			five = st.nextToken();
			Bugsnag.leaveBreadcrumb("Five: " + five);
		}
		if (st.hasMoreTokens()) {
			six = st.nextToken();
			Bugsnag.leaveBreadcrumb("Six: " + six);
		}
		if (st.hasMoreTokens()) {
			seven = st.nextToken();
			Bugsnag.leaveBreadcrumb("Seven: " + seven);
		}
		if (st.hasMoreTokens()) {
			eight = st.nextToken();
			Bugsnag.leaveBreadcrumb("Eight: " + eight);
		}
		if (st.hasMoreTokens()) {
			nine = st.nextToken();
			Bugsnag.leaveBreadcrumb("Nine: " + nine);
		}
		if (st.hasMoreTokens()) {
			ten = st.nextToken();
			Bugsnag.leaveBreadcrumb("Ten: " + ten);
		}
		if (st.hasMoreTokens()) {
			eleven = st.nextToken();
			Bugsnag.leaveBreadcrumb("Eleven: " + eleven);
		}
		if (st.hasMoreTokens()) {
			twelve = st.nextToken();
			Bugsnag.leaveBreadcrumb("Twelve: " + twelve);
		}
		if (st.hasMoreTokens()) {
			thirteen = st.nextToken();
			Bugsnag.leaveBreadcrumb("Thirteen: " + thirteen);
		}
		if (st.hasMoreTokens()) {
			fourteen = st.nextToken();
			Bugsnag.leaveBreadcrumb("Fourteen: " + fourteen);
		}
		if (st.hasMoreTokens()) {
			fifteen = st.nextToken();
			Bugsnag.leaveBreadcrumb("Fifteen: " + fifteen);
		}
		if (st.hasMoreTokens()) {
			sixteen = st.nextToken();
			Bugsnag.leaveBreadcrumb("Sixteen: " + sixteen);
		}
		if (st.hasMoreTokens()) {
			seventeen = st.nextToken();
			Bugsnag.leaveBreadcrumb("Seventeen: " + seventeen);
		}
		if (st.hasMoreTokens()) {
			eightteen = st.nextToken();
			Bugsnag.leaveBreadcrumb("Eightteen: " + eightteen);
		}
		if (st.hasMoreTokens()) {
			nineteen = st.nextToken();
			Bugsnag.leaveBreadcrumb("Nineteen: " + nineteen);
		}
		if (st.hasMoreTokens()) {
			twenty = st.nextToken();
			Bugsnag.leaveBreadcrumb("Twenty: " + twenty);
		}
		if (st.hasMoreTokens()) {
			twentyone = st.nextToken();
			Bugsnag.leaveBreadcrumb("Twentyone: " + twentyone);
		}
		if (st.hasMoreTokens()) {
			twentytwo = st.nextToken();
			Bugsnag.leaveBreadcrumb("Twentytwo: " + twentytwo);
		}
		if (st.hasMoreTokens()) {
			twentythree = st.nextToken();
			Bugsnag.leaveBreadcrumb("Twentythree: " + twentythree);
		}
		if (st.hasMoreTokens()) {
			twentyfour = st.nextToken();
			Bugsnag.leaveBreadcrumb("Twentyfour: " + twentyfour);
		}
		if (st.hasMoreTokens()) {
			twentyfive = st.nextToken();
			Bugsnag.leaveBreadcrumb("Twentyfive: " + twentyfive);
		}
		if (st.hasMoreTokens()) {
			twentysix = st.nextToken();
			Bugsnag.leaveBreadcrumb("Twentysix: " + twentysix);
		}
		if (st.hasMoreTokens()) {
			twentyseven = st.nextToken();
			Bugsnag.leaveBreadcrumb("Twentyseven: " + twentyseven);
		}
		if (st.hasMoreTokens()) {
			twentyeight = st.nextToken();
			Bugsnag.leaveBreadcrumb("Twentyeight: " + twentyeight);
		}
		if (st.hasMoreTokens()) {
			twentynine = st.nextToken();
			Bugsnag.leaveBreadcrumb("Twentynine: " + twentynine);
		}
		if (st.hasMoreTokens()) {
			thirty = st.nextToken();
			Bugsnag.leaveBreadcrumb("Thirty: " + thirty);
		}
		if (st.hasMoreTokens()) {
			thirtyone = st.nextToken();
			Bugsnag.leaveBreadcrumb("Thirtyone: " + thirtyone);
		}
		if (st.hasMoreTokens()) {
			thirtytwo = st.nextToken();
			Bugsnag.leaveBreadcrumb("Thirtytwo: " + thirtytwo);
		}
		if (st.hasMoreTokens()) {
			thirtythree = st.nextToken();
			Bugsnag.leaveBreadcrumb("Thirtythree: " + thirtythree);
		}
		if (st.hasMoreTokens()) {
			thirtyfour = st.nextToken();
			Bugsnag.leaveBreadcrumb("Thirtyfour: " + thirtyfour);
		}
		if (st.hasMoreTokens()) {
			thirtyfive = st.nextToken();
			Bugsnag.leaveBreadcrumb("Thirtyfive: " + thirtyfive);
		}
		if (st.hasMoreTokens()) {
			thirtysix = st.nextToken();
			Bugsnag.leaveBreadcrumb("Thirtysix: " + thirtysix);
		}
		if (st.hasMoreTokens()) {
			thirtyseven = st.nextToken();
			Bugsnag.leaveBreadcrumb("Thirtyseven: " + thirtyseven);
		}
		if (st.hasMoreTokens()) {
			thirtyeight = st.nextToken();
			Bugsnag.leaveBreadcrumb("Thirtyeight: " + thirtyeight);
		}
		if (st.hasMoreTokens()) {
			thirtynine = st.nextToken();
			Bugsnag.leaveBreadcrumb("Thirtynine: " + thirtynine);
		}
		if (st.hasMoreTokens()) {
			fourty = st.nextToken();
			Bugsnag.leaveBreadcrumb("Fourty: " + fourty);
		}
		if (st.hasMoreTokens()) {
			fourtyone = st.nextToken();
			Bugsnag.leaveBreadcrumb("Fourtyone: " + fourtyone);
		}
		if (st.hasMoreTokens()) {
			fourtytwo = st.nextToken();
			Bugsnag.leaveBreadcrumb("Fourtytwo: " + fourtytwo);
		}
		if (st.hasMoreTokens()) {
			fourtythree = st.nextToken();
			Bugsnag.leaveBreadcrumb("Fourtythree: " + fourtythree);
		}
		if (st.hasMoreTokens()) {
			fourtyfour = st.nextToken();
			Bugsnag.leaveBreadcrumb("Fourtyfour: " + fourtyfour);
		}
		if (st.hasMoreTokens()) {
			fourtyfive = st.nextToken();
			Bugsnag.leaveBreadcrumb("Fourtyfive: " + fourtyfive);
		}
		if (st.hasMoreTokens()) {
			fourtysix = st.nextToken();
			Bugsnag.leaveBreadcrumb("Fourtysix: " + fourtysix);
		}
		if (st.hasMoreTokens()) {
			fourtyseven = st.nextToken();
			Bugsnag.leaveBreadcrumb("Fourtyseven: " + fourtyseven);
		}
		if (st.hasMoreTokens()) {
			fourtyeight = st.nextToken();
			Bugsnag.leaveBreadcrumb("Fourtyeight: " + fourtyeight);
		}
		if (st.hasMoreTokens()) {
			fourtynine = st.nextToken();
			Bugsnag.leaveBreadcrumb("Fourtynine: " + fourtynine);
		}
		if (st.hasMoreTokens()) {
			fifty = st.nextToken();
			Bugsnag.leaveBreadcrumb("Fifty: " + fifty);
		}
		if (st.hasMoreTokens()) {
			fiftyone = st.nextToken();
			Bugsnag.leaveBreadcrumb("Fiftyone: " + fiftyone);
		}

		// Below Android Q the fourth and tenth tokens must be plain integers, since
		// Integer.parseInt throws NumberFormatException on anything else. On Q and later lte and
		// cdma keep their previous values.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			lte = Integer.parseInt(ten);
			cdma = Integer.parseInt(four);
		}
	}

	/**
	 * True only when the Wi-Fi NetworkInfo exists, is available and is connected. It returns false
	 * when the ConnectivityManager is null, and it overwrites the cm field as a side effect.
	 */
	private boolean isOnlineWifi() {
		boolean wifiConnected = false;
		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected())
				wifiConnected = true;
		}
		return wifiConnected;
	}

	/**
	 * Returning null means clients cannot bind; the service runs only when it is started.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
