/*
 * Checks that setting up MyAPP, which runs its lifecycle through resume, leaves a recorded start
 * request whose component is MessageService.
 */
package com.talvidor.mafia.gp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyAPPTest {
	@Test
	public void launchStartsMessageService() {
		Robolectric.buildActivity(MyAPP.class).setup();
		// Robolectric records startService calls instead of running the service, so the intent is
		// read back here.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MessageService.class.getName(), started.getComponent().getClassName());
	}
}
