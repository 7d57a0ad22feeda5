/*
 * Robolectric tests of the four settings screens. Each test opens a screen, checks the defaults it
 * shows, changes widgets and presses Apply, then reads back shared preferences, files and side
 * effects. Modem settings go to hfp_ext_set and hfp_settings, beacon text also goes to files under
 * fWorkDir, and APRS settings go to hfp_aprs_settings. Whenever ch_counter starts unset, an apply
 * here leaves it at 2.
 */
package ru.pelrevel.hfpwxgt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	private Context app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// needReboot is static, so it is cleared before each test.
		GpsService.needReboot = false;
	}

	private SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	private static Spinner spinner(Activity a, int id) {
		return (Spinner) a.findViewById(id);
	}

	private static CheckBox check(Activity a, int id) {
		return (CheckBox) a.findViewById(id);
	}

	@Test
	public void modemSettingsApply() {
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Tx frequency defaults to position 12, the 1700 entry.
		assertEquals(12, spinner(a, R.id.spinnerTxFreq).getSelectedItemPosition());
		assertEquals("1700", spinner(a, R.id.spinnerTxFreq).getSelectedItem());
		assertEquals("1700", spinner(a, R.id.spinnerRxFreq100).getSelectedItem());
		assertEquals("10", spinner(a, R.id.spinnerAvolume).getSelectedItem());
		assertTrue(check(a, R.id.cbEnableRX32).isChecked());

		check(a, R.id.checkBoxScreenOn).setChecked(true);
		check(a, R.id.checkBoxLsb).setChecked(true);
		check(a, R.id.cbEnableRX4).setChecked(false);
		spinner(a, R.id.spinnerSpeed2).setSelection(3);
		spinner(a, R.id.spinnerTxFreq).setSelection(3);
		spinner(a, R.id.spinnerRxFreq10).setSelection(4);
		spinner(a, R.id.spinnerRxFreq1).setSelection(7);
		spinner(a, R.id.spinnerAvolume).setSelection(4);
		spinner(a, R.id.spinnerWfPreamp).setSelection(6);
		// Apply saves the settings, sets needReboot and finishes the screen.
		a.findViewById(R.id.setApplyButton).performClick();

		SharedPreferences ext = prefs("hfp_ext_set");
		assertEquals(3, ext.getInt("i_speed2", -1));
		assertEquals(3, ext.getInt("i_txfreq", -1));
		// The hundreds spinner was left alone, so its default position 13 is saved.
		assertEquals(13, ext.getInt("i_rxfreq100", -1));
		assertEquals(4, ext.getInt("i_rxfreq10", -1));
		assertEquals(7, ext.getInt("i_rxfreq1", -1));
		assertEquals(1, ext.getInt("use_lsb", -1));
		assertEquals(0, ext.getInt("enable_rx4", -1));
		assertEquals(1, ext.getInt("enable_rx16", -1));
		assertEquals(6, ext.getInt("i_wf_preamp", -1));
		assertEquals(2, ext.getInt("ch_counter", -1));
		// Setting keep_screen here makes GpsService hold its wake lock after the restart that
		// needReboot asks for.
		assertEquals(1, prefs("hfp_settings").getInt("keep_screen", -1));
		// Volume position 4 is saved as 5, and the music stream is set to 5/15 of its maximum:
		// with a maximum of 15 that gives 5, with 30 it gives 10.
		assertEquals(5, prefs("hfp_settings").getInt("a_volume", -1));
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(5 * am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 15, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(GpsService.needReboot);
		assertTrue(a.isFinishing());
	}

	@Test
	public void modemSettingsBoundsAndCounterWrap() {
		// Stored values outside the spinners' ranges: speed 5, preamp 15, volume 40 and a counter
		// of 10000.
		prefs("hfp_ext_set").edit().putInt("i_speed2", 5).putInt("i_wf_preamp", 15).putInt("ch_counter", 10000).commit();
		prefs("hfp_settings").edit().putInt("a_volume", 40).commit();
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// These show as positions 1, 10 and 14. Apply then saves preamp 10, volume 15 and a
		// counter of 1.
		assertEquals(1, spinner(a, R.id.spinnerSpeed2).getSelectedItemPosition());
		assertEquals(10, spinner(a, R.id.spinnerWfPreamp).getSelectedItemPosition());
		assertEquals(14, spinner(a, R.id.spinnerAvolume).getSelectedItemPosition());
		a.findViewById(R.id.setApplyButton).performClick();
		assertEquals(10, prefs("hfp_ext_set").getInt("i_wf_preamp", -1));
		assertEquals(1, prefs("hfp_ext_set").getInt("ch_counter", -1));
		assertEquals(15, prefs("hfp_settings").getInt("a_volume", -1));
		// This apply leaves needReboot false, unlike the first test.
		assertFalse(GpsService.needReboot);
	}

	@Test
	public void beaconSettingsApply() throws Exception {
		// Creating MainActivity sets fWorkDir, under which the beacon files are written.
		Robolectric.buildActivity(MainActivity.class).setup();
		BeaconSettingsActivity a = Robolectric.buildActivity(BeaconSettingsActivity.class).setup().get();
		assertEquals("999", text(a, R.id.etBeaconTo));
		assertEquals("Hello, world!", text(a, R.id.etBeaconMessage));
		// With a leading blank and a trailing letter, the address is saved as 1234.
		type(a, R.id.etBeaconTo, " 1234x");
		type(a, R.id.etBeaconMessage, "Привет");
		type(a, R.id.etCwIdMessage, "de R0ABC");
		spinner(a, R.id.spinnerBeaconPeriod).setSelection(2);
		check(a, R.id.checkBoxUseGps).setChecked(true);
		check(a, R.id.cbResetBeaconOnRx).setChecked(true);
		a.findViewById(R.id.setBeaconApplyButton).performClick();

		assertEquals("Привет", prefs("hfp_settings").getString("beacon_message", null));
		assertEquals(1, prefs("hfp_settings").getInt("use_gps", -1));
		assertEquals(1234, prefs("hfp_ext_set").getInt("bea_icall", -1));
		assertEquals(2, prefs("hfp_ext_set").getInt("i_bea_period", -1));
		assertEquals(1, prefs("hfp_ext_set").getInt("reset_on_rx", -1));
		assertEquals(0, prefs("hfp_ext_set").getInt("reset_on_tx", -1));
		assertEquals(2, prefs("hfp_ext_set").getInt("ch_counter", -1));
		File dir = new File(MainActivity.fWorkDir, "for_beacon");
		// Both files hold WINDOWS-1251 text, and the temporary file is gone after Apply.
		assertEquals("Привет", new String(Files.readAllBytes(new File(dir, "beacon_body.txt").toPath()), "WINDOWS-1251"));
		assertEquals("de R0ABC", new String(Files.readAllBytes(new File(dir, "cw_id.txt").toPath()), "WINDOWS-1251"));
		assertFalse(new File(dir, "~~~beacon.tmp").exists());
	}

	@Test
	public void beaconSettingsLimits() {
		Robolectric.buildActivity(MainActivity.class).setup();
		BeaconSettingsActivity a = Robolectric.buildActivity(BeaconSettingsActivity.class).setup().get();
		String longText = "x".repeat(229) + " yyyyyyyyyy";
		// The address is cut to 65535 and written back to the field. The 240-character message
		// drops its last word, leaving 229 characters. The CW id keeps only its first 16
		// characters.
		type(a, R.id.etBeaconTo, "99999999999");
		type(a, R.id.etBeaconMessage, longText);
		type(a, R.id.etCwIdMessage, "de R0ABC/1234567890");
		a.findViewById(R.id.setBeaconApplyButton).performClick();
		assertEquals(65535, prefs("hfp_ext_set").getInt("bea_icall", -1));
		assertEquals("65535", text(a, R.id.etBeaconTo));
		assertEquals("x".repeat(229), prefs("hfp_settings").getString("beacon_message", null));
		assertEquals("de R0ABC/1234567", prefs("hfp_settings").getString("cw_id_message", null));

		a = Robolectric.buildActivity(BeaconSettingsActivity.class).setup().get();
		// A negative address is saved as 0.
		type(a, R.id.etBeaconTo, "-7");
		a.findViewById(R.id.setBeaconApplyButton).performClick();
		assertEquals(0, prefs("hfp_ext_set").getInt("bea_icall", -1));
	}

	@Test
	public void aprsSettingsApply() {
		AprsSetActivity a = Robolectric.buildActivity(AprsSetActivity.class).setup().get();
		// These are the defaults a fresh screen shows.
		assertEquals("N0CALL-PG", text(a, R.id.etAprsCall));
		assertEquals("-1", text(a, R.id.etAprsPassword));
		assertTrue(check(a, R.id.cbEnableCustomPkt).isChecked());
		check(a, R.id.cbEnableIgate).setChecked(true);
		type(a, R.id.etAprsCall, " R0ABC-10 ");
		// Call sign and server are trimmed. The password keeps its leading digits, 12345, which
		// are also written back to the field.
		type(a, R.id.etAprsPassword, " 12345abc");
		type(a, R.id.etAprsServer1, "euro.aprs2.net");
		// Position text drops the word that runs past 42 characters; the 70-character status text
		// is cut to 62.
		type(a, R.id.etPositionBeacon, "p".repeat(42) + " qqq");
		type(a, R.id.etStatusBeacon, "s".repeat(70));
		a.findViewById(R.id.aprsApplyButton).performClick();

		SharedPreferences p = prefs("hfp_aprs_settings");
		assertEquals(1, p.getInt("enable_igate", -1));
		assertEquals("R0ABC-10", p.getString("aprs_call", null));
		assertEquals(12345, p.getInt("aprs_password", 0));
		assertEquals("12345", text(a, R.id.etAprsPassword));
		assertEquals("euro.aprs2.net", p.getString("aprs_server1", null));
		assertEquals("p".repeat(42), p.getString("position_beacon", null));
		assertEquals("s".repeat(62), p.getString("status_beacon", null));
		assertEquals(2, prefs("hfp_ext_set").getInt("ch_counter", -1));
		assertTrue(a.isFinishing());
	}

	@Test
	public void wxSettingsApply() {
		WxSettingsActivity a = Robolectric.buildActivity(WxSettingsActivity.class).setup().get();
		assertEquals("YOUR_OPENWEATHERMAP_APP_ID", text(a, R.id.etWeatherId));
		// Minimum speed defaults to position 1.
		assertEquals(1, spinner(a, R.id.spinMinSpeed).getSelectedItemPosition());
		check(a, R.id.cbEnableWxReq).setChecked(true);
		spinner(a, R.id.spinMinSpeed).setSelection(2);
		// The weather id is saved trimmed.
		type(a, R.id.etWeatherId, " abc123 ");
		type(a, R.id.etWeatherURL, "http://localhost/wx");
		a.findViewById(R.id.setWxApplyButton).performClick();

		assertEquals(2, prefs("hfp_ext_set").getInt("i_min_speed", -1));
		assertEquals(2, prefs("hfp_ext_set").getInt("ch_counter", -1));
		assertEquals(1, prefs("hfp_settings").getInt("wxreq_enable", -1));
		assertEquals("abc123", prefs("hfp_settings").getString("wxreq_id", null));
		assertEquals("http://localhost/wx", prefs("hfp_settings").getString("wxreq_url", null));
		assertTrue(a.isFinishing());
	}
}
