/*
 * Robolectric tests of how GpsService gets started and what it holds. Boot and SMS broadcasts go
 * to the app, and the test checks the next started service and the toasts shown. The service is
 * also created and destroyed directly to check its notification, its wake lock and the isRunning
 * flag.
 */
package ru.pelrevel.hfpwxgt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;

@RunWith(RobolectricTestRunner.class)
public class GpsServiceTest {

	// GSM deliver PDUs with the text "Hello" from +15551234567 (A) and +15557654321 (B)
	private static final String PDU_A = "00040B915155214365F700006210123100004005C8329BFD06";
	private static final String PDU_B = "00040B915155674523F100006210123100004005C8329BFD06";

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// isRunning is static, so each test first sets it back to false.
		GpsService.isRunning = false;
	}

	private static byte[] bytes(String hex) {
		// The leading 01 keeps the hex's leading zero bytes and is the only extra byte: 0004
		// becomes 010004, giving bytes 1,0,4, and the copy leaves 0,4.
		byte[] b = new BigInteger("01" + hex, 16).toByteArray();
		return java.util.Arrays.copyOfRange(b, 1, b.length);
	}

	private void sendSms(String... pdus) {
		Object[] raw = new Object[pdus.length];
		for(int i = 0; i < pdus.length; i++) raw[i] = bytes(pdus[i]);
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", raw));
		// Idling the main looper lets the receivers run before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent nextStartedService() {
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void bootStartsServiceUnlessRunning() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(GpsService.class.getName(), nextStartedService().getComponent().getClassName());

		// With isRunning set, a second boot broadcast must start nothing.
		GpsService.isRunning = true;
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(nextStartedService());
	}

	@Test
	public void smsStartsStoppedService() {
		sendSms(PDU_A);
		assertEquals(GpsService.class.getName(), nextStartedService().getComponent().getClassName());
		// An SMS that starts the service shows no toast.
		assertFalse(ShadowToast.showedToast("SMS from +15551234567:\r\nHello"));
	}

	@Test
	public void smsWhileRunningShowsOneToastPerSender() {
		GpsService.isRunning = true;
		// Two parts from one sender and one from another. While the service runs, one sender's
		// texts are joined into a single toast, giving two toasts and no service start.
		sendSms(PDU_A, PDU_A, PDU_B);
		assertNull(nextStartedService());
		assertEquals(2, ShadowToast.shownToastCount());
		assertTrue(ShadowToast.showedToast("SMS from +15551234567:\r\nHelloHello"));
		assertTrue(ShadowToast.showedToast("SMS from +15557654321:\r\nHello"));
	}

	@Test
	public void serviceRunsInForeground() {
		ServiceController<GpsService> c = Robolectric.buildService(GpsService.class).create();
		assertTrue(GpsService.isRunning);
		assertNotNull(shadowOf(c.get()).getLastForegroundNotification());
		// Without keep_screen no wake lock is created.
		assertNull(ShadowPowerManager.getLatestWakeLock());
		c.destroy();
		assertFalse(GpsService.isRunning);
	}

	@Test
	public void keepScreenHoldsWakeLockUntilDestroy() {
		app.getSharedPreferences("hfp_settings", Context.MODE_PRIVATE).edit().putInt("keep_screen", 1).commit();
		ServiceController<GpsService> c = Robolectric.buildService(GpsService.class).create();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		c.destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
