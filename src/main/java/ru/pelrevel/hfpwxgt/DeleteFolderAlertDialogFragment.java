/*
 * Asks a yes/no question and reports the answer to the host activity, which must implement
 * OnKeyListener; onAttach checks this. The caller supplies the texts through the arguments
 * "message_text", "yes_text" and "no_text", and calls SetItems to attach a folder and three tags.
 * Both buttons pass these back unchanged, with key code 1 for yes and 0 for no.
 */
package ru.pelrevel.hfpwxgt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.io.File;

public class DeleteFolderAlertDialogFragment extends DialogFragment {

	/**
	 * Set only through SetItems; these are plain fields, so unlike the arguments bundle they are
	 * not restored when the system recreates the fragment.
	 */
	private File dirToDelete = null;
	private String tag1 = null;
	private String tag2 = null;
	private String tag3 = null;
	
	public interface OnKeyListener {
		void OnDfDialogKeyPressed(int keyCode, File dirToDelete, String tag1, String tag2, String tag3);
	}

    OnKeyListener kListener;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            kListener = (OnKeyListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnKeyListener");
        }
    }	

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		// getArguments() returns null unless arguments were set before the dialog is shown, so
		// callers must supply a bundle; missing keys fall back to "???", "Yes" and "No".
		String msg = getArguments().getString("message_text", "???");

		String yesTx = getArguments().getString("yes_text", "Yes");
		String noTx = getArguments().getString("no_text", "No");
		
    	// Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(msg)
               .setPositiveButton(yesTx, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                    	kListener.OnDfDialogKeyPressed(1, dirToDelete, tag1, tag2, tag3);
                   }
               })
               .setNegativeButton(noTx, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // User cancelled the dialog
                       kListener.OnDfDialogKeyPressed(0, dirToDelete, tag1, tag2, tag3);
                   }
               });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    public void SetItems(File toDelete, String newTag1, String newTag2, String newTag3)
    {
    	dirToDelete = toDelete;
		tag1 = newTag1; 
		tag2 = newTag2; 
		tag3 = newTag3; 
    }
    
}
