/*
 * Shows the activity's licence plates as rows in a table and lets the user add or delete plates.
 * The plates list mirrors the table rows in the same order, so a plate's list index is also its
 * row index. Adding goes through a dialog whose result adds a row and a list entry. Deleting asks
 * for confirmation and then removes both. After each change, the whole list is sent back to the
 * activity as an array.
 */
package es.valnerix.apparca.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import es.valnerix.apparca.DialogUtils;
import es.valnerix.apparca.R;
import es.valnerix.apparca.activity.UserBaseActivity;

import java.util.ArrayList;

/**
 * Subscription info
 *
 */
public class PlateSubscriptionFragment extends Fragment {

	UserBaseActivity activity;
	ArrayList<String> plates;
	TableLayout plateTable;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.user_fragment_subscription, null);
		
		activity = (UserBaseActivity) this.getActivity();
		
		// Starts from a mutable copy of the activity's plates; a null array from the activity
		// leaves it empty.
		plates = new ArrayList<String>();
		String[] defPlates = activity.getPlates();
		if (defPlates != null) {
			for (String plate : defPlates) {
				plates.add(plate);
			}
		}
		
		// Add plates
		plateTable = (TableLayout) view.findViewById(R.id.user_plates);
		for (String plate : plates)
			addPlateRow(inflater, plate);
		
		// Add plate button
		ImageView button = (ImageView) view.findViewById(R.id.user_add_plate);
		button.setOnClickListener(new AddPlateClickListener(this, inflater));
		
		return view;
	}
	
	/**
	 * Adds a new row with the plate.
	 */
	final void addPlateRow(LayoutInflater inflater, String plate) {
		View plateRow = inflater.inflate(R.layout.plate_row, plateTable, false);
		
		TextView textView = (TextView) plateRow.findViewById(R.id.text);
		textView.setText(plate);
		ImageView button = (ImageView) plateRow.findViewById(R.id.button);
		// The shared delete listener reads the plate from this tag, so every row can use one
		// listener.
		button.setTag(plate);
		button.setOnClickListener(deleteClickListener);
		
		// Inserts before the table's last child, so that child stays last; with two plate rows and
		// one trailing child, the count is 3 and the new row goes at index 2.
		plateTable.addView(plateRow, plateTable.getChildCount() - 1);
	}

	/**
	 * Listener for adding a new plate
	 * 
	 */
	class AddPlateClickListener implements View.OnClickListener {

		final PlateSubscriptionFragment fragment;
		final LayoutInflater inflater;
		
		AddPlateClickListener(PlateSubscriptionFragment fragment, LayoutInflater inflater) {
			this.fragment = fragment;
			this.inflater = inflater;
		}
		
		/**
		 * Shows a dialog to add the new plate.
		 */
		public void onClick(View v) {
	        
			// Set up the dialog for the new plate
			DialogUtils.showAddPlateDialog(fragment.activity, new AddPlateCallback(this));
	    }
		
		/**
		 * Dialog close callback.
		 *
		 */
	    class AddPlateCallback implements DialogUtils.ResultCallback {

			final AddPlateClickListener listener;
	    	
			AddPlateCallback(AddPlateClickListener listener) {
				this.listener = listener;
			}
			
			@Override
			public void onHandle(Object data) {
		        // The dialog result is cast directly, so it must be a String.
		        String plate = (String) data;
		        
		        // Add the new plate
		        listener.fragment.addPlateRow(inflater, plate);
		        // The list entry is appended right after its row is inserted, which keeps list
		        // order and row order in step.
		        listener.fragment.plates.add(plate);
		        
		        // Update activity
				listener.fragment.activity.setPlates(listener.fragment.plates.toArray(new String[listener.fragment.plates.size()]));			
			}
	    }
	};
		
	/**
	 * Listener for deleting plate
	 * 
	 */
	View.OnClickListener deleteClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			// Confirm deletion
			final String plate = (String) v.getTag();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.alert_dialog_title_confirm_delete);
			DialogUtils.setDialogMessage(builder, String.format(activity.getString(R.string.alert_dialog_msg_confirm_delete), plate));
			builder.setPositiveButton(R.string.alert_dialog_button_yes, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	// Remove plate and update table and activity
	            	int index = plates.indexOf(plate);
		        	plates.remove(index);
		            plateTable.removeViewAt(index);
		            // The activity receives the full remaining list, not just the removed plate.
		            activity.setPlates(plates.toArray(new String[plates.size()]));			
	            }
	        });
	        builder.setNegativeButton(R.string.alert_dialog_button_no, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                 dialog.cancel();
	            }
	        });
	    	Dialog dialog = builder.create();
	    	// Only the Yes or No buttons can close the dialog; a touch outside it does nothing.
	    	dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	};
}
