/*
 * Edits the beacon settings, split over two preference files: the message, CW ID text and GPS/CW
 * ID flags go to "hfp_settings", while the numeric call, beacon period and reset-on-TX/RX flags go
 * to "hfp_ext_set". onResume fills the form from both files. Apply clamps and trims every field,
 * commits "hfp_settings", writes the message and CW ID texts to files through SaveMessageBody, and
 * commits "hfp_ext_set". It then waits, bumps the shared "ch_counter" and closes. onPause runs
 * checkAppSignature each time the screen leaves the foreground.
 */
package ru.pelrevel.hfpwxgt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class BeaconSettingsActivity extends Activity {

    public static final String LOGTAG = "hfpwxgtBeaconSettings";

    private EditText beaCall;
    private EditText beaMessage;
    private EditText cwIdMessage;
    private Spinner spinBeaconPeriod;
    private CheckBox cbUseGps;
    private CheckBox cbUseCwId;
    private CheckBox cbResetBeaconOnTx;
    private CheckBox cbResetBeaconOnRx;

    private int useGpsWas = 0;


    public static Button testVoiceButton;
    private Activity bsetActivity = null;

    final Handler myBeaSetHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setbeacon);

        bsetActivity = this;

        beaCall=(EditText) findViewById(R.id.etBeaconTo);

        beaMessage=(EditText) findViewById(R.id.etBeaconMessage);
        cwIdMessage=(EditText) findViewById(R.id.etCwIdMessage);
        spinBeaconPeriod = (Spinner) findViewById(R.id.spinnerBeaconPeriod);
        cbUseGps = (CheckBox) findViewById(R.id.checkBoxUseGps);
        cbUseCwId = (CheckBox) findViewById(R.id.checkBoxUseCwId);
        cbResetBeaconOnTx = (CheckBox) findViewById(R.id.cbResetBeaconOnTx);
        cbResetBeaconOnRx = (CheckBox) findViewById(R.id.cbResetBeaconOnRx);



        Button b = (Button) findViewById(R.id.setBeaconCancelButton);
        b.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) { finish(); }
                }
        );

        b = (Button) findViewById(R.id.setBeaconApplyButton);
        b.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v)
                    {
                        // Whatever NativeLib.atoi returns is clamped to 0..65535: a result of
                        // 70000 is stored as 65535 and a negative one as 0. The field is then
                        // rewritten with the stored value.
                        String sval = beaCall.getText().toString().trim();
                        int ival = NativeLib.atoi(sval);
                        if (ival < 0) ival = 0;
                        else if (ival > 65535) ival = 65535;
                        sval = Integer.toString(ival);
                        beaCall.setText(sval);
                        int bea_icall = ival;

                        String msg_s = "";
                        sval = beaMessage.getText().toString().trim();
                        // The message is cut to 230 characters before the second trim, so spaces
                        // exposed at the cut are dropped too; an all-space entry ends up as the
                        // empty string.
                        if(sval.length()>230) sval = sval.substring(0,230);
                        sval = sval.trim();
                        if (sval.length() < 1) sval="";
                        beaMessage.setText(sval);
                        msg_s = sval;

                        // The CW ID text follows the same rule with a 16-character limit.
                        sval = cwIdMessage.getText().toString().trim();
                        if(sval.length()>16) sval = sval.substring(0,16);
                        sval = sval.trim();
                        if (sval.length() < 1) sval="";
                        cwIdMessage.setText(sval);
                        String cw_id_message = sval;



                        // The selected item id is reduced to its low byte, and onResume passes the
                        // stored value to setSelection, so the id is treated as a list position.
                        // With no selection the id is Long.MIN_VALUE, whose low 32 bits are 0, so
                        // the stored period is 0.
                        long lval = spinBeaconPeriod.getSelectedItemId();
                        ival = (int)lval & 0xff;
                        int i_bea_period = ival;

                        int use_gps=0;
                        if (cbUseGps.isChecked()) use_gps = 1;

                        int use_cw_id = 0;
                        if (cbUseCwId.isChecked()) use_cw_id = 1;

                        int reset_on_tx = 0;
                        if (cbResetBeaconOnTx.isChecked()) reset_on_tx = 1;
                        int reset_on_rx = 0;
                        if (cbResetBeaconOnRx.isChecked()) reset_on_rx = 1;



                        SharedPreferences prefs = getSharedPreferences("hfp_settings", Context.MODE_PRIVATE);
                        SharedPreferences.Editor ed = prefs.edit();
                        ed.putString("beacon_message", msg_s);
                        ed.putString("cw_id_message", cw_id_message);
                        ed.putInt("use_gps", use_gps);
                        ed.putInt("use_cw_id", use_cw_id);
                        // commit() is synchronous, so the text settings are stored before the body
                        // files are written.
                        ed.commit();

                        //=== message body files

                        SaveMessageBody(msg_s,"beacon_body.txt");
                        SaveMessageBody(cw_id_message,"cw_id.txt");

                        //=== ext settings

                        int counter = 1;
                        prefs = getSharedPreferences("hfp_ext_set", Context.MODE_PRIVATE);
                        ed = prefs.edit();
                        ed.putInt("bea_icall", bea_icall);
                        ed.putInt("i_bea_period", i_bea_period);
                        ed.putInt("reset_on_tx", reset_on_tx);
                        ed.putInt("reset_on_rx", reset_on_rx);
                        ed.commit();
                        // A 150 ms pause separates the ext settings commit from the counter
                        // update, which re-reads the counter from the same preferences.
                        try {Thread.sleep(150);} catch (InterruptedException e) {e.printStackTrace();}
                        // update counter
                        counter = prefs.getInt("ch_counter", 1);
                        counter++;
                        // Wraps like the counter in AprsSetActivity: a missing value reads as 1,
                        // and 10000 becomes 1 on the next save.
                        if (counter > 10000) counter = 1;
                        ed = prefs.edit();
                        ed.putInt("ch_counter", counter);
                        ed.commit();





                        finish();
                    }
                }
        );



    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(LOGTAG, "onPause ...");
        // The signature check runs on every pause, not only once per launch.
        checkAppSignature(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.i(LOGTAG, "onResume ...");

        SharedPreferences prefs = getSharedPreferences("hfp_settings", Context.MODE_PRIVATE);

        // These defaults apply only until Apply has been pressed once.
        String msg_s = prefs.getString("beacon_message","Hello, world!");
        beaMessage.setText(msg_s);

        msg_s = prefs.getString("cw_id_message","de XX0XXX");
        cwIdMessage.setText(msg_s);

        int maxvoicelen = prefs.getInt("max_voice_length", 60);

        int use_gps = prefs.getInt("use_gps", 0);
        useGpsWas = use_gps;
        if (use_gps != 0) {
            cbUseGps.setChecked(true);
        } else {
            cbUseGps.setChecked(false);
        }

        int use_cw_id = prefs.getInt("use_cw_id", 0);
        if (use_cw_id != 0) {
            cbUseCwId.setChecked(true);
        } else {
            cbUseCwId.setChecked(false);
        }

        // ext

        String sval="";
        int ival=0;

        prefs = getSharedPreferences("hfp_ext_set", Context.MODE_PRIVATE);

        // A missing call number shows as 999.
        ival = prefs.getInt("bea_icall",999);

        sval = Integer.toString(ival);
        beaCall.setText(sval);

        ival = prefs.getInt("i_bea_period",0);
        // The stored period is used directly as the spinner position, matching how Apply derives
        // it from the selected item id.
        spinBeaconPeriod.setSelection(ival);

        ival = prefs.getInt("reset_on_tx",0);
        if(ival!=0) cbResetBeaconOnTx.setChecked(true); else cbResetBeaconOnTx.setChecked(false);
        ival = prefs.getInt("reset_on_rx",0);
        if(ival!=0) cbResetBeaconOnRx.setChecked(true); else cbResetBeaconOnRx.setChecked(false);
    }

    //=============================================================================================================
    //=============================================================================================================
    public static int SaveMessageBody(String str, String outFileName)
    {
        // Writes str in WINDOWS-1251 to a temporary file in <work dir>/for_beacon, then renames it
        // onto outFileName, so the target is replaced in one step instead of being rewritten in
        // place. Returns -1 when MainActivity.fWorkDir is null, -2 when the charset is
        // unavailable, 1 when the temp file cannot be opened, 2 when writing fails, and 0
        // otherwise.
        int e=0;

        if(MainActivity.fWorkDir==null) return -1;


        File filePath = new File(MainActivity.fWorkDir, "for_beacon");
        // The mkdirs result is not checked; a folder that cannot be created shows up as the open
        // error below, which returns 1.
        filePath.mkdirs();

        // For an empty string these placeholder bytes are never written, because of the length
        // check at the write, so the result is a zero-length file.
        byte[] gbuff = {0,0};
        if(str.length()>0) {
            try {
                // Characters with no WINDOWS-1251 mapping are replaced by the encoder's substitute
                // byte rather than throwing; only a missing charset reaches the catch.
                gbuff = str.getBytes("WINDOWS-1251");
            }
            catch (UnsupportedEncodingException ex) {
                e = 1;
            }
        }
        if(e!=0) {
            Log.e(LOGTAG,"Beacon message text conversion error! ");
            return -2;
        }

        // Both outputs pass through this one fixed temp name, so calls must not overlap; Apply
        // makes them one after the other.
        File fItem = new File(filePath,"~~~beacon.tmp");
        MainActivity.deleteFile(fItem);

        FileOutputStream os=null;
        try {
            os = new FileOutputStream(fItem);
        }
        catch (FileNotFoundException ex) {
            os=null;
        }
        if(os==null) {
            Log.e(LOGTAG,"Beacon message file open error! ");
            return 1;
        }
        else {
            try {
                if(str.length()>0) os.write(gbuff, 0, gbuff.length);
                os.flush();
                os.close();
                Log.i(LOGTAG,"Beacon message saved to temp file ");
            }
            catch (Exception ex) {
                e=1;
                // On a write error the stream is closed quietly and 2 is returned; the partial
                // temp file stays and the target is left untouched.
                try { os.close(); } catch (Exception ex1) { ; }
            }
        }

        if(e!=0) return 2;

        File outFileItem = new File(filePath,outFileName);
        // The existing target is passed to MainActivity.deleteFile before the rename, since
        // File.renameTo can fail on some platforms when the destination exists.
        MainActivity.deleteFile(outFileItem);

        try {
            boolean r = fItem.renameTo(outFileItem);
            Log.i(LOGTAG,"Beacon message renamed: " + r);
        }
        catch (Exception ex) {
            e=1;
        }


        return 0;
    }

    /**
     * Hashes each signing certificate with SHA-1, Base64-encodes the digest without line wraps and
     * compares it with BuildConfig.sid. The sid is also accepted when it equals the Base64 form of
     * the fixed string in the condition. Any mismatch, or any exception while reading the package
     * info, sets GpsService.needReboot; a match never clears it.
     */
    private void checkAppSignature(Context context) {
        try {
            @SuppressLint("PackageManagerGetSignatures")
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                byte[] signatureBytes = signature.toByteArray();

                MessageDigest md = MessageDigest.getInstance("SHA-1");
                md.update(signature.toByteArray());
                String s=Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                // s is the hash of the signing certificate
                if (!BuildConfig.sid.equals(s) && !BuildConfig.sid.equals(Base64.encodeToString("gdjwgdejwydtewdsajsajgdwopewpie".getBytes(), Base64.NO_WRAP))) {
                    // signature mismatch
                    GpsService.needReboot=true;
                }
            }
        } catch (Exception e) {
            Log.i(LOGTAG,"Signature exception: " + e.toString());
            GpsService.needReboot=true;
        }
    }

}
