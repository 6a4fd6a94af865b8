/*
 * Robolectric tests that run MessageService against a separate PushServer process, started once
 * for the whole class on a free local port. The server reads the shared spins file again on every
 * request, so each test rewrites that file and then calls getServerMessage to see the message that
 * one spins value produces. Before each test, the push.url system property points the service at
 * the server and ANDROID_ID is set to device-1, the udid the spins lines are keyed by. The thread
 * tests reach the private messageThread field by reflection.
 */
package com.talvidor.mafia.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {
	private static Process pushServer;
	private static int port;
	private static File spins;
	private ServiceController<MessageService> controller;
	private MessageService service;

	// The push server stand-in from stubs/, as the README starts it
	@BeforeClass
	public static void startPushServer() throws Exception {
		port = freePort();
		spins = File.createTempFile("spins", ".properties");
		// Runs the server source file with the same JVM that runs the tests; its stdout is
		// discarded and its stderr inherited, so server failures show in the test output.
		pushServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PushServer.java",
				String.valueOf(port), spins.getPath()).redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Polls for up to 300 × 100 ms, which is 30 s, and carries on without throwing if the port
		// never opens.
		for (int i = 0; i < 300 && !listening(port); i++) {
			Thread.sleep(100);
		}
	}

	@AfterClass
	public static void stopPushServer() {
		pushServer.destroy();
		spins.delete();
		// Clearing push.url keeps the value set for each test from reaching other tests in the
		// same JVM.
		System.clearProperty("push.url");
	}

	@Before
	public void startService() {
		System.setProperty("push.url", "http://localhost:" + port + "/user/pushinfo");
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "device-1");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageService.class);
		// Creates the service, then delivers one start command with flags 0 and startId 1.
		controller = Robolectric.buildService(MessageService.class, intent).create().startCommand(0, 1);
		service = controller.get();
	}

	@Test
	public void startCommandLeavesMessageThreadRunning() {
		MessageService.MessageThread thread = ReflectionHelpers.getField(service, "messageThread");
		assertTrue(thread.isAlive());
		assertTrue(thread.isRunning);
	}

	@Test
	public void startAgainKeepsOneThreadThatDestroyStops() throws InterruptedException {
		MessageService.MessageThread thread = ReflectionHelpers.getField(service, "messageThread");
		controller.startCommand(0, 2);
		assertSame(thread, ReflectionHelpers.getField(service, "messageThread"));
		controller.destroy();
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void spinsGiveTheMessage() throws IOException {
		assertEquals("Boss, your spins has already full!", messageFor("device-1=50"));
		assertEquals("Boss, your spins has restored to 49", messageFor("device-1=49"));
		assertEquals("", messageFor("device-1=0"));
	}

	@Test
	public void noMessageWithoutTheServersSpins() throws IOException {
		assertEquals("", messageFor("device-2=20"));
		System.setProperty("push.url", "http://localhost:" + port + "/user/other");
		assertEquals("", messageFor("device-1=20"));
		// Nothing listens on a port that was just found free, so the request fails to connect and
		// the message must still be empty.
		System.setProperty("push.url", "http://localhost:" + freePort() + "/user/pushinfo");
		assertEquals("", service.getServerMessage());
	}

	private String messageFor(String spinsLine) throws IOException {
		Files.writeString(spins.toPath(), spinsLine);
		return service.getServerMessage();
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static boolean listening(int port) {
		try (Socket socket = new Socket("localhost", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
