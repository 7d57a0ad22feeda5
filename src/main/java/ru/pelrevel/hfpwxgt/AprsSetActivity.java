/*
 * Edits the APRS gateway settings kept in the "hfp_aprs_settings" preferences. onResume loads
 * every stored value, or its default, into the check boxes and text fields, so the form is
 * refreshed each time the screen comes back to the foreground. doSave does the reverse: it
 * normalizes each field, writes the normalized text back so the user sees exactly what was stored,
 * commits, then bumps "ch_counter" in "hfp_ext_set". Apply saves then closes, Cancel closes
 * without saving, and the two send buttons save first and then pass a command string to
 * NativeLib.sendAsciizToUnixSocket.
 */
package ru.pelrevel.hfpwxgt;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class AprsSetActivity extends Activity {

    public static final String LOGTAG = "hfpwxgtAprsSetActivity";

    private CheckBox cbEnableIgate;
    private CheckBox cbEnableCustomPkt;
    private EditText etAprsCall;
    private EditText etAprsPassword;
    private EditText etAprsServer0;
    private EditText etAprsServer1;
    private EditText etAprsServer2;
    private EditText etPositionBeacon;
    private EditText etStatusBeacon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aprs);

        // Every view is looked up once here; onResume and doSave use these fields, and the
        // lifecycle runs onCreate before either of them.
        cbEnableIgate = (CheckBox) findViewById(R.id.cbEnableIgate);
        cbEnableCustomPkt = (CheckBox) findViewById(R.id.cbEnableCustomPkt);

        etAprsCall = (EditText) findViewById(R.id.etAprsCall);
        etAprsPassword = (EditText) findViewById(R.id.etAprsPassword);
        etAprsServer0 = (EditText) findViewById(R.id.etAprsServer0);
        etAprsServer1 = (EditText) findViewById(R.id.etAprsServer1);
        etAprsServer2 = (EditText) findViewById(R.id.etAprsServer2);
        etPositionBeacon = (EditText) findViewById(R.id.etPositionBeacon);
        etStatusBeacon = (EditText) findViewById(R.id.etStatusBeacon);

        Button b = (Button) findViewById(R.id.aprsCancelButton);
        b.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        finish();
                    }
                }
        );

        b = (Button) findViewById(R.id.sendPositionButton);
        b.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v)
                    {
                        // Saving first means the edited settings are committed before the position
                        // command string is sent.
                        doSave();
                        NativeLib.sendAsciizToUnixSocket(MainActivity.REMOTE_SOCKET1, "ru.pelrevel.hfpwxgt.cmd.send.position.now");
                    }
                }
        );

        b = (Button) findViewById(R.id.sendStatusButton);
        b.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v)
                    {
                        // Same order as the position button: commit the settings, then send the
                        // status command.
                        doSave();
                        NativeLib.sendAsciizToUnixSocket(MainActivity.REMOTE_SOCKET1, "ru.pelrevel.hfpwxgt.cmd.status.now");
                    }
                }
        );


        // Apply

        b = (Button) findViewById(R.id.aprsApplyButton);
        b.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v)
                    {
                        // Apply writes and then closes; nothing in doSave can keep the screen
                        // open.
                        doSave();
                        finish();
                    }
                }
        );
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.i(LOGTAG, "onResume ...");

        SharedPreferences prefs = getSharedPreferences("hfp_aprs_settings", Context.MODE_PRIVATE);

        int intval;

        // *** enable_igate
        intval = prefs.getInt("enable_igate", 0);
        if (intval != 0) {
            cbEnableIgate.setChecked(true);
        } else {
            cbEnableIgate.setChecked(false);
        }
        // *** en_custom_pkt
        intval = prefs.getInt("en_custom_pkt", 1);
        if (intval != 0) {
            cbEnableCustomPkt.setChecked(true);
        } else {
            cbEnableCustomPkt.setChecked(false);
        }

        String str = prefs.getString("aprs_call","N0CALL-PG").trim();
        etAprsCall.setText(str);

        // The passcode is stored as an int, so a value that was never saved shows as "-1" in the
        // field.
        intval = prefs.getInt("aprs_password",-1);
        etAprsPassword.setText(""+intval);

        // Each server slot has its own default, and stored strings are trimmed before display.
        str = prefs.getString("aprs_server0","rotate.aprs2.net").trim();
        etAprsServer0.setText(str);
        str = prefs.getString("aprs_server1","gb.aprs2.net").trim();
        etAprsServer1.setText(str);
        str = prefs.getString("aprs_server2","finland.aprs2.net").trim();
        etAprsServer2.setText(str);

        // These defaults apply only until the first save; doSave later caps these texts at 43 and
        // 62 characters.
        str = prefs.getString("position_beacon","HFpager / APRS and WX Gate @ xxxxx+1.7 kHz").trim();
        etPositionBeacon.setText(str);
        str = prefs.getString("status_beacon","HFP Weather  https://channel.example/weather").trim();
        etStatusBeacon.setText(str);
    }

    /**
     * Reads, normalizes and persists all fields, writing each cleaned value back into its widget
     * so the form matches what was stored. The button handlers rely on it finishing its commit()
     * calls, which are synchronous, before they send a command or finish.
     */
    private void doSave()
    {
        int enable_igate=0;
        if (cbEnableIgate.isChecked()) enable_igate = 1;

        int en_custom_pkt = 0;
        if (cbEnableCustomPkt.isChecked()) en_custom_pkt = 1;

        String aprs_call = etAprsCall.getText().toString().trim();
        etAprsCall.setText(aprs_call);

        // The passcode text goes through NativeLib.atoi and is shown again as the resulting
        // integer, so the field displays exactly the number that gets stored.
        int aprs_password = NativeLib.atoi(etAprsPassword.getText().toString().trim());
        etAprsPassword.setText(""+aprs_password);

        String aprs_server0 = etAprsServer0.getText().toString().trim();
        etAprsServer0.setText(aprs_server0);
        String aprs_server1 = etAprsServer1.getText().toString().trim();
        etAprsServer1.setText(aprs_server1);
        String aprs_server2 = etAprsServer2.getText().toString().trim();
        etAprsServer2.setText(aprs_server2);

        String position_beacon = etPositionBeacon.getText().toString().trim();
        // The position beacon is limited to 43 characters: a 50-character text keeps its first 43,
        // then trim drops any spaces left at the cut, so the stored length can be below 43.
        if(position_beacon.length()>43) position_beacon = position_beacon.substring(0,43).trim();
        etPositionBeacon.setText(position_beacon);

        String status_beacon = etStatusBeacon.getText().toString().trim();
        // The status beacon is capped the same way, at 62 characters.
        if(status_beacon.length()>62) status_beacon = status_beacon.substring(0,62).trim();
        etStatusBeacon.setText(status_beacon);

        SharedPreferences prefs = getSharedPreferences("hfp_aprs_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("enable_igate", enable_igate);
        ed.putInt("en_custom_pkt", en_custom_pkt);
        ed.putString("aprs_call", aprs_call);
        ed.putInt("aprs_password", aprs_password);
        ed.putString("aprs_server0", aprs_server0);
        ed.putString("aprs_server1", aprs_server1);
        ed.putString("aprs_server2", aprs_server2);

        ed.putString("position_beacon", position_beacon);
        ed.putString("status_beacon", status_beacon);
        // commit() writes synchronously, so these settings are persisted before the change counter
        // below is touched.
        ed.commit();

        NativeLib.Sleep(100);

        // ext settings change counter
        prefs = getSharedPreferences("hfp_ext_set", Context.MODE_PRIVATE);
        // Change counter shared with BeaconSettingsActivity. A missing value reads as 1, so the
        // first save stores 2; it stays in 1..10000 because 10000 increments to 10001 and wraps to
        // 1.
        int counter = prefs.getInt("ch_counter", 1);
        counter++;
        if (counter > 10000) counter = 1;
        ed = prefs.edit();
        ed.putInt("ch_counter", counter);
        ed.commit();



    }
}
