/*
 * Tests the SignalNotify activity under Robolectric: each test launches it, clicks the switch or
 * one of its buttons, and checks the saved preferences, the static fields it copies into
 * SignalService, and the intents it starts. Started service intents queue up in the shadow
 * application until something takes them. servicesStarted drains and counts that queue, and
 * Host.handOn hands it to a SignalService controller so the posted notification can be read back.
 * Preferences are committed before launch, because onCreate and onResume read them while the
 * activity is being set up.
 */
package com.welnelor.signalnotifyfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class SignalNotifyTest
{
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());

	private static int servicesStarted() {
		int count = 0;
		Intent intent;
		while ((intent = shadowOf(Host.app()).getNextStartedService()) != null) {
			assertEquals(SignalService.class.getName(), intent.getComponent().getClassName());
			count++;
		}
		return count;
	}

	@Test
	public void launchShowsMainStartsServiceAndCopiesPreferences() {
		// statusPref and wifiPref are stored as strings, as list preferences store them. The test
		// expects them as ints (status 2, statuswifi 1), so the activity parses them. toggle 1
		// selects the "New Method" label.
		SharedPreferences.Editor editor = prefs.edit().putBoolean("notifybtn", true).putInt("toggle", 1)
				.putBoolean("prefLock", true).putString("statusPref", "2").putString("wifiPref", "1");
		for (int i = 1; i <= 11; i++) {
			editor.putBoolean("pref_opt" + i, true);
		}
		editor.commit();
		SignalNotify main = Robolectric.setupActivity(SignalNotify.class);
		assertTrue(((ToggleButton) main.findViewById(R.id.Notification_Toggle)).isChecked());
		assertEquals("Toggle (Currently: New Method)", ((Button) main.findViewById(R.id.btn_tog)).getText().toString());
		assertTrue(SignalService.lock);
		assertEquals(2, SignalService.status);
		assertEquals(1, SignalService.statuswifi);
		assertTrue(SignalService.gsmSignal && SignalService.gsmBitErrorRate && SignalService.cdmaDbm
				&& SignalService.cdmaEcio && SignalService.evdoDbm && SignalService.evdoEcio && SignalService.evdoSnr
				&& SignalService.lteRsrp && SignalService.lteRsrq && SignalService.lteSnr && SignalService.lteCqi);
		// onCreate, the switch set on in onResume, and onResume itself
		assertEquals(3, servicesStarted());
	}

	/**
	 * The first click saves OnOff 1 and notifybtn true. The second saves OnOff 2 and false, and
	 * the service stops itself once it receives the next start.
	 */
	@Test
	public void notificationSwitchPostsAndStops() {
		SignalNotify main = Robolectric.setupActivity(SignalNotify.class);
		ToggleButton toggle = main.findViewById(R.id.Notification_Toggle);
		toggle.performClick();
		assertEquals(1, prefs.getInt("OnOff", 0));
		assertTrue(prefs.getBoolean("notifybtn", false));
		// Passing null makes handOn build the service from the first queued intent.
		ServiceController<SignalService> service = Host.handOn(null);
		// Setting the shadow radio's strength reaches the service's listener, which posts the
		// foreground notification with id 2 on the channel checked below.
		Host.radio().setSignalStrength(Host.lte(-95));
		assertEquals(2, shadowOf(service.get()).getLastForegroundNotificationId());
		assertEquals("com.welnelor.signalnotify", Host.posted(service).getChannelId());
		assertTrue(Host.text(Host.posted(service)).contains("-95dBm"));
		assertFalse(shadowOf(service.get()).isStoppedBySelf());

		toggle.performClick();
		assertEquals(2, prefs.getInt("OnOff", 0));
		assertFalse(prefs.getBoolean("notifybtn", true));
		// The second click queues another start, and delivering it to the same controller is what
		// lets the service see OnOff 2.
		Host.handOn(service);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void preferencesButtonOpensAllKeysAndResumeHandsThemOn() {
		// The controller is kept so the activity can be paused and resumed later.
		ActivityController<SignalNotify> main = Robolectric.buildActivity(SignalNotify.class).setup();
		main.get().findViewById(R.id.btn_pref).performClick();
		Intent opened = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), opened.getComponent().getClassName());
		// The screen is built from the started intent, so the check covers the keys loaded from
		// the preferences XML.
		Preferences screen = Robolectric.buildActivity(Preferences.class, opened).setup().get();
		for (String key : new String[] {"prefLock", "statusPref", "wifiPref"}) {
			assertNotNull(key, screen.findPreference(key));
		}
		for (int i = 1; i <= 11; i++) {
			assertNotNull(screen.findPreference("pref_opt" + i));
		}
		((CheckBoxPreference) screen.findPreference("pref_opt8")).setChecked(true);
		((ListPreference) screen.findPreference("wifiPref")).setValue("1");
		servicesStarted();
		// onResume copies the checked pref_opt8 into lteRsrp and wifiPref "1" into statuswifi,
		// then starts the service once.
		main.pause().resume();
		assertTrue(SignalService.lteRsrp);
		assertEquals(1, SignalService.statuswifi);
		assertEquals(1, servicesStarted());
	}

	@Test
	public void emailButtonOpensChooserAndCloses() {
		SignalNotify main = Robolectric.setupActivity(SignalNotify.class);
		main.findViewById(R.id.btn_monitor).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("contact@mail.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Signal Notification Paid", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("message/rfc822", send.getType());
		assertTrue(main.isFinishing());
	}

	@Test
	public void methodButtonFlipsToggleAndIsPutBackToOne() {
		SignalNotify main = Robolectric.setupActivity(SignalNotify.class);
		Button button = main.findViewById(R.id.btn_tog);
		assertEquals("Toggle (Currently: Original Method)", button.getText().toString());
		// The static toggle goes to 1 and then back to 0, while the saved "toggle" key is expected
		// to stay 1.
		button.performClick();
		assertEquals(1, SignalNotify.toggle);
		button.performClick();
		assertEquals(0, SignalNotify.toggle);
		assertEquals(1, prefs.getInt("toggle", 0));
		assertEquals("Toggle  (Currently: New Method)", button.getText().toString());
	}
}
