/*
 * A focusable overlay layout that takes the map's touch and key events and passes them to
 * registered listeners. Each touch first passes a GestureDetector whose listener flags taps;
 * _onTouchHandler copies the flags to the panel, offers the event to touch listeners from last to
 * first until one consumes it, then clears the flags. Because that handler returns false,
 * onTouchEvent runs next and can turn a quick down/up into a "mapclicked" map event. setMap has to
 * run before touches arrive, since it creates the gesture detector; list changes share one static
 * lock and stop after destroy.
 */
package com.android.gsl_map_lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.android.gsl_map_lib.control.DragPan;
import com.android.gsl_map_lib.control.GestureControl;
import com.android.gsl_map_lib.tool.KeyListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OverlayPanel extends LinearLayout implements View.OnKeyListener {

	protected Map _map;
	protected int posX = 0;
	protected int posY = 0;
	/**
	 * Static, so one lock is shared by every panel; together with the _destroyed check it guards
	 * changes to the touch-listener list.
	 */
	static final Object mListenerUpdaterToken = new Object();

	protected ArrayList<KeyListener> _keyListeners = new ArrayList<KeyListener>();

	protected int _displacementX = 0;
	protected int _displacementY = 0;

	protected ArrayList<View.OnTouchListener> _touchListeners = new ArrayList<View.OnTouchListener>();

	protected boolean _drawingDisabled = false;
	/**
	 * _clicked is set on ACTION_DOWN and dropped by a late ACTION_MOVE; it decides whether
	 * ACTION_UP may fire "mapclicked".
	 */
	protected boolean _clicked = false;
	protected boolean _ignoreTouch = false;
	protected boolean _triggerMapClick = false;
	/**
	 * Value onTouchEvent returns, so it decides whether this view reports the touch as consumed.
	 */
	protected boolean _consumeTouchEvent = false;

	/**
	 * Time of the last ACTION_DOWN while map clicks are enabled; null between touches.
	 */
	protected Date touchDownTime = null;

	protected boolean singleTapped = false;
	protected boolean doubleTapped = false;
	protected boolean singleTapConfirmed = false;
	protected boolean panelClicked = false;
	protected boolean featureClicked = false;
	protected boolean backgroundTiled = false;
	/**
	 * Set when a listener consumed the event while a double tap was flagged; the next ACTION_UP
	 * then bypasses the listeners and clears it.
	 */
	protected boolean doubleTappedProcessed = false;

	protected boolean _destroyed = false;

	protected GestureListenerExtended gestureListener = null;
	protected GestureDetector gestureDetector = null;

	protected float _scaleFactor = 0;
	protected Matrix updateMatrix = new Matrix();
	protected int leftViewMargin = 0;
	protected int topViewMargin = 0;

	/**
	 * Drag-pan and gesture-control listeners that updateGestureListeners keeps at the end of the
	 * list.
	 */
	View.OnTouchListener mDragPanListener;
	View.OnTouchListener mGestureListener;

	/**
	 * Background resource that enableDrawing restores; while null, turning drawing on and off
	 * leaves the background alone.
	 */
	protected Integer backgroundResourceId = null;


	public OverlayPanel(Context context) {
		super(context);
		setWillNotDraw(false);
		init();
		this.setFocusable(true);
		this.setOnKeyListener(this);
		this.setOnTouchListener(_onTouchHandler);
	}

	public OverlayPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		init();
		this.setFocusable(true);
		this.setOnKeyListener(this);
		this.setOnTouchListener(_onTouchHandler);
	}

	public OverlayPanel(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style, 0);
		setWillNotDraw(false);
		init();
		this.setFocusable(true);
		this.setOnKeyListener(this);
		this.setOnTouchListener(_onTouchHandler);
	}

	protected void init() {
	}

	/**
	 * Offers one event to the touch listeners, stopping at the first that returns true; while it
	 * runs the view's tag holds the map extent, so listeners can read it from v.getTag(). Null
	 * entries found on the way are collected and removed afterwards.
	 */
	private void processMotionEvent(View v, MotionEvent event) {
		//process touch listeners
		v.setTag(this._map.getExtent());

		List<Integer> indexes = null;
		// Walking backwards gives the end of the list, where updateGestureListeners places the
		// drag-pan and gesture controls, the first chance at the event.
		for (int i = _touchListeners.size()-1; i >= 0; i--) {
			View.OnTouchListener listener = _touchListeners.get(i);

			if (listener == null) {
				//should remove listener from list
				if (indexes == null) {
					indexes = new ArrayList<Integer>();
				}

				indexes.add(i);
			}
			else {
				if (listener.onTouch(v, event)) {
					// A consumed double tap sets doubleTappedProcessed, so the ACTION_UP that
					// follows is not dispatched again.
					if (this.getDoubleTapped()) {
						this.doubleTappedProcessed = true;
					}
					gestureListener.setSingleTapped(false);
					gestureListener.setDoubleTapped(false);
					gestureListener.setSingleTapConfirmed(false);

					if (this._map != null) {
						this.setSingleTapped(false);
						this.setDoubleTapped(false);
						this.setSingleTapConfirmed(false);
					}

					break;
				}
			}
		}

		//check if null listeners should be removed
		if (indexes != null) {
			synchronized (mListenerUpdaterToken) {
				if (!_destroyed) {
					// Indexes were gathered in descending order, so removing each by position
					// never shifts one still to remove: nulls at 4 and 1 go as 4, then 1. The
					// Integer unboxes, so remove(int) is chosen rather than remove(Object).
					for (int index : indexes) {
						_touchListeners.remove(index);
					}

					indexes.clear();
				}
			}
		}

		// The tag is cleared so the extent is only visible during dispatch.
		v.setTag(null);
	}

	/**
	 * Attached as the view's OnTouchListener in each constructor. It returns false, so Android
	 * then calls onTouchEvent with the same event, and that method reads the panelClicked value
	 * set here.
	 */
	protected OnTouchListener _onTouchHandler = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (getVisibility() == View.VISIBLE) {
				setPanelClicked(false);
				// Uses the detector made in setMap; the detector's callbacks set the gesture
				// listener's flags read below.
				gestureDetector.onTouchEvent(event);

				//check if touch was a double tap
				if (gestureListener.getDoubleTapped() && event.getAction() == MotionEvent.ACTION_DOWN) {
					if(_map!=null){
						setDoubleTapped(true);
						setPanelClicked(true);
					}
				}
				else if (gestureListener.getSingleTapped() && event.getAction() == MotionEvent.ACTION_UP) {
					if(_map!=null){
						setSingleTapped(true);
						setPanelClicked(true);
					}
				}

				// The ACTION_UP ending a double tap that a listener already consumed is dropped
				// here, and the marker is reset.
				if (doubleTappedProcessed && event.getAction() == MotionEvent.ACTION_UP) {
					doubleTappedProcessed = false;
				}
				else {
					processMotionEvent(v, event);
				}

				// Tap flags last only for this one event; panelClicked is left set so onTouchEvent
				// can read it.
				gestureListener.setSingleTapped(false);
				gestureListener.setDoubleTapped(false);
				gestureListener.setSingleTapConfirmed(false);

				if (_map != null) {
					setSingleTapped(false);
					setDoubleTapped(false);
					setSingleTapConfirmed(false);
				}
			}		 
			return false;
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (_triggerMapClick) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				_clicked = true;
				touchDownTime = new Date();
			}
			else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				Date current = new Date();
				// A move counts as a drag only once the map's minimum delay has passed since
				// ACTION_DOWN. With 200 ms, a move at 150 ms keeps the click and one at 250 ms
				// cancels it. A move with no recorded down also cancels it.
				if ((touchDownTime != null && current.getTime() - touchDownTime.getTime() > getMap().getTouchMoveDelayMinTime()) || touchDownTime==null)
					_clicked = false;
			}
			else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (_clicked) {
					// The click reaches the map only if the gesture detector saw a tap on this
					// event and no "featureclicked" arrived since the last up, so a tap on a
					// feature does not also count as a map click. While touch is ignored, the
					// click fires nothing and switches touch back on, so enableTouch(false)
					// swallows one click.
					if (!_ignoreTouch) {
						//ignore map clicked in case where a feature was clicked
						if(getPanelClicked() && !this.getFeatureClicked())
							_map.getEvents().trigger(new Event("mapclicked", getDoubleTapped(), event.getX(), event.getY()));
					}
					else {
						enableTouch(true);
					}
				}
				// The feature flag and timestamp are reset on every ACTION_UP, clicked or not, so
				// each gesture starts fresh.
				setFeatureClicked(false);
				touchDownTime = null;
			}
		}
		return _consumeTouchEvent;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		for (int i = 0; i < _keyListeners.size(); i++) {
			_keyListeners.get(i).onKey(keyCode, event);
		}
		return false;
	}

	public void addKeyListener(KeyListener listener) {
		_keyListeners.add(listener);
	}

	/**
	 * Resolves to the Class overload with a null class, so the listener is appended only if it is
	 * absent.
	 */
	public void addTouchListener(View.OnTouchListener listener) {
		addTouchListener(listener, null);
	}

	public void addTouchListener(View.OnTouchListener listener, int index) {
		addTouchListener(listener, index, null);
	}

	/**
	 * Moves the listener to the given position after removing any earlier copy, so index must lie
	 * between 0 and the size after that removal or ArrayList throws. updateGestureListeners may
	 * then push the drag-pan and gesture controls back to the end: in [A, D] with D the drag-pan,
	 * adding B at 2 gives [A, D, B] and then [A, B, D].
	 */
	public void addTouchListener(View.OnTouchListener listener, int index, Class<?> gestureControlClass) {
		synchronized (mListenerUpdaterToken) {
			if (!_destroyed) {
				int i = _touchListeners.indexOf(listener);
				if (i >= 0)
					_touchListeners.remove(listener);

				_touchListeners.add(index, listener);
				updateGestureListeners(listener, gestureControlClass);
			}
		}
	}

	/**
	 * Appends only a new listener; one already present keeps its position, though the drag-pan and
	 * gesture controls are still moved to the end.
	 */
	public void addTouchListener(View.OnTouchListener listener, Class<?> gestureControlClass) {
		synchronized (mListenerUpdaterToken) {
			if (!_destroyed) {
				int i = _touchListeners.indexOf(listener);
				if (i < 0)
					_touchListeners.add(listener);

				updateGestureListeners(listener, gestureControlClass);
			}
		}
	}

	/**
	 * Marks the panel destroyed first, so the lock-guarded methods skip the lists, which are then
	 * cleared and dropped along with the map reference.
	 */
	public void destroy() {
		this._destroyed = true;
		this._map = null;
		if (this._keyListeners != null)
			this._keyListeners.clear();

		this._keyListeners = null;
		if (this._touchListeners != null)
			this._touchListeners.clear();

		this._touchListeners = null;
		this.touchDownTime = null;
	}

	/**
	 * Setting resource 0 removes the background; the id is kept for enableDrawing.
	 */
	public void disableDrawing() {
		_drawingDisabled = true;

		if(backgroundResourceId!=null){
			setBackgroundResource(0);
		}
	}

	/**
	 * Reloading the resource gives a drawable with its default tile mode, so tiling is applied
	 * again when it is on.
	 */
	public void enableDrawing() {
		_drawingDisabled = false;

		if(backgroundResourceId!=null){
			setBackgroundResource(backgroundResourceId);
			if(backgroundTiled)
				setBackgroundRepeat();
		}
	}

	public void enableTouch(boolean enable) {
		_ignoreTouch = !enable;
	}

	protected Integer getBackgroundResourceId() {
		return backgroundResourceId;
	}

	public int getDisplacementX() {
		return _displacementX;
	}

	public int getDisplacementY() {
		return _displacementY;
	}

	public boolean getDoubleTapped() {
		return doubleTapped;
	}

	public boolean getFeatureClicked() {
		return featureClicked;
	}

	public Map getMap() {
		return _map;
	}

	public int getNumKeyListeners() {
		return _keyListeners.size();
	}

	public int getNumTouchListeners() {
		synchronized (mListenerUpdaterToken) {
			if (!_destroyed && _touchListeners != null)
				return _touchListeners.size();

			return 0;
		}
	}

	public boolean getPanelClicked() {
		return panelClicked;
	}

	public boolean getSingleTapConfirmed() {
		return singleTapConfirmed;
	}

	public boolean getSingleTapped() {
		return singleTapped;
	}

	public int getTouchListenerIndex(View.OnTouchListener listener) {
		synchronized (mListenerUpdaterToken) {
			if (!_destroyed) {
				return _touchListeners.indexOf(listener);
			}

			return -1;
		}
	}

	public boolean isDrawingDisabled() {
		return _drawingDisabled;
	}

	/**
	 * Posts the invalidate to the view's message queue, so callers on any thread can request a
	 * redraw.
	 */
	public void refreshPanel() {
		post(new Runnable() {
			public void run() {
				invalidate();
			}
		});
	}

	public void removeKeyListener(KeyListener listener) {
		_keyListeners.remove(_keyListeners.indexOf(listener));
	}

	/**
	 * Also forgets the listener as the drag-pan or gesture control, so updateGestureListeners
	 * stops moving it to the end.
	 */
	public void removeTouchListener(View.OnTouchListener listener) {
		int i = _touchListeners.indexOf(listener);
		if (i >= 0) {
			_touchListeners.remove(i);
		}

		if (mDragPanListener == listener) {
			mDragPanListener = null;
		}

		if (mGestureListener == listener) {
			mGestureListener = null;
		}
	}

	public void resetPanel() {}

	public void setBackgroundRepeat() {
		Drawable d = getBackground();
		if( null != d && d instanceof BitmapDrawable ) {
			BitmapDrawable bd = (BitmapDrawable)d;
			bd.mutate(); // make sure that we aren't sharing state anymore
			bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}
	}

	protected void setBackgroundResourceId(Integer backgroundResourceId) {
		this.backgroundResourceId = backgroundResourceId;
	}

	/**
	 * Only a change is acted on. Turning tiling on sets repeat on the current background; turning
	 * it off just clears the flag that enableDrawing checks.
	 */
	public void setBackgroundTiled(boolean backgroundTiled){
		if(backgroundTiled != this.backgroundTiled){
			if(backgroundTiled)
				setBackgroundRepeat();

			this.backgroundTiled = backgroundTiled;
		}
	}

	public void setConsumeTouchEvent(boolean consumeTouchEvent) {
		_consumeTouchEvent = consumeTouchEvent;
	}

	protected void setDoubleTapped(boolean doubleTapped) {
		this.doubleTapped = doubleTapped;
	}

	protected void setFeatureClicked(boolean featureClicked) {
		this.featureClicked = featureClicked;
	}

	/**
	 * Math.round rounds halves up: 2.5 gives 3 and -2.5 gives -2.
	 */
	public void setImageDisplacement(double dx, double dy) {
		_displacementX = (int)Math.round(dx);
		_displacementY = (int)Math.round(dy);
	}

	public void setImageDisplacement(int dx, int dy) {
		_displacementX = dx;
		_displacementY = dy;
	}

	/**
	 * Registers a listener that marks featureClicked when the map fires "featureclicked" while the
	 * panel is visible; onTouchEvent reads it and resets it on ACTION_UP.
	 */
	public void setMap(final Map map) {
		_map = map;

		ActionListener singletappedlistener = new ActionListener() {
			@Override
			public boolean actionPerformed(Event e) {
				if(getVisibility() == View.VISIBLE) {
					if(e.getType().compareTo("featureclicked") == 0){
						setFeatureClicked(true);
					}
				}
				return false;
			}
		};
		_map.getEvents().register(singletappedlistener, "featureclicked");

		((Activity)getContext()).runOnUiThread(new Runnable(){

			@Override
			public void run() {
				// runOnUiThread builds the detector on the UI thread, at once if already there,
				// and the context must be an Activity for the cast above. Until it runs,
				// gestureDetector and gestureListener are null.
				gestureListener = new GestureListenerExtended();
				gestureDetector = new GestureDetector(map.getContext(), gestureListener);
				gestureListener.setEventDispatcher(map);
			}

		});

		if(_map.getDisableHardwareAcceleration())
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	protected void setPanelClicked(boolean panelClicked) {
		this.panelClicked = panelClicked;
	}

	protected void setSingleTapConfirmed(boolean singleTapConfirmed) {
		this.singleTapConfirmed = singleTapConfirmed;
	}

	protected void setSingleTapped(boolean singleTapped) {
		this.singleTapped = singleTapped;
	}

	public void setTriggerMapClick(boolean triggerMapClick) {
		_triggerMapClick = triggerMapClick;
	}

	public void setUpdateMatrix(Matrix matrix) {
		// Stores a copy, so later changes to the caller's matrix do not reach the panel.
		this.updateMatrix = new Matrix(matrix);
	}

	/**
	 * Records the listener as the drag-pan or gesture control when its class matches. It then
	 * moves each recorded control other than the listener just added to the end of the list,
	 * drag-pan first, then the gesture control. Because processMotionEvent walks backwards, these
	 * controls get the event before the listeners placed ahead of them. The add methods call it
	 * while holding the lock.
	 */
	public void updateGestureListeners(View.OnTouchListener listener, Class<?> gestureControlClass) {
		if (gestureControlClass != null) {
			if (gestureControlClass == DragPan.class) {
				mDragPanListener = listener;
			}

			if (gestureControlClass == GestureControl.class) {
				mGestureListener = listener;
			}
		}

		if (mDragPanListener != null && mDragPanListener != listener) {
			_touchListeners.remove(mDragPanListener);
			_touchListeners.add(mDragPanListener);
		}

		if (mGestureListener != null && mGestureListener != listener) {
			_touchListeners.remove(mGestureListener);
			_touchListeners.add(mGestureListener);
		}
	}

	/**
	 * Gesture callbacks only set flags or fire an event, and return false; the panel reads and
	 * clears the flags after each touch.
	 */
	class GestureListenerExtended extends GestureDetector.SimpleOnGestureListener {
		private boolean singleTapped = false;
		private boolean doubleTapped = false;
		private boolean singleTapConfirmed = false;
		private Map eventDispatcher = null;

		public boolean getDoubleTapped() {
			return doubleTapped;
		}

		public boolean getSingleTapConfirmed() {
			return singleTapConfirmed;
		}

		public boolean getSingleTapped() {
			return singleTapped;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			setDoubleTapped(true);
			return false;
		}

		/**
		 * The detector fires this after the double-tap timeout, outside the panel's touch handler,
		 * so it goes straight to the map as a "singletapconfirmed" event rather than setting a
		 * flag.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (eventDispatcher != null) {
				eventDispatcher.getEvents().trigger(new Event("singletapconfirmed", e, e.getX(), e.getY()));
			}
			return false;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			setSingleTapped(true);
			return false;
		}

		public void setDoubleTapped(boolean doubleTapped) {
			this.doubleTapped = doubleTapped;
		}

		public void setEventDispatcher(Map map) {
			eventDispatcher = map;
		}

		public void setSingleTapConfirmed(boolean triggered) {
			singleTapConfirmed = triggered;
		}

		public void setSingleTapped(boolean singleTapped) {
			this.singleTapped = singleTapped;
		}
	}
}
