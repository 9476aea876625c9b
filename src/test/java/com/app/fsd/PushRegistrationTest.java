/*
 * Launches MainActivity and feeds the registration intent it started to GCMIntentService. It then
 * waits until the StubServer returned by TestSupport.reset() has received this device's
 * registration id with device type android.
 */
package com.app.fsd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gcm.GCMRegistrar;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

	@Test
	public void launchRegistersDeviceAndPostsItsIdToTheServer() throws Exception {
		final StubServer server = TestSupport.reset();
		final Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(MainActivity.class).setup();

		// The push service hands the new id to the app's GCMIntentService.
		Intent registration;
		// Skips other started services until it reaches GCMIntentService. A null from the queue
		// would throw here, so the launch must have started that service.
		do {
			registration = shadowOf(app).getNextStartedService();
		} while (!registration.getComponent().getClassName().equals(GCMIntentService.class.getName()));
		Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);

		// Only the newest registration counts, and its device_id must match the id GCMRegistrar
		// now holds.
		TestSupport.waitFor(() -> !server.registrations().isEmpty()
				&& server.registrations().get(server.registrations().size() - 1).get("device_id").equals(GCMRegistrar.getRegistrationId(app)));
		Map<String, String> stored = server.registrations().get(server.registrations().size() - 1);
		assertEquals("android", stored.get("device_type"));
	}
}
