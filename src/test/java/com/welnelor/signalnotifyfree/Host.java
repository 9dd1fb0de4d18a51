/*
 * The host's part, as Android would play it: it hands each service intent that the app started to
 * SignalService (created once, then startCommand), and feeds readings through Robolectric's shadows
 * of the phone's radio and Wi-Fi.
 */
package com.welnelor.signalnotifyfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;

final class Host
{
	private static int startId;

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static ShadowTelephonyManager radio() {
		return shadowOf(app().getSystemService(TelephonyManager.class));
	}

	/** Runs every service intent the app has started since the last call; returns the service. */
	static ServiceController<SignalService> handOn(ServiceController<SignalService> service) {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			if (service == null) {
				service = Robolectric.buildService(SignalService.class, intent).create();
			}
			service.withIntent(intent).startCommand(0, ++startId);
		}
		return service;
	}

	/** Hands a phone event to each listener registered for it, as the radio would. */
	@SuppressWarnings("unchecked")
	static void phoneEvent(int events, Consumer<PhoneStateListener> event) throws Exception {
		Method listeners = ShadowTelephonyManager.class.getDeclaredMethod("getListenersForFlags", int.class);
		listeners.setAccessible(true);
		for (PhoneStateListener listener : (Iterable<PhoneStateListener>) listeners.invoke(radio(), events)) {
			event.accept(listener);
		}
	}

	/** A reading whose getDbm is the given LTE RSRP. */
	static SignalStrength lte(int dbm) {
		return new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(),
				new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(),
				new CellSignalStrengthLte(CellInfo.UNAVAILABLE, dbm, CellInfo.UNAVAILABLE,
						CellInfo.UNAVAILABLE, CellInfo.UNAVAILABLE, CellInfo.UNAVAILABLE),
				new CellSignalStrengthNr());
	}

	/** Makes Wi-Fi the active, connected network with the given RSSI, and the SSID when not null. */
	static void wifi(int rssi, String ssid) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(info);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
		WifiInfo connection = ShadowWifiInfo.newInstance();
		shadowOf(connection).setRssi(rssi);
		if (ssid != null) {
			shadowOf(connection).setSSID(ssid);
		}
		shadowOf(app().getSystemService(WifiManager.class)).setConnectionInfo(connection);
	}

	static Notification posted(ServiceController<SignalService> service) {
		return shadowOf(service.get()).getLastForegroundNotification();
	}

	static String text(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
	}

	static String icon(Notification notification) {
		return app().getResources().getResourceEntryName(notification.getSmallIcon().getResId());
	}
}
