/*
 * Checks PushService's MQTT lifecycle against StubServer's push broker. A boot broadcast starts
 * the service, which subscribes to a topic built from ANDROID_ID, shows a notification for each
 * message and schedules keep-alive and watchdog alarms. When the broker disappears, the service
 * backs off its reconnects. Each test restarts and resets the broker and fixes ANDROID_ID, so the
 * topic is always rdmsg/a1b2c3. Time-driven steps go through waitFor, which advances the main
 * looper's clock while it polls. The controller kept in service lets tearDown destroy the service
 * and bring back a broker that a test stopped.
 */
package com.rd.kx.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import stubhost.Host;
import stubserver.StubServer;

/** Background push: the boot starts PushService, which keeps an MQTT connection to the push broker. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

	private Application app;
	private AlarmManager alarms;
	/**
	 * Set by boot(); it stays null when a test fails before booting, which tearDown checks for.
	 */
	private ServiceController<PushService> service;

	@BeforeClass
	public static void servers() throws Exception {
		StubServer.start();
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// a new broker: the session of the test before's client, which had the same id, is gone
		StubServer.pushBroker.stop();
		StubServer.pushBroker.start();
		StubServer.pushBroker.reset();
		// This id becomes both the subscription topic suffix and the keep-alive payload.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
	}

	@After
	public void tearDown() throws Exception {
		if (service != null) {
			service.destroy();
		}
		// Brings back a broker that a test may have stopped, so later tests start against a live
		// broker.
		StubServer.pushBroker.start();
	}

	/** The boot broadcast starts the service, which connects and subscribes to rdmsg/<device id>. */
	private PushService boot() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		// The boot receiver only asks for the service to start; the shadow records that intent,
		// and the test builds and runs the service from it.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(PushService.class.getName(), start.getComponent().getClassName());
		service = Robolectric.buildService(PushService.class, start).create().startCommand(0, 1);
		waitFor(() -> StubServer.pushBroker.subscriptions().contains("rdmsg/a1b2c3"));
		return service.get();
	}

	/** Lets the device's time pass (the service tries a connection half a second after it is asked for) until the condition holds. */
	private static void waitFor(java.util.function.BooleanSupplier condition) {
		Host.waitFor(() -> {
			// Each poll advances 100 ms of device time, so the half-second delayed connect fires
			// after about five polls.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}

	private void command(String action) {
		service.withIntent(new Intent(app, PushService.class).setAction(action)).startCommand(0, 2);
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * Finds a scheduled alarm by the action of its PendingIntent's saved intent; it returns null
	 * when none matches, which the reconnect test waits on.
	 */
	private ScheduledAlarm alarm(String action) {
		for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}

	@Test
	public void bootConnectsAndAMessageShowsItsNotification() {
		boot();
		StubServer.pushBroker.publish("rdmsg/a1b2c3", "{\"title\":\"新视频\",\"content\":\"好友发布了新视频\"}");
		Host.waitFor(() -> notifications().stream().anyMatch(
				n -> "好友发布了新视频".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));

		// keep-alive: the device id published to rdmsg/keepalive, every 28 minutes
		ScheduledAlarm keepAlive = alarm("rdmsg.KEEP_ALIVE");
		// 28 minutes is 1,680,000 ms.
		assertEquals(28 * 60 * 1000, keepAlive.getIntervalMs());
		command("rdmsg.KEEP_ALIVE");
		Host.waitFor(() -> StubServer.pushBroker.published().contains("rdmsg/keepalive a1b2c3"));

		// the 5-minute watchdog alarm reaches kx.service.PushReceiver, which starts the service again
		PendingIntent watchdog = alarm("com.rd.service.PUSH_MESSAGE").operation;
		assertEquals(PushReceiver.class.getName(), shadowOf(watchdog).getSavedIntent().getComponent().getClassName());
		// Clearing the recorded services first makes getNextStartedService return the one this
		// receiver call starts.
		shadowOf(app).clearStartedServices();
		new PushReceiver().onReceive(app, shadowOf(watchdog).getSavedIntent());
		assertEquals("rdmsg.START", shadowOf(app).getNextStartedService().getAction());

		command("rdmsg.STOP");
		// The STOP command must end with the service calling stopSelf.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void aLostBrokerIsReconnectedWithGrowingIntervals() throws Exception {
		boot();
		StubServer.pushBroker.stop();
		waitFor(() -> alarm("rdmsg.RECONNECT") != null);
		// The first backoff interval is stored under retryInterval in the PushService preferences;
		// 0 means it was never written.
		long first = app.getSharedPreferences("PushService", Context.MODE_PRIVATE).getLong("retryInterval", 0);

		// still down: the next try waits four times as long
		alarms.cancel(alarm("rdmsg.RECONNECT").operation);
		command("rdmsg.RECONNECT");
		waitFor(() -> alarm("rdmsg.RECONNECT") != null);
		assertEquals(first * 4, app.getSharedPreferences("PushService", Context.MODE_PRIVATE).getLong("retryInterval", 0));

		// Resetting clears the broker's records, so the subscription found below comes from the
		// new connection.
		StubServer.pushBroker.reset();
		StubServer.pushBroker.start();
		command("rdmsg.RECONNECT");
		waitFor(() -> StubServer.pushBroker.subscriptions().contains("rdmsg/a1b2c3"));
	}
}
