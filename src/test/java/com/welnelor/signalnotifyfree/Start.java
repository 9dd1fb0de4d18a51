/*
 * The start: launches SignalNotify under Robolectric, turns the notification switch on, hands the
 * started intents to SignalService, feeds the readings given as -D properties (operator, network,
 * dbm; wifi and ssid when given) and prints what SignalService posted. Run it as the README says.
 */
package com.welnelor.signalnotifyfree;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void run() {
		Host.radio().setNetworkOperatorName(System.getProperty("operator", "network"));
		Host.radio().setNetworkType(Integer.getInteger("network", 0));
		if (System.getProperty("wifi") != null) {
			Host.wifi(Integer.getInteger("wifi"), System.getProperty("ssid"));
		}
		SignalNotify main = Robolectric.setupActivity(SignalNotify.class);
		main.findViewById(R.id.Notification_Toggle).performClick();
		ServiceController<SignalService> service = Host.handOn(null);
		Host.radio().setSignalStrength(Host.lte(Integer.getInteger("dbm", -100)));
		Notification posted = Host.posted(service);
		System.out.println("Title: " + posted.extras.getCharSequence(Notification.EXTRA_TITLE));
		System.out.println("Text:\n" + Host.text(posted));
		System.out.println("Icon: " + Host.icon(posted));
	}
}
