/*
 * Robolectric tests of the screens that reach other programs. The APRS screen's send buttons are
 * tested against a RemoteProgram listening on REMOTE_SOCKET1, and the weather test button against
 * a local WxServer. The last test checks that the key link fires a browser intent.
 */
package ru.pelrevel.hfpwxgt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The screens that reach outside the app, through the stand-ins in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class OutsideLinksTest {

	private static int counter() {
		// -1 means the counter was never written.
		return RuntimeEnvironment.getApplication().getSharedPreferences("hfp_ext_set", Context.MODE_PRIVATE).getInt("ch_counter", -1);
	}

	@Test
	public void sendPositionSavesAndSendsCommand() throws Exception {
		// The socket exists only inside this block; closing the program removes its file.
		try (RemoteProgram remote = new RemoteProgram(MainActivity.REMOTE_SOCKET1)) {
			AprsSetActivity a = Robolectric.buildActivity(AprsSetActivity.class).setup().get();
			((EditText) a.findViewById(R.id.etAprsCall)).setText("R0ABC");
			a.findViewById(R.id.sendPositionButton).performClick();
			// The command arrives on another thread, so the test polls up to 100 times at 20 ms,
			// two seconds in all, before asserting.
			for(int i = 0; i < 100 && remote.commands().isEmpty(); i++) Thread.sleep(20);
			assertEquals(List.of("ru.pelrevel.hfpwxgt.cmd.send.position.now"), remote.commands());
			assertEquals("R0ABC", RuntimeEnvironment.getApplication().getSharedPreferences("hfp_aprs_settings", Context.MODE_PRIVATE).getString("aprs_call", null));
		}
	}

	@Test
	public void sendStatusWithNoListenerStillSaves() {
		AprsSetActivity a = Robolectric.buildActivity(AprsSetActivity.class).setup().get();
		a.findViewById(R.id.sendStatusButton).performClick();
		// With nothing listening, the settings are still saved and the counter reaches 2.
		assertEquals(2, counter());
	}

	private static String wxTest(String url, String key) throws Exception {
		WxSettingsActivity a = Robolectric.buildActivity(WxSettingsActivity.class).setup().get();
		((EditText) a.findViewById(R.id.etWeatherURL)).setText(url);
		((EditText) a.findViewById(R.id.etWeatherId)).setText(key);
		TextView button = (TextView) a.findViewById(R.id.setWxTestButton);
		button.performClick();
		// The button stays disabled while the request runs. The test waits up to 500 rounds of 20
		// ms, ten seconds, idling the main looper so that posted UI updates land.
		for(int i = 0; i < 500 && !button.isEnabled(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(button.isEnabled());
		return ((TextView) a.findViewById(R.id.tvWxTest)).getText().toString();
	}

	@Test
	public void wxTestShowsReply() throws Exception {
		try (WxServer wx = new WxServer(0, "k1")) {
			String reply = wxTest(wx.url(), "k1");
			assertTrue(reply, reply.startsWith("{\"lat\":55.01,\"lon\":82.99,\"units\":\"metric\""));
			// The server accepts only key k1, so a wrong key must show the 401 text.
			assertEquals("WX server responce error: 401", wxTest(wx.url(), "bad"));
		}
	}

	@Test
	public void wxTestShowsException() throws Exception {
		WxServer wx = new WxServer(0, "k1");
		String url = wx.url();
		// The server is closed before the request, so nothing listens at the URL and the screen
		// shows the connection exception.
		wx.close();
		String reply = wxTest(url, "k1");
		assertTrue(reply, reply.startsWith("Exception:\r\njava.net.ConnectException"));
	}

	@Test
	public void keyLinkOpensBrowser() {
		WxSettingsActivity a = Robolectric.buildActivity(WxSettingsActivity.class).setup().get();
		a.findViewById(R.id.tvGetKeyUrl).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		// The link opens a fixed sign-in page through ACTION_VIEW.
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("https://home.openweathermap.org/users/sign_in", i.getDataString());
	}
}
