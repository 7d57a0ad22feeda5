/*
 * Edits the receiver's stored options. onResume copies values from the "hfp_ext_set" and
 * "hfp_settings" preference files into the check boxes and spinners. The Apply button reads the
 * widgets back, masks or clamps each index, writes both files, bumps the "ch_counter" value and
 * finishes; Cancel finishes without writing. The fields keepScreenOn and savedVolume keep the
 * values loaded in onResume so Apply can tell what changed. A changed screen-on choice raises
 * GpsService.needReboot, and a changed volume is written and pushed to the music stream through
 * setVolume.
 */
package ru.pelrevel.hfpwxgt;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

public class SettingsActivity extends Activity {

	public static final String LOGTAG = "hfpwxgtSettingsActivity";
	
	private CheckBox cbScreenOn;
	private CheckBox cbLsb;
	private CheckBox cbEnableRX1;
	private CheckBox cbEnableRX4;
	private CheckBox cbEnableRX16;
	private CheckBox cbEnableRX32;
	
	private Spinner spinSpeed2;
	private Spinner spinTxFreq;
	private Spinner spinRxFreq100;
	private Spinner spinRxFreq10;
	private Spinner spinRxFreq1;
	private Spinner spinAvolume;
	private Spinner spinWfPreamp;
	
	/**
	 * Stored volume on the 1..15 scale, as last loaded or applied; it is -1 until onResume reads
	 * it.
	 */
	private int savedVolume = -1;
	/**
	 * Screen-on flag (0 or 1) as loaded in onResume, compared on Apply to decide whether
	 * GpsService.needReboot is raised.
	 */
	private int keepScreenOn = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

        cbScreenOn   = (CheckBox) findViewById(R.id.checkBoxScreenOn);
        cbLsb = (CheckBox) findViewById(R.id.checkBoxLsb);
		cbEnableRX1  = (CheckBox) findViewById(R.id.cbEnableRX1);
		cbEnableRX4  = (CheckBox) findViewById(R.id.cbEnableRX4);
		cbEnableRX16 = (CheckBox) findViewById(R.id.cbEnableRX16);
		cbEnableRX32 = (CheckBox) findViewById(R.id.cbEnableRX32);
        spinSpeed2   = (Spinner) findViewById(R.id.spinnerSpeed2);
        spinTxFreq   = (Spinner) findViewById(R.id.spinnerTxFreq);
        spinRxFreq100= (Spinner) findViewById(R.id.spinnerRxFreq100);
        spinRxFreq10 = (Spinner) findViewById(R.id.spinnerRxFreq10);
        spinRxFreq1  = (Spinner) findViewById(R.id.spinnerRxFreq1);
        spinAvolume  = (Spinner) findViewById(R.id.spinnerAvolume);
		spinWfPreamp  = (Spinner) findViewById(R.id.spinnerWfPreamp);
        
