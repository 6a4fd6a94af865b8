/*
 * Manual harness that boots the app and then runs forever, printing notifications rather than
 * asserting anything. It sets ANDROID_ID, sets up MyAPP, takes the service intent the activity
 * recorded and builds MessageService from it by hand, then polls the NotificationManager once a
 * second.
 */
package com.talvidor.mafia.gp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Starts the app under Robolectric, as a phone would, and prints each notification it posts.
// Not part of the test run: mvn -q test -Dtest=StartApp (Ctrl+C stops it).
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void run() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		// A phone has an ANDROID_ID; stubs/spins.properties has a line for this one
		String androidId = "3f2a9c4e7b1d8a60";
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
		System.out.println("Device ANDROID_ID: " + androidId);
		Robolectric.buildActivity(MyAPP.class).setup();
		System.out.println("MyAPP started and asked Android to start MessageService");
		Intent intent = shadowOf(app).getNextStartedService();
		// Android's part: build the service and deliver its start command
		MessageService service = Robolectric.buildService(MessageService.class, intent).create()
				.startCommand(0, 1).get();
		System.out.println("MessageService is running; it polls the push server every 30 minutes");
		NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = null;
		while (true) {
			// Only notification id 0 with no tag is watched; one posted under any other id is
			// never printed.
			Notification notification = shadowOf(manager).getNotification(0);
			// Compared by reference, so a repost with identical text is printed again, while the
			// same object is printed only once.
			if (notification != null && notification != shown) {
				shown = notification;
				// Prints the title, the text and the class of the activity that the notification's
				// tap intent targets.
				System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
						+ " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
						+ " | tap opens " + shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
			}
			Thread.sleep(1000);
		}
	}
}
