/*
 * Robolectric tests of MainActivity's folder list and of FileItem's titles and icons. Before each
 * test, makeWorkFolder builds a small tree in the work folder: a message folder with two files, an
 * empty folder and a text file. The helpers read each row's title and icon back through the list
 * adapter. The tests drive taps, back presses and the delete dialog, and check the services
 * started and stopped.
 */
package ru.pelrevel.hfpwxgt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private File work;
	private File msgDir;

	@Before
	public void makeWorkFolder() throws Exception {
		// The service flags are static, so each test resets them.
		GpsService.isRunning = false;
		GpsService.needReboot = false;
		work = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		msgDir = new File(work, "2026121800.MSG");
		msgDir.mkdirs();
		new File(msgDir, "123500-S2-xN.TXT").createNewFile();
		new File(msgDir, "123456-S1-xP.TXT").createNewFile();
		new File(work, "EMPTY").mkdirs();
		write(new File(work, "note.txt"), "hi");
	}

	private static void write(File f, String text) throws Exception {
		try (FileOutputStream os = new FileOutputStream(f)) { os.write(text.getBytes("WINDOWS-1251")); }
	}

	private static List<String> titles(ListView lv) {
		List<String> t = new ArrayList<String>();
		for(int i = 0; i < lv.getAdapter().getCount(); i++)
			t.add(((TextView) lv.getAdapter().getView(i, null, lv)).getText().toString());
		return t;
	}

	private static int icon(ListView lv, int i) {
		TextView tv = (TextView) lv.getAdapter().getView(i, null, lv);
		// The resource id the left compound drawable was made from, which MainActivity sets from
		// getIconResource.
		return shadowOf(tv.getCompoundDrawables()[0]).getCreatedFromResId();
	}

	@Test
	public void launcherListsWorkFolderAndStartsService() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(work, MainActivity.fWorkDir);
		ListView lv = (ListView) a.findViewById(R.id.listFiles);
		// Rows come as message folder, empty folder, then file. The first title carries the
		// folder's child count of 2.
		assertEquals(List.of("MESSAGES (2)", "??.??.??", "??:??:??\r\nhi"), titles(lv));
		assertEquals(R.drawable.folder, icon(lv, 0));
		assertEquals(R.drawable.empty_folder, icon(lv, 1));
		assertEquals(R.drawable.file, icon(lv, 2));
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(GpsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void resumeRestartsServiceWhenNeedReboot() {
		GpsService.isRunning = true;
		GpsService.needReboot = true;
		// isRunning is true, so onCreate starts nothing; the stop and the start seen here both
		// come from onResume.
		Robolectric.buildActivity(MainActivity.class).setup();
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(GpsService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(GpsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertFalse(GpsService.needReboot);
	}

	@Test
	public void tapFolderListsItsFilesAndBackGoesUp() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView lv = (ListView) a.findViewById(R.id.listFiles);
		// Row 0 is the message folder; its two files are listed in time order.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		assertEquals(List.of("12:34:56  (1,OK)", "12:35:00  (2,ERR)"), titles(lv));
		assertEquals(R.drawable.file_ok, icon(lv, 0));
		assertEquals(R.drawable.file_err, icon(lv, 1));
		// The first back press climbs to the work folder and keeps the screen open. The second,
		// made at the work folder, finishes the activity.
		a.onBackPressed();
		assertEquals(3, lv.getAdapter().getCount());
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	private AlertDialog longTapFirst(MainActivity a) {
		ListView lv = (ListView) a.findViewById(R.id.listFiles);
		// Calls the listener directly with no view; position 0 is the message folder. Idling lets
		// the dialog fragment show.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void longTapAndYesDeletesFolder() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		longTapFirst(a).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(msgDir.exists());
		// Two rows are left: the empty folder and the file.
		assertEquals(2, ((ListView) a.findViewById(R.id.listFiles)).getAdapter().getCount());
	}

	@Test
	public void longTapAndNoKeepsFolder() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		longTapFirst(a).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new File(msgDir, "123456-S1-xP.TXT").exists());
	}

	@Test
	public void buttonOpensItsScreen() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		a.findViewById(R.id.wxButton).performClick();
		assertEquals(WxSettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void fileItemTitles() throws Exception {
		File aprs = new File(work, "123456APRS.OUT");
		new File(aprs, "x").mkdirs();
		// A folder named 123456APRS.OUT with one child is titled APRS.OUT (1). A message file's
		// title gains its text on a second line only when the file has text.
		assertEquals("APRS.OUT (1)", new FileItem(aprs).getTitle());
		File s0 = new File(msgDir, "120000-S0-xP.TXT");
		write(s0, "text");
		assertEquals("12:00:00  (0)\r\ntext", new FileItem(s0).getTitle());
		File noStatus = new File(msgDir, "120000-M3-x_.TXT");
		noStatus.createNewFile();
		assertEquals("12:00:00  (3)", new FileItem(noStatus).getTitle());
		File prs = new File(msgDir, "prsout-0123456789012345678ABC-12345.TXT");
		prs.createNewFile();
		assertEquals("aprs: 12345:ABC", new FileItem(prs).getTitle());
	}

	@Test
	public void fileItemIcons() throws Exception {
		// Each name is paired with the icon at the same index. The name is also the assert
		// message, so a failure shows which entry broke.
		String[] names = {"123456-RO-xx.TXT", "123456-RE-xx.TXT", "123456-xxxx_gps_.TXT", "123456-S1-x_.TXT"};
		int[] icons = {R.drawable.file_ok, R.drawable.file_err, R.drawable.file_gps, R.drawable.file};
		for(int i = 0; i < names.length; i++) {
			File f = new File(msgDir, names[i]);
			f.createNewFile();
			assertEquals(names[i], icons[i], new FileItem(f).getIconResource());
		}
		File gps = new File(work, "TRACK.GPS");
		new File(gps, "p").mkdirs();
		// A folder whose name ends in .GPS gets the GPS folder icon.
		assertEquals(R.drawable.folder_gps, new FileItem(gps).getIconResource());
	}
}