        Button setCancelButton = (Button) findViewById(R.id.setCancelrButton);
        setCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { finish(); }
		});
        
        Button setApplyButton = (Button)findViewById(R.id.setApplyButton);
        setApplyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                int keep_screen_on = 0;
				
                if(cbScreenOn.isChecked()) {
					keep_screen_on = 1;
				} else {
					keep_screen_on = 0;
				}
				// Only a change against the value loaded at resume raises the flag; applying the
				// same choice again leaves the flag as it was.
				if(keep_screen_on != keepScreenOn)
				    GpsService.needReboot = true;
                
                int byte_lsb = 0;

                if(cbLsb.isChecked()) {
                    byte_lsb = 1;
                } else {
                    byte_lsb = 0;
                }
                
                int byte_en_rx1 = 0;
                if(cbEnableRX1.isChecked()) {
					byte_en_rx1 = 1;
				} else {
					byte_en_rx1 = 0;
				}
                
				int byte_en_rx4 = 0;
				if(cbEnableRX4.isChecked()) {
					byte_en_rx4 = 1;
				} else {
					byte_en_rx4 = 0;
				}
				
				int byte_en_rx16 = 0;
				if(cbEnableRX16.isChecked()) {
					byte_en_rx16 = 1;
				} else {
					byte_en_rx16 = 0;
				}
				
				int byte_en_rx32 = 0;
				if(cbEnableRX32.isChecked()) {
					byte_en_rx32 = 1;
				} else {
					byte_en_rx32 = 0;
				}
				
                int indexRate2= (int) spinSpeed2.getSelectedItemId();
                // The mask keeps only the low two bits, so any id folds into 0..3; onResume
                // applies the same mask before selecting.
                indexRate2 = indexRate2 & 0x03;
                Log.i(LOGTAG, "speedIndex2="+indexRate2);

                int indexWfPreamp = (int) spinWfPreamp.getSelectedItemId();
				// Clamped to 0..10 here and again in onResume, so both the stored and the restored
				// index stay within 0..10.
				if(indexWfPreamp > 10)
					indexWfPreamp = 10;
				else if (indexWfPreamp < 0)
					indexWfPreamp = 0;
				Log.i(LOGTAG, "indexWfPreamp="+indexWfPreamp);
				
                int indexTxFreq = (int) spinTxFreq.getSelectedItemId();
                indexTxFreq = indexTxFreq & 0xFF;
                // Only the index is stored; the frequency is derived just for the log, e.g. index
                // 12 (the onResume default) gives 100*12+500 = 1700 Hz.
                int freq_Tx_Hz = 100 * indexTxFreq + 500;
                Log.i(LOGTAG, "TxFreq: "+ freq_Tx_Hz + " Hz  Index=" + indexTxFreq);
                
                int indexRxFreq100 = (int) spinRxFreq100.getSelectedItemId();
				indexRxFreq100 = indexRxFreq100 & 0xFF;
				int indexRxFreq10 = (int) spinRxFreq10.getSelectedItemId();
				indexRxFreq10 = indexRxFreq10 & 0xFF;
				int indexRxFreq1 = (int) spinRxFreq1.getSelectedItemId();
				indexRxFreq1 = indexRxFreq1 & 0xFF;
				// The three spinners act as hundreds, tens and units digits over a 400 Hz base:
				// indexes 13, 0, 0 (the onResume defaults) give 400+1300 = 1700 Hz, and 13, 2, 5
				// give 1725 Hz.
				int freq_Rx_Hz = 400 + 100 * indexRxFreq100 + 10 * indexRxFreq10 + 1 * indexRxFreq1;
				Log.i(LOGTAG, "RxFreq: "+ freq_Rx_Hz + " Hz  Indexes: "+ indexRxFreq100 + " "+ indexRxFreq10 + " " + indexRxFreq1);
                
                SharedPreferences settings = getSharedPreferences("hfp_ext_set", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("i_speed2", indexRate2);
				editor.putInt("i_txfreq", indexTxFreq);
				editor.putInt("i_rxfreq100", indexRxFreq100);
				editor.putInt("i_rxfreq10", indexRxFreq10);
				editor.putInt("i_rxfreq1", indexRxFreq1);
				editor.putInt("use_lsb", byte_lsb);
				editor.putInt("enable_rx1", byte_en_rx1);
				editor.putInt("enable_rx4", byte_en_rx4);
				editor.putInt("enable_rx16", byte_en_rx16);
				editor.putInt("enable_rx32", byte_en_rx32);				
				editor.putInt("i_wf_preamp", indexWfPreamp);
				// commit writes synchronously, so these values are stored before the pause and the
				// counter update that follows.
				editor.commit();

				try { Thread.sleep(150); } catch (InterruptedException e) { e.printStackTrace(); }
				
				// The counter starts from 1 when absent, so the first Apply stores 2; past 10000
				// it wraps back to 1, keeping it positive. It is written in its own commit, only
				// after the settings above are stored.
				int ch_cnt = settings.getInt("ch_counter", 1);
				ch_cnt++;
				if(ch_cnt > 10000) ch_cnt = 1;
				SharedPreferences.Editor channel_cnt = settings.edit();
				channel_cnt.putInt("ch_counter", ch_cnt);
				channel_cnt.commit();

				SharedPreferences setup = getSharedPreferences("hfp_settings", Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor2 = setup.edit();
				// The screen-on choice lives in "hfp_settings", apart from the options above, and
				// is staged here but committed only at the end together with any volume change.
				editor2.putInt("keep_screen", keep_screen_on);
                
                int indexVolume = (int) spinAvolume.getSelectedItemId();
                indexVolume = indexVolume & 0xFF;
                
                // Spinner index 0..14 maps to stored volume 1..15; the volume is written and
                // applied only when it differs from the value loaded at resume, so an unchanged
                // choice leaves the device volume alone.
                if(savedVolume != (indexVolume + 1)) {
					savedVolume = indexVolume + 1;
					editor2.putInt("a_volume", savedVolume); 
					setVolume(savedVolume);
				}
				editor2.commit();

				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(LOGTAG, "onResume ...");
		SharedPreferences settings = getSharedPreferences("hfp_ext_set", Activity.MODE_PRIVATE);
		int indexRate2 = settings.getInt("i_speed2", 1);
		indexRate2 = indexRate2 & 0x03;
		
		int indexTxFreq = settings.getInt("i_txfreq", 12);
		int indexRxFreq100 = settings.getInt("i_rxfreq100", 13);
		int indexRxFreq10 = settings.getInt("i_rxfreq10", 0);
		int indexRxFreq1 = settings.getInt("i_rxfreq1", 0);
		
		int indexLsb = settings.getInt("use_lsb", 0);
		// Each receive channel counts as enabled unless stored as 0, and defaults to enabled.
		int ch_en_rx1 = settings.getInt("enable_rx1", 1);
		int ch_en_rx4 = settings.getInt("enable_rx4", 1);
		int ch_en_rx16 = settings.getInt("enable_rx16", 1);
		int ch_en_rx32 = settings.getInt("enable_rx32", 1);
		
		int indexWfPreamp = settings.getInt("i_wf_preamp", 0);
		if(indexWfPreamp > 10)
			indexWfPreamp = 10;
		else if (indexWfPreamp < 0)
			indexWfPreamp = 0;
		
		spinSpeed2.setSelection(indexRate2);
		spinTxFreq.setSelection(indexTxFreq);
		spinRxFreq100.setSelection(indexRxFreq100);
		spinRxFreq10.setSelection(indexRxFreq10);
		spinRxFreq1.setSelection(indexRxFreq1);
		
		spinWfPreamp.setSelection(indexWfPreamp);

		SharedPreferences setup = getSharedPreferences("hfp_settings", Activity.MODE_PRIVATE);
		// A missing volume defaults to 10, which selects index 9; the stored value is shifted down
		// by one and clamped to 0..14 for the spinner.
		savedVolume = setup.getInt("a_volume", 10);
		int indexVolume = savedVolume - 1;
        if(indexVolume < 0) indexVolume = 0; else if(indexVolume > 14) indexVolume = 14;
		spinAvolume.setSelection(indexVolume);
		keepScreenOn = setup.getInt("keep_screen", 0);
		if(keepScreenOn != 0) cbScreenOn.setChecked(true); else cbScreenOn.setChecked(false);
		
		if(indexLsb != 0) cbLsb.setChecked(true); else cbLsb.setChecked(false);
		
		if(ch_en_rx1 != 0) cbEnableRX1.setChecked(true); else cbEnableRX1.setChecked(false);
		if(ch_en_rx4 != 0) cbEnableRX4.setChecked(true); else cbEnableRX4.setChecked(false);
		if(ch_en_rx16 != 0) cbEnableRX16.setChecked(true); else cbEnableRX16.setChecked(false);
		if(ch_en_rx32 != 0) cbEnableRX32.setChecked(true); else cbEnableRX32.setChecked(false);
	}
	
	/**
	 * Applies a 1..15 volume to the music stream, rescaled to the device's maximum, and logs both
	 * the maximum and the resulting level.
	 */
	public void setVolume(int new_volume) {
		AudioManager volumeControl = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Points this activity's hardware volume keys at the music stream, the same stream changed
		// below.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		int streamMaxVolume = volumeControl.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		Log.i(LOGTAG, "Max audio volume: "+ streamMaxVolume);	
		// volume is kept on a 0..15 scale; rescale to the device's range
		if(streamMaxVolume != 15)
			new_volume = (new_volume * streamMaxVolume) / 15;
		// Example: with a device maximum of 25, a stored 10 becomes 250/15 = 16 after integer
		// division. Flags 0 asks for no volume panel or sound.
		volumeControl.setStreamVolume(AudioManager.STREAM_MUSIC, new_volume, 0);
		Log.i(LOGTAG, "New volume: "+ volumeControl.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
