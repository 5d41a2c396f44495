/*
 * Builds a row of "-", the value, a hidden suffix view and "+". A click moves the value by one
 * step. A long click stores a signed step and posts a repeater that reposts itself every speed
 * milliseconds. It stops once a touch up or cancel sets repeatStep to 0. All changes pass through
 * setCurrent, which clamps to the range. Until setRange is called, start and end are 0, so every
 * value clamps to 0.
 */
package es.valnerix.apparca.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.valnerix.apparca.R;

/**
 * Number picker in a row: "-", the value, an optional suffix (horizontal_number_picker_text) and "+".
 * The value moves by the step of the range; holding a button repeats every "speed" milliseconds.
 */
public class HorizontalNumberPicker extends LinearLayout {

	int start;
	int end;
	int step = 1;
	int current;
	long speed = 300L;
	// step being repeated while a button is held, 0 when none
	int repeatStep = 0;

	TextView valueText;

	final Handler handler = new Handler();

	final Runnable repeater = new Runnable() {
		@Override
		public void run() {
			// The repeater ends itself once the touch listener has reset repeatStep, instead of
			// being removed from the handler.
			if (repeatStep != 0) {
				setCurrent(current + repeatStep);
				// speed is read on each run, so setSpeed affects a repeat already in progress.
				handler.postDelayed(this, speed);
			}
		}
	};

	public HorizontalNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		addView(createButton("-", -1));
		valueText = new TextView(context);
		valueText.setGravity(Gravity.CENTER);
		addView(valueText);
		TextView suffix = new TextView(context);
		suffix.setId(R.id.horizontal_number_picker_text);
		suffix.setVisibility(GONE);
		addView(suffix);
		addView(createButton("+", 1));
	}

	private Button createButton(String label, final int sign) {
		Button button = new Button(getContext());
		button.setText(label);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrent(current + sign * step);
			}
		});
		button.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The step is captured here, so a setRange during the hold does not change the
				// running repeat.
				repeatStep = sign * step;
				handler.post(repeater);
				return true;
			}
		});
		button.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					repeatStep = 0;
				}
				// Returning false leaves the event to the button, so click and long click still
				// fire.
				return false;
			}
		});
		return button;
	}

	void setCurrent(int value) {
		// With start 0, end 60 and step 15, pressing "+" at 60 gives 75, clamped back to 60; if
		// start exceeds end, Math.max makes the value start.
		current = Math.max(start, Math.min(end, value));
		valueText.setText(String.valueOf(current));
	}

	public int getCurrent() {
		return current;
	}

	public void setRange(int start, int end, int step) {
		this.start = start;
		this.end = end;
		this.step = step;
		// Changing the range always resets the value to start.
		setCurrent(start);
	}

	public void setSpeed(long speed) {
		this.speed = speed;
	}
}
