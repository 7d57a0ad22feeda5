/*
 * Shows the app's work folder as a list that can be browsed, and keeps GpsService started.
 * onCreate picks the work folder (external files dir, else internal), starts the service unless
 * isRunning is set, and wires the four settings buttons and the list's tap and long-tap handlers.
 * onResume restarts the service when needReboot is set and redraws the current folder. A tap
 * enters a folder, back climbs toward fWorkDir, and a long tap on a folder opens a confirm dialog
 * whose answer comes back through OnDfDialogKeyPressed.
 */
package ru.pelrevel.hfpwxgt;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

/**
 * The launcher: lists the work folder, opens the settings screens and deletes a folder after the
 * confirm dialog. It starts GpsService and restarts it when a screen sets needReboot.
 */
public class MainActivity extends Activity implements DeleteFolderAlertDialogFragment.OnKeyListener {

	public static final String LOGTAG = "hfpwxgtMainActivity";
	/**
	 * Local socket name on which OutsideLinksTest expects the send-position command to arrive.
	 */
	public static final String REMOTE_SOCKET1 = "ru.pelrevel.hfpwxgt.remote1";

	/**
	 * Static and null until onCreate runs, so code that writes under the work folder needs a
	 * MainActivity created first.
	 */
	public static File fWorkDir = null;

	private File currentDir = null;
	private ListView lvFiles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		fWorkDir = getExternalFilesDir(null);
		// getExternalFilesDir gives null when shared storage is unavailable, so internal storage
		// is used instead.
		if(fWorkDir == null) fWorkDir = getFilesDir();
		fWorkDir.mkdirs();
		currentDir = fWorkDir;
		Log.i(LOGTAG, "Work folder: " + fWorkDir);

		if(!GpsService.isRunning) startGpsService();

		setButton(R.id.settingsButton, SettingsActivity.class);
		setButton(R.id.beaconButton, BeaconSettingsActivity.class);
		setButton(R.id.aprsButton, AprsSetActivity.class);
		setButton(R.id.wxButton, WxSettingsActivity.class);

		lvFiles = (ListView) findViewById(R.id.listFiles);
		lvFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File f = ((Item) parent.getItemAtPosition(position)).getFile();
				if(f.isDirectory()) showFolder(f);
			}
		});
		lvFiles.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				File f = ((Item) parent.getItemAtPosition(position)).getFile();
				// Returning false leaves the long press on a file unhandled; only folders get the
				// dialog.
				if(!f.isDirectory()) return false;
				DeleteFolderAlertDialogFragment dlg = new DeleteFolderAlertDialogFragment();
				Bundle args = new Bundle();
				args.putString("message_text", "Delete folder " + f.getName() + "?");
				args.putString("yes_text", "Yes");
				args.putString("no_text", "No");
				dlg.setArguments(args);
				// On Yes the dialog hands this folder back to OnDfDialogKeyPressed as dirToDelete.
				dlg.SetItems(f, null, null, null);
				dlg.show(getFragmentManager(), "delete_folder");
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(LOGTAG, "onResume ...");
		if(GpsService.needReboot) {
			// Cleared before the restart so that a later resume does not restart the service
			// again.
			GpsService.needReboot = false;
			Log.i(LOGTAG, "Restarting GpsService");
			stopService(new Intent(getApplicationContext(), GpsService.class));
			startGpsService();
		}
		// Runs on every resume, including the first one after onCreate, so the list picks up files
		// written while the screen was away.
		showFolder(currentDir);
	}

	@Override
	public void onBackPressed() {
		// Folders are entered only from the folder on show, so climbing stops at fWorkDir and the
		// next back press closes the screen.
		if(currentDir != null && !currentDir.equals(fWorkDir)) showFolder(currentDir.getParentFile());
		else super.onBackPressed();
	}

	@Override
	public void OnDfDialogKeyPressed(int keyCode, File dirToDelete, String tag1, String tag2, String tag3) {
		Log.i(LOGTAG, "Delete folder dialog: " + keyCode);
		// Only key code 1 deletes; any other code, or a null folder, leaves the files alone. The
		// File argument selects the static deleteFile below, not Context.deleteFile(String).
		if(keyCode == 1 && dirToDelete != null) {
			deleteFile(dirToDelete);
			showFolder(currentDir);
		}
	}

	private void setButton(int id, final Class<?> screen) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { startActivity(new Intent(MainActivity.this, screen)); }
		});
	}

	private void showFolder(File dir) {
		currentDir = dir;
		// A new adapter on each call. getView keeps the stock row but replaces its text with the
		// item's title and puts the item's icon on the left.
		lvFiles.setAdapter(new ArrayAdapter<Item>(this, android.R.layout.simple_list_item_1, new FileItem(dir).getChilds()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = (TextView) super.getView(position, convertView, parent);
				Item item = getItem(position);
				tv.setText(item.getTitle());
				tv.setCompoundDrawablesWithIntrinsicBounds(item.getIconResource(), 0, 0, 0);
				return tv;
			}
		});
	}

	private void startGpsService() {
		Intent serviceIntent = new Intent(getApplicationContext(), GpsService.class);
		// From Android O a start from the background must be a foreground start, and
		// GpsService.onCreate answers it with startForeground.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			getApplicationContext().startForegroundService(serviceIntent);
		else
			getApplicationContext().startService(serviceIntent);
	}

	/**
	 * Deletes a file, or a folder with all it holds. True when it is gone.
	 */
	public static boolean deleteFile(File f) {
		File[] childs = f.listFiles();
		// Works depth first; listFiles gives null for a plain file, which ends the recursion. A
		// child that stays makes its parent's delete fail, so the result is false. A folder
		// holding two files loses both files, then itself, and the result is true.
		if(childs != null) for(File c : childs) deleteFile(c);
		f.delete();
		return !f.exists();
	}

	/**
	 * Sets the text on the view's UI thread; safe to call from a worker thread.
	 */
	public static void SetTextView(final TextView tv, final String text) {
		tv.post(new Runnable() {
			@Override
			public void run() { tv.setText(text); }
		});
	}
}
