/*
 * Tests SignalService by launching SignalNotify, turning the switch on when asked, and handing the
 * resulting start intents to one service controller. Readings are pushed through the shadow radio,
 * Wi-Fi and connectivity, and the last foreground notification is read back. The tests cover text
 * layout, icon choice, lock-screen visibility, OnOff handling, listener teardown, Bugsnag reports
 * and GSM dBm mapping. Settings are changed with choose or resume, because the service takes them
 * from statics that onResume copies. launch must run first, since read and resume use the service
 * field it sets.
 */
package com.welnelor.signalnotifyfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.bugsnag.android.Bugsnag;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class SignalServiceTest
{
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
	private ActivityController<SignalNotify> main;
	private ServiceController<SignalService> service;

	/** Launches SignalNotify, turns the switch on when asked, and starts SignalService as Android would. */
	private void launch(boolean on) {
		main = Robolectric.buildActivity(SignalNotify.class).setup();
		if (on) {
			main.get().findViewById(R.id.Notification_Toggle).performClick();
		}
		// handOn(null) creates the service from the first start intent and runs every queued start
		// on it.
		service = Host.handOn(null);
	}

	/** Saves a choice and resumes SignalNotify, whose onResume hands it on and restarts the service. */
	private void choose(String key, Object value) {
		// Only String and Boolean values are handled; any other type fails the Boolean cast.
		if (value instanceof String) {
			prefs.edit().putString(key, (String) value).commit();
		} else {
			prefs.edit().putBoolean(key, (Boolean) value).commit();
		}
		resume();
	}

	private void resume() {
		// Rerunning onResume copies the settings and starts the service again. Handing that start
		// to the existing controller applies the new settings without creating a second service.
		main.pause().resume();
		Host.handOn(service);
	}

	private Notification read(SignalStrength reading) {
		// The notification is read right after the reading is set, relying on the listener having
		// already reposted it.
		Host.radio().setSignalStrength(reading);
		return Host.posted(service);
	}

	@Test
	public void readingsFillTheNotification() {
		Host.radio().setNetworkOperatorName("AnyNet");
		Host.radio().setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		launch(true);
		Notification posted = read(Host.lte(-95));
		// The expected layout puts the operator line first and the cellular line second, with the
		// network label padded to a fixed width. At -95 dBm the icon is icn95.
		assertEquals("Network:    AnyNet\nCellular:   -95dBm    Cellular: LTE   ", Host.text(posted));
		assertEquals("icn95", Host.icon(posted));

		// With Wi-Fi connected, one more line is added, showing the RSSI and the quoted SSID.
		Host.wifi(-55, "Home");
		assertTrue(Host.text(read(Host.lte(-95))).endsWith("\nWi-Fi:   -55dBm    Wi-Fi: \"Home\""));
	}

	@Test
	public void serviceStateAndDataEventsRebuildTheNotification() throws Exception {
		// Data activity, data connection and service state events each rebuild the text with the
		// current network type or operator name.
		launch(true);
		Host.radio().setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
		Host.phoneEvent(PhoneStateListener.LISTEN_DATA_ACTIVITY,
				listener -> listener.onDataActivity(TelephonyManager.DATA_ACTIVITY_IN));
		assertTrue(Host.text(Host.posted(service)).contains(" UMTS "));
		Host.radio().setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
		Host.phoneEvent(PhoneStateListener.LISTEN_DATA_CONNECTION_STATE,
				listener -> listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED));
		assertTrue(Host.text(Host.posted(service)).contains(" EDGE "));
		Host.radio().setNetworkOperatorName("OtherNet");
		Host.radio().setServiceState(new ServiceState());
		assertTrue(Host.text(Host.posted(service)).contains("Network:    OtherNet"));
	}

	@Test
	public void wifiAndConnectivityBroadcastsRefreshTheNotification() {
		launch(true);
		String[] actions = {"android.net.wifi.RSSI_CHANGED", "android.net.wifi.WIFI_STATE_CHANGED",
				"android.net.conn.CONNECTIVITY_CHANGE", "android.net.wifi.STATE_CHANGE"};
		int[] types = {TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_HSPA,
				TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_UMTS};
		String[] labels = {"GPRS  ", "HSPA  ", " EDGE ", " UMTS "};
		// Each broadcast is followed by idling the main looper so the service's receiver runs. The
		// text must then end with the label for the network type set just before.
		for (int i = 0; i < actions.length; i++) {
			Host.radio().setNetworkType(types[i]);
			Host.app().sendBroadcast(new Intent(actions[i]));
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(actions[i], Host.text(Host.posted(service)).endsWith("Cellular: " + labels[i]));
		}
	}

	/**
	 * lock is saved before launch because the channel is created when the service starts.
	 */
	private int lockScreenVisibility(boolean lock) {
		prefs.edit().putBoolean("prefLock", lock).commit();
		launch(true);
		return Host.app().getSystemService(NotificationManager.class)
				.getNotificationChannel("com.welnelor.signalnotify").getLockscreenVisibility();
	}

	@Test
	public void prefLockOnKeepsTheLockScreenPrivate() {
		assertEquals(Notification.VISIBILITY_PRIVATE, lockScreenVisibility(true));
	}

	// A channel keeps its visibility once made, so each case needs a new one.
	@Test
	public void prefLockOffShowsTheLockScreenPublic() {
		assertEquals(Notification.VISIBILITY_PUBLIC, lockScreenVisibility(false));
	}

	/**
	 * After destroy, later radio events must leave Dbm at -95 and the last notification unchanged.
	 * No receiver whose class name starts with SignalService's may remain registered.
	 */
	@Test
	public void destroyStopsListenersAndReceivers() throws Exception {
		launch(true);
		read(Host.lte(-95));
		service.destroy();
		Notification last = Host.posted(service);
		Host.radio().setSignalStrength(Host.lte(-70));
		Host.radio().setServiceState(new ServiceState());
		Host.phoneEvent(PhoneStateListener.LISTEN_DATA_ACTIVITY,
				listener -> listener.onDataActivity(TelephonyManager.DATA_ACTIVITY_OUT));
		Host.phoneEvent(PhoneStateListener.LISTEN_DATA_CONNECTION_STATE,
				listener -> listener.onDataConnectionStateChanged(TelephonyManager.DATA_DISCONNECTED));
		assertEquals(-95, SignalService.Dbm);
		assertSame(last, Host.posted(service));
		for (ShadowApplication.Wrapper wrapper : shadowOf(Host.app()).getRegisteredReceivers()) {
			assertFalse(wrapper.getBroadcastReceiver().getClass().getName().startsWith(SignalService.class.getName()));
		}
	}

	@Test
	public void crashReportsLeaveBreadcrumbsAndNotifyAFailedGetDbm() {
		launch(true);
		final List<String> breadcrumbs = new ArrayList<>();
		final List<Throwable> reports = new ArrayList<>();
		Bugsnag.beforeRecordBreadcrumb(breadcrumb -> breadcrumbs.add(breadcrumb.getMetadata().get("message")));
		// Returning false stops the report from being sent, while the callback still records it.
		Bugsnag.beforeNotify(error -> {
			reports.add(error.getException());
			return false;
		});
		read(Host.lte(-95));
		assertTrue(breadcrumbs.contains("icn95 File"));
		assertTrue(reports.isEmpty());
		// A getDbm that throws yields exactly one report, whose cause is the thrown exception.
		read(new SignalStrength() {
			@Override
			public int getDbm() {
				throw new IllegalStateException("no reading");
			}
		});
		assertEquals(1, reports.size());
		assertTrue(reports.get(0).getCause() instanceof IllegalStateException);
	}

	/**
	 * With OnOff unset, a reading leaves the first notification in place. With 1 it posts a new
	 * one, and with 2 it stops the service. The key is read from shared preferences at each
	 * reading, without a resume.
	 */
	@Test
	public void onOffLeavesRefreshesOrStops() {
		launch(false);
		Notification first = Host.posted(service);
		assertSame(first, read(Host.lte(-95)));
		prefs.edit().putInt("OnOff", 1).commit();
		assertNotSame(first, read(Host.lte(-95)));
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
		prefs.edit().putInt("OnOff", 2).commit();
		read(Host.lte(-95));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	/**
	 * The icon follows the Wi-Fi RSSI only when wifiPref is "1" and Wi-Fi is connected: -55 gives
	 * icn55, and "2" returns to the cellular icn95.
	 */
	@Test
	public void iconFollowsWifiOnlyWhenChosenAndUp() {
		launch(true);
		assertEquals("icn95", Host.icon(read(Host.lte(-95))));
		choose("wifiPref", "1");
		assertEquals("icn95", Host.icon(read(Host.lte(-95))));
		Host.wifi(-55, "Home");
		assertEquals("icn55", Host.icon(read(Host.lte(-95))));
		choose("wifiPref", "2");
		assertEquals("icn95", Host.icon(read(Host.lte(-95))));
	}

	@Test
	public void iconFallsBackOutsideItsNames() {
		launch(true);
		// no reading: getDbm is Integer.MAX_VALUE, above 140
		assertEquals("icn140", Host.icon(read(Host.lte(CellInfo.UNAVAILABLE))));
		// Wi-Fi at -10: no icn10
		Host.wifi(-10, "Home");
		choose("wifiPref", "1");
		assertEquals("icn35", Host.icon(read(Host.lte(-95))));
	}

	@Test
	public void extraMeasurementsAddOneLineEach() {
		launch(true);
		assertEquals(2, Host.text(read(Host.lte(-95))).split("\n").length);
		SharedPreferences.Editor editor = prefs.edit();
		for (int i = 1; i <= 11; i++) {
			editor.putBoolean("pref_opt" + i, true);
		}
		editor.commit();
		resume();
		String[] lines = Host.text(read(Host.lte(-95))).split("\n");
		assertEquals(13, lines.length);
		assertTrue(lines[2].startsWith("GSM Signal:"));
		assertTrue(lines[12].startsWith("LTE CQI:"));
	}

	@Test
	public void gsmIndexMapsToDbm() {
		Host.radio().setNetworkType(TelephonyManager.NETWORK_TYPE_GSM);
		launch(true);
		// Set after launch so that the readings below use toggle 0. A GSM RSSI of -93 is expected
		// as Dbm -93, and UNAVAILABLE as -120.
		SignalNotify.toggle = 0;
		assertEquals(-93, readGsm(-93));
		assertEquals(-120, readGsm(CellInfo.UNAVAILABLE));
	}

	private int readGsm(int rssi) {
		read(new SignalStrength(new CellSignalStrengthCdma(),
				new CellSignalStrengthGsm(rssi, CellInfo.UNAVAILABLE, CellInfo.UNAVAILABLE),
				new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(),
				new CellSignalStrengthNr()));
		return SignalService.Dbm;
	}

	@Test
	public void unreadableSsidShowsGenericLabel() {
		launch(true);
		// With no SSID set, the Wi-Fi line is expected to end with the generic label WIFI Network.
		Host.wifi(-55, null);
		assertTrue(Host.text(read(Host.lte(-95))).endsWith("Wi-Fi:  WIFI Network"));
	}
}
