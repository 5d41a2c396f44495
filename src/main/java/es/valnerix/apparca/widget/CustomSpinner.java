package es.valnerix.apparca.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * Spinner whose setSelection notifies the listener again when the position is already selected
 * (a plain Spinner only notifies changes).
 */
public class CustomSpinner extends Spinner {

	OnItemSelectedListener listener;

	// last position notified to the listener (the one the Spinner compares with)
	int notifiedPosition = INVALID_POSITION;

	public CustomSpinner(Context context) {
		super(context);
	}

	public CustomSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setOnItemSelectedListener(OnItemSelectedListener l) {
		listener = l;
		super.setOnItemSelectedListener(l == null ? null : new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				notifiedPosition = position;
				listener.onItemSelected(parent, view, position, id);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				notifiedPosition = INVALID_POSITION;
				listener.onNothingSelected(parent);
			}
		});
	}

	@Override
	public void setSelection(int position) {
		boolean notified = position == notifiedPosition;
		super.setSelection(position);
		if (listener != null && notified) {
			listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
		}
	}
}
