/*
 * Edits the weather-request options and can test them against the configured weather URL. onResume
 * fills the enable box, the minimum-speed spinner, the app id and the URL from the "hfp_ext_set"
 * and "hfp_settings" preference files, and doSave writes them back and bumps "ch_counter". Apply
 * saves and finishes. Test saves first, then fetches one response on a background thread, shows
 * its body or error in tvWxTest and re-enables the button through wxSetHandler. Tapping the key
 * link opens the sign-in page in a browser.
 */
package ru.pelrevel.hfpwxgt;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class WxSettingsActivity extends Activity {

	public static final String LOGTAG = "hfpwxgtWxSettingsActivity";

	public static TextView tvWxTest;
	private EditText etWeatherId;
	private EditText etWeatherURL;
	private CheckBox cbEnableWxReq;
	private Spinner spinMinSpeed;
	private static Button testButton;
	
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it from
	 * the test thread run on the main thread.
	 */
	final Handler wxSetHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setwx);

		tvWxTest = (TextView)findViewById(R.id.tvWxTest);		
		etWeatherId = (EditText)findViewById(R.id.etWeatherId);
		etWeatherURL = (EditText)findViewById(R.id.etWeatherURL);
        cbEnableWxReq = (CheckBox)findViewById(R.id.cbEnableWxReq);
        spinMinSpeed = (Spinner)findViewById(R.id.spinMinSpeed);
		
        Button setCancelButton = (Button)findViewById(R.id.setWxCancelButton);
        setCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { finish(); }
		});

        testButton = (Button)findViewById(R.id.setWxTestButton);
		testButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { onTestButton(); }
		});
		
        Button setApplyButton = (Button)findViewById(R.id.setWxApplyButton);
        setApplyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { doSave(); finish(); }
		});        
        
        TextView tvGetKeyUrl = (TextView)findViewById(R.id.tvGetKeyUrl);
        tvGetKeyUrl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://home.openweathermap.org/users/sign_in"));
				startActivity(intent);
			}
		});
	}

	/**
	 * Persists the form. The min-speed index goes to "hfp_ext_set" and is followed by a 150 pause
	 * and the same ch_counter increment as SettingsActivity's Apply, wrapping above 10000 back to
	 * 1. The enable flag, id and URL go to "hfp_settings".
	 */
	private void doSave() {
        int req_on = 0;
		if(cbEnableWxReq.isChecked()) {
			req_on = 1;
		} else {
			req_on = 0;
		}
		
		int indexMinSpeed = (int) spinMinSpeed.getSelectedItemId();
		indexMinSpeed = indexMinSpeed & 0x03;
		
		String wxId = etWeatherId.getText().toString().trim();
		// Writing the trimmed text back makes the field show exactly what is stored.
		etWeatherId.setText(wxId);

		String wxURL = etWeatherURL.getText().toString().trim();
		etWeatherURL.setText(wxURL);
		
		SharedPreferences settings = getSharedPreferences("hfp_ext_set", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
        editor.putInt("i_min_speed", indexMinSpeed);
		editor.commit();
        
		NativeLib.Sleep(150);
		
		int ch_cnt = settings.getInt("ch_counter", 1);
		ch_cnt++;
		if(ch_cnt > 10000) ch_cnt = 1;
		SharedPreferences.Editor channel_cnt = settings.edit();
		channel_cnt.putInt("ch_counter", ch_cnt);
		channel_cnt.commit();
		
		SharedPreferences setup = getSharedPreferences("hfp_settings", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor2 = setup.edit();
		editor2.putInt("wxreq_enable", req_on);
		editor2.putString("wxreq_id", wxId);
		editor2.putString("wxreq_url", wxURL);
		editor2.commit();            
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(LOGTAG, "onResume ...");
		SharedPreferences settings = getSharedPreferences("hfp_ext_set", Activity.MODE_PRIVATE);
		
		int indexMinSpeed = settings.getInt("i_min_speed", 1);
		indexMinSpeed = indexMinSpeed & 0x03;
		spinMinSpeed.setSelection(indexMinSpeed);
		
		SharedPreferences setup = getSharedPreferences("hfp_settings", Activity.MODE_PRIVATE);
		if(setup.getInt("wxreq_enable", 0) != 0) cbEnableWxReq.setChecked(true); else cbEnableWxReq.setChecked(false);		
		// Missing values show a placeholder id and the default endpoint, trimmed the same way
		// doSave stores them.
		String wxId = setup.getString("wxreq_id", "YOUR_OPENWEATHERMAP_APP_ID").trim();
		etWeatherId.setText(wxId);
		
		String wxURL = setup.getString("wxreq_url", "https://api.openweathermap.org/data/2.5/onecall").trim();
		etWeatherURL.setText(wxURL);
	}
	
	private void onTestButton() {
		// Saving first is what lets the thread below, which reads from preferences, see the id and
		// URL just typed.
		doSave();
		// Stays disabled until TestButtonEnable runs, which every exit of the thread reaches: the
		// error return, the success path and the catch all lead to it.
		testButton.setEnabled(false);
		MainActivity.SetTextView(tvWxTest, "Test starting ...");
		new Thread() {
    		public void run() {
    			HttpURLConnection conn = null;
    			try {
    				SharedPreferences setup = getSharedPreferences("hfp_settings", Activity.MODE_PRIVATE);
	                String wxId = setup.getString("wxreq_id", "xxx").trim();
	                String wxURL = setup.getString("wxreq_url", "https://api.openweathermap.org/data/2.5/onecall").trim();
	                // Fixed coordinates, metric units and an exclude list are appended to the
	                // stored URL, with the app id as the last parameter.
	                String text_url = wxURL + "?lat=55.01&lon=82.99&units=metric&exclude=minutely,hourly,daily,alerts&appid="+wxId;
	                			
					URL url = new URL(text_url); 
	                conn = (HttpURLConnection) url.openConnection();
					conn.setInstanceFollowRedirects(true);
	                conn.setRequestProperty("Connection", "close");
	                conn.setDoOutput(false);
	                conn.connect();
					int responseCode = conn.getResponseCode();
					// Any status outside 200..299 is shown as its code and ends the test early.
					if ((responseCode < 200) || (responseCode > 299)) {
						MainActivity.SetTextView(tvWxTest, "WX server responce error: "+responseCode);
						conn.disconnect(); TestButtonEnable(); return;
					}
	                InputStream inputStream = conn.getInputStream();
	                // Reads into a fixed 64000-byte buffer until end of stream or until the buffer
	                // is full; a longer body is cut off at 64000 bytes before being decoded as
	                // UTF-8.
	                int n, nread = 0, nlen = 64000;
	                byte[] bb = new byte[nlen];
	                while(nread < nlen) {
	    				n = inputStream.read(bb, nread, nlen - nread);
	    				if(n < 1) break; else nread += n;
	                }
	                inputStream.close(); conn.disconnect();
	                String text = new String(bb, 0, nread, StandardCharsets.UTF_8);
	                MainActivity.SetTextView(tvWxTest, text);
    			} catch (Exception e) { if(conn != null) conn.disconnect(); MainActivity.SetTextView(tvWxTest, "Exception:\r\n"+e.toString()); }
    			// Reached after success or after an exception; the non-2xx path has already made
    			// its own call and returned.
    			TestButtonEnable();
    		}
    	}.start();
	}

	/**
	 * Posts the re-enable onto wxSetHandler, because it is called from the test thread and the
	 * button must be changed on the main thread.
	 */
	private void TestButtonEnable() {
		wxSetHandler.post(new Runnable() { public void run() {
			testButton.setEnabled(true);
		}} );
	}
}
