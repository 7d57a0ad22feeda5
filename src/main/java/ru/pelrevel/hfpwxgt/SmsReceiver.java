/*
 * Handles incoming SMS broadcasts. When GpsService.isRunning is false, it only starts that
 * service, as a foreground service from Android O onward, with toasts before and after, and drops
 * the message. Otherwise it decodes each PDU from the "pdus" extra, joins consecutive parts from
 * the same sender and passes each joined text to gotNewSMS, which shows it in a toast.
 */
package ru.pelrevel.hfpwxgt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.gsm.SmsMessage;
import android.util.Log;
import android.widget.Toast;

public class SmsReceiver extends BroadcastReceiver {

	public static final String LOGTAG = "hfpwxgtSmsReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    Log.i(LOGTAG, "onReceive");
		if(GpsService.isRunning == false) {
			Log.i(LOGTAG, "Service is not running, starting ...");
			if(GpsService.isRunning == false) {           
				Toast.makeText(context, "HFP Weather onSMS starting ("+intent.getAction()+")", Toast.LENGTH_LONG).show();
    			Intent service = new Intent(context.getApplicationContext(), GpsService.class);    			
        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        			context.getApplicationContext().startForegroundService(service);
        		else
        			context.getApplicationContext().startService(service);

        		Toast.makeText(context, "HFP Weather service onSMS started", Toast.LENGTH_LONG).show();
			}
			// Returning here means the message that triggered the start is never shown.
			return;
		}
		//---get the SMS message passed in---
		Bundle bundle = intent.getExtras();        
	    SmsMessage[] msgs = null;
	    String sender = "", message = "";
	    if (bundle != null){
	        //---retrieve the SMS message received---
	        Object[] pdus = (Object[]) bundle.get("pdus");
	        int smsSize = pdus.length;
	        msgs = new SmsMessage[smsSize];
	        // consecutive parts from the same sender are joined into one message
	        for (int i=0; i<msgs.length; i++){
	            msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);	            
	            String partSender = msgs[i].getOriginatingAddress().trim();
	            // A new sender flushes the text gathered so far. For parts from A, A, B, gotNewSMS
	            // gets A's two bodies joined when B's part arrives, and B's text after the loop.
	            if(!partSender.equals(sender)) {
	            	if(i > 0) {
	            		Log.i(LOGTAG, "gotNewSMS: "+ gotNewSMS(context, sender, message));
	            		message = "";
	            	}
	            	sender = partSender;
	            }
	            
	            message += msgs[i].getMessageBody().toString();	            
	        }	        
	        // Flushes the last group; with an empty pdus array the loop never runs and this is
	        // called with an empty sender and message.
	        Log.i(LOGTAG, "gotNewSMS: "+ gotNewSMS(context, sender, message));
	    }
	}
	
	/**
	 * Shows the sender and text in a long toast; the returned 0 is only logged by the caller.
	 */
	private int gotNewSMS(Context context, String phoneNumber, String message) {
		Toast.makeText(context, "SMS from "+phoneNumber+":\r\n"+message, Toast.LENGTH_LONG).show();
		return 0;
	}
	
}
