package com.talvidor.mafia.gp;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {
	private MessageService service;

	@Before
	public void startService() {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "device-1");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageService.class);
		service = Robolectric.buildService(MessageService.class, intent).create().startCommand(0, 1).get();
	}

	@Test
	public void startCommandLeavesMessageThreadRunning() {
		MessageService.MessageThread thread = ReflectionHelpers.getField(service, "messageThread");
		assertTrue(thread.isAlive());
		assertTrue(thread.isRunning);
	}
}
