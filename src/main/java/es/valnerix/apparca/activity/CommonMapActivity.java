/*
 * Base activity for map screens that fetch a route from the user's last known location to a
 * destination and show it as a drawn route plus a list of turn steps in a sliding drawer. A
 * subclass's requestDirections, reached from the route button or the drawer's refresh button,
 * calls getDirections, which hands MapRouteLauncher.fetchRoute a callback that ends in
 * handleRoute. handleRoute draws the route, fills the drawer through showDirections and then calls
 * the onDirectionsShown hook. hideDirections reverses the drawer and map sizing. The methods share
 * the drawer, the route button, the adapter, the cached handle height and the list of pending
 * operations.
 */
package es.valnerix.apparca.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.gsl_map_lib.geometry.Point;
import com.sylerio.android.dialog.DialogManager;
import com.sylerio.ops.OpsClient;
import com.sylerio.ops.operation.RestOperation;
import com.mapquest.android.maps.e0_2;

import es.valnerix.apparca.DialogUtils;
import es.valnerix.apparca.MapRouteLauncher;
import es.valnerix.apparca.R;
import es.valnerix.apparca.widget.CustomSlidingDrawer;
import geo.util.GeoUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({"InflateParams", "ClickableViewAccessibility"})
public abstract class CommonMapActivity extends StreetMapBaseActivity {

	// Shared by every instance; "#.#" keeps at most one decimal and drops a trailing zero, so 2.0
	// formats as "2".
	static DecimalFormat distanceFormat = new DecimalFormat("#.#");
	// Values above 1000 switch to km: 1500 gives "(1.5km)", while 1000 stays "(1000m)" and 850.7
	// truncates to "(850m)".
	private static String formatDistance(double distanceMeters) {
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		if (distanceMeters > 1000d) {
			sb.append(distanceFormat.format(distanceMeters / 1000d)).append("km");
		} else {
			sb.append((long) distanceMeters).append("m");
		}
		sb.append(")");
		return sb.toString();
	}
	
	// Above 59 seconds, whole minutes are written, then any remaining seconds: 125 gives "2m5s"
	// and 120 gives "2m". A value such as 59.5 still takes this path and gives "0m59s".
	private static String formatDuration(double timeSeconds) {
		StringBuilder sb = new StringBuilder();
		if (timeSeconds > 59d) {
			sb.append("").append((long) (timeSeconds / 60d)).append("m");
			double secondsPart = timeSeconds % 60d;
			if (secondsPart > 0d) {
				sb.append((long) secondsPart).append("s");
			}
		} else {
			sb.append((long) timeSeconds).append("s");
		}
		return sb.toString();
	}
	
	// One row of the drawer's step list, built and possibly merged in showDirections; iconResId is
	// 0 when the step's code has no icon mapping.
	static class DirectionStep {
		String text;
		double timeSeconds;
		double distanceMeters;
		int iconResId;
	}
	
	// setItems must run before the list asks for a count; showDirections sets items before calling
	// setAdapter.
	public static class DirectionsAdapter extends BaseAdapter {

		List<DirectionStep> items;
		Context context;
		
		public DirectionsAdapter(Context context) {
            this.context = context;
        }
		
		@Override
		public DirectionStep getItem(int position) {
			return items.get(position);
		}

		public void setItems(List<DirectionStep> items) {
	        this.items = items;
        }
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public long getItemId(int position) {
			// Rows have no identity of their own, so the position serves as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused and only its four fields are rewritten, so every field must
			// be set for each position.
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.directions_list_item, null);
			}
			DirectionStep item = getItem(position);
			((ImageView) convertView.findViewById(R.id.directions_list_item_icon)).setImageResource(item.iconResId);
			((TextView) convertView.findViewById(R.id.directions_list_item_text)).setText(item.text);
			((TextView) convertView.findViewById(R.id.directions_list_item_time)).setText(formatDuration(item.timeSeconds));
			((TextView) convertView.findViewById(R.id.directions_list_item_distance)).setText(formatDistance(item.distanceMeters));
			return convertView;
		}

	}
	
	// Pending REST operations, added and removed by OperationCallback. It is null after onDestroy,
	// which is why every access checks for null.
	ArrayList<RestOperation> operations = new ArrayList<RestOperation>();
	
	ImageView routeButton;
	CustomSlidingDrawer drawer;
	
	String mobileUserId;
	ScrollView scrollView;
	// Resting layout of the route button (bottom-right, buttonMargin on both sides), built in
	// requestLocation and restored by hideDirections on FreePlacesActivity.
	RelativeLayout.LayoutParams buttonParams;
	// Null until the drawer handle is first measured in showDirections, then reused; onCreate and
	// onDestroy reset it.
	Integer handleHeight;
	
	DirectionsAdapter adapter;
	
	RefreshListener refreshListener = new RefreshListener();
	
	// Holds the route result with the destination it was asked for and the location it started
	// from; RefreshListener compares that location to decide whether to refetch.
	static class Route {
		e0_2.c_2 routeInfo;
		double destinationX;
		double destinationY;
		Location userLocation;
	}

	// e is null when getDirections stops early on missing inputs, so only the dialog is shown.
	private void showDirectionsError(Exception e) {
		if (e != null) {
			Log.e("getDirections", e.getMessage(), e);
		}
		DialogUtils.showErrorAlert(CommonMapActivity.this,
				R.string.alert_dialog_title_error,
				R.string.alert_dialog_msg_directions_error,
				R.string.alert_dialog_button_ok);
	}
	
	// Runs from finish. Each pending operation gets release and serialize; entries are not removed
	// here.
	protected void cancelOperations() {
		if (operations != null) {
            for (RestOperation op : operations) {
                op.release();
                op.serialize();
            }
		}
    }
	
	// trackOperation must be given the operation before it completes, or the removal in the
	// terminal callbacks has nothing to match. Each terminal callback drops the operation from the
	// list first, then delegates to the subclass hook.
	abstract class OperationCallback implements OpsClient.Callback {
		
		RestOperation operation;
		
		public void trackOperation(RestOperation op) {
			this.operation = op;
			if (operations != null) {
				operations.add(operation);
			}
		}
		
		@Override
		public void onCancel() {
			if (operations != null) {
				operations.remove(operation);
			}
			// Cancellation is reported through onFinished, not onFailed.
			onFinished();
		}
		
		@Override
		public void onError(Object requestId, int code, String message, Throwable cause) {
			if (operations != null) {
				operations.remove(operation);
			}
			onFailed(requestId, code, message, cause);
		}
		
		@Override
		public void onSuccess(Object result) {
			if (operations != null) {
				operations.remove(operation);
			}
			onResult(result);
		}
		
		public abstract void onResult(Object result);
		public abstract void onFailed(Object requestId, int code, String message, Throwable cause);
		public abstract void onFinished();
	}
	
	private void showDisabledNotice() {
		CharSequence text = getString(R.string.directions_notification_disabled);
		Toast t = Toast.makeText(CommonMapActivity.this, text, Toast.LENGTH_LONG);
		t.show();
	}
	
	protected abstract void requestDirections(View view);

	// The button is disabled and a progress task started. Each of the three early exits cancels
	// that task, shows the error dialog and re-enables the button; on success, the callback
	// re-enables the button.
	public void getDirections(final View view, Double destinationX, Double destinationY, boolean toCar) {
		view.setEnabled(false);
		int requestId = progressDialog.startTask(R.string.alert_dialog_msg_loading_directions, null);

		Location userLocation;
		Point from;
		double destX, destY;
		DialogUtils.ResultCallback callback;
		DialogManager dialogManager;
		
		try {
			userLocation = getLocator().getLastKnownLocation();
			// A missing location or either destination coordinate is treated as a failure with no
			// exception to log.
			if (userLocation == null || destinationX == null || destinationY == null) {
				progressDialog.cancelRequest(requestId);
				showDirectionsError(null);
				view.setEnabled(true);
				return;
			}
		} catch (Exception e) {
			progressDialog.cancelRequest(requestId);
			showDirectionsError(e);
			view.setEnabled(true);
			return;
		}

		try {
			// The location is built as lon/lat in EPSG:4326 and reprojected only when the launcher
			// uses another projection.
			from = new Point(userLocation.getLongitude(), userLocation.getLatitude(), "EPSG:4326");
			if (!"EPSG:4326".equals(MapRouteLauncher.PROJECTION)) {
				from.changeProjection(MapRouteLauncher.PROJECTION);
			}
		} catch (Exception e) {
			progressDialog.cancelRequest(requestId);
			showDirectionsError(e);
			view.setEnabled(true);
			return;
		}

		// Runs on any result: it re-enables the button and closes the progress task. A null result
		// leaves the map unchanged and shows no error here.
		callback = new DialogUtils.ResultCallback() {
			@Override
			public void onHandle(Object result) {
				view.setEnabled(true);
				progressDialog.cancelRequest(requestId);
				if (result != null) {
					Route route = new Route();
					route.destinationX = destinationX;
					route.destinationY = destinationY;
					route.routeInfo = ((e0_2) result).d;
					route.userLocation = userLocation;
					handleRoute(route, false);
				}
			}
		};
		
		dialogManager = progressDialog;
		
		try {
			// fromX takes the point's Y and fromY its X, so the start reaches fetchRoute in (Y, X)
			// order while the destination passes as given.
			double fromX = from.getY();
			double fromY = from.getX();
			destX = destinationX;
			destY = destinationY;
			// The progress manager and requestId go along, so the fetch reports against the task
			// started above.
			MapRouteLauncher.fetchRoute(CommonMapActivity.this, fromX, fromY, destX, destY, toCar, callback, dialogManager, requestId);
		} catch (Exception e) {
			progressDialog.cancelRequest(requestId);
			showDirectionsError(e);
			view.setEnabled(true);
		}
	}
	

	
	// Hook for subclasses, called by handleRoute after the drawer is filled; it does nothing by
	// default.
	protected void onDirectionsShown() {
		
	}
	
	// route is set by showDirections, the same call that wires the refresh button, so it is set
	// before the first click.
	protected class RefreshListener implements View.OnClickListener {

		public Route route;
		
		@Override
		public void onClick(View view) {
			if (mapFacade != null) {
				Location userLocation = getLocator().getLastKnownLocation();
				if (userLocation == null) {
					DialogUtils.showSimpleDialog(CommonMapActivity.this, R.string.alert_dialog_title_warning,
									R.string.alert_dialog_msg_nolocationrefresh, R.string.alert_dialog_button_ok);
				} else {

					// If the user has not moved from where the current route started, no new
					// request is made.
					if (route.userLocation.equals(userLocation)) {
						return;
					}
					
					// The old route is cleared before the new request so the map does not show it
					// while loading.
					mapFacade.clearRoute();
					requestDirections(view);
				}
			}
		}
		
	}

	// The route is always cleared. The drawer and map are reset only while the drawer is visible.
	public void hideDirections() {
	
		mapFacade.clearRoute();
		
		if (drawer != null && drawer.getVisibility() == View.VISIBLE) {
			

			if (this instanceof ParkActivity) {
				routeButton.setVisibility(View.VISIBLE);
			}
			
			drawer.setVisibility(View.GONE);
			
			// After the drawer hides, the map is resized to the full container. A second listener
			// waits for the map panel to reach that height before re-centering, because the resize
			// takes effect in a later layout pass.
			drawer.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							getMap().resize(mapContainerParent.getWidth(), mapContainerParent.getHeight());

							getMap().getMainPanel().getViewTreeObserver().addOnGlobalLayoutListener(
									new ViewTreeObserver.OnGlobalLayoutListener() {
										@Override
										public void onGlobalLayout() {
												final int mapHeight = getMap().getMainPanel().getHeight();
												// Earlier passes may still report the old height;
												// only a matching height triggers the re-center and
												// removal.
												if (mapHeight == mapContainerParent.getHeight()) {
													getMap().moveTo(getMap().getCenter().clone());
													if (Build.VERSION.SDK_INT >= 16) {
														mapContainerParent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
													} else {
														mapContainerParent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
													}
												}
										}
									});
								
							// The outer listener unregisters after its first run, so the resize is
							// not repeated on every layout.
							if (Build.VERSION.SDK_INT >= 16) {
								mapContainerParent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							} else {
								mapContainerParent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							}
						}
					});
			drawer.close();
		}
		
		// This runs even when the drawer was already hidden, returning the button to its resting
		// spot.
		if (this instanceof FreePlacesActivity) {
			routeButton.setLayoutParams(buttonParams);
		}
	}

	public void showDirections(Route route) {
		// parse the result
		List<DirectionStep> steps = new ArrayList<DirectionStep>();
		DirectionStep waiting = null;
		// Only the first element of p is read, and its l list supplies the steps.
		for (e0_2.c_2.a_2.a_3 step : route.routeInfo.p.get(0).l) {
			// A new row starts when the step's h differs from the pending row's text; matching
			// consecutive steps fall to the else branch and merge.
			if (waiting == null || (!step.h.equals(waiting.text))) {
				if (waiting != null) {
					steps.add(waiting);
				}
				if (step.p > -1) {
					waiting = new DirectionStep();
					waiting.text = step.h;
					waiting.timeSeconds = step.a;
					// b is scaled by 1000 because the row stores meters for formatDistance.
					waiting.distanceMeters = step.b * 1000;
					// Codes are grouped onto drawables; any code not listed gets 0.
					switch (step.p) {
						case 0:
						case 18:
							waiting.iconResId = R.drawable.ic_route_directions_continue;
							break;
						case 1:
						case 16:
							waiting.iconResId = R.drawable.ic_route_directions_right_slight;
							break;
						case 2:
						case 10:
						case 12:
						case 14:
							waiting.iconResId = R.drawable.ic_route_directions_right;
							break;
						case 3:
							waiting.iconResId = R.drawable.ic_route_directions_right_sharp;
							break;
						case 4:
						case 8:
						case 9:
							waiting.iconResId = R.drawable.ic_route_directions_uturn;
							break;
						case 5:
							waiting.iconResId = R.drawable.ic_route_directions_left_sharp;
							break;
						case 6:
						case 11:
						case 13:
						case 15:
							waiting.iconResId = R.drawable.ic_route_directions_left;
							break;
						case 7:
						case 17:
							waiting.iconResId = R.drawable.ic_route_directions_left_slight;
							break;
						default:
							waiting.iconResId = 0;
					}
				}

			} else {
				// Example: two consecutive steps with the same text and (a, b) of (30, 0.25) and
				// (45, 0.5) become one row showing "1m15s" and "(750m)".
				waiting.timeSeconds += step.a;
				waiting.distanceMeters += step.b * 1000;
			}
		}
		// add last direction
		if (waiting != null) {
			steps.add(waiting);
		}
		
		View contentView = drawer.getContent();

		// The first call builds the list, its non-selectable footer, the close and refresh buttons
		// and the touch handler; later calls only swap in the new steps.
		if (adapter == null) {
			ListView listView = (ListView) contentView.findViewById(R.id.directions_list);
			// The footer is added before setAdapter, which older ListView versions require.
			listView.addFooterView(getLayoutInflater().inflate(R.layout.directions_list_footer, null), null, false);
			adapter = new DirectionsAdapter(CommonMapActivity.this);
			adapter.setItems(steps);
			listView.setAdapter(adapter);
			
			ImageView closeButton = (ImageView) contentView.findViewById(R.id.directions_close);
			closeButton.setClickable(true);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideDirections();
				}
			});

			ImageView refreshButton = (ImageView) contentView.findViewById(R.id.directions_refresh);
			refreshButton.setClickable(true);
			refreshButton.setOnClickListener(refreshListener);

			// On touch down, the list stops its parent and the scroll view from intercepting, so
			// it can scroll inside the drawer. On touch up, the parent may intercept again. Every
			// event is passed to the list itself and consumed.
			listView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					switch (action) {
					case MotionEvent.ACTION_DOWN:
						// disallow father ScrollView and SlideDrawer to  intercept touch events
						v.getParent().requestDisallowInterceptTouchEvent(true);
						if (scrollView != null) {
							scrollView.requestDisallowInterceptTouchEvent(true);
						}
						break;
					case MotionEvent.ACTION_UP:
						// Allow Drawer to intercept touch events after leaving list
						v.getParent().requestDisallowInterceptTouchEvent(false);
						if (scrollView != null) {
							scrollView.requestDisallowInterceptTouchEvent(true);
						}
					}
					// Handle ListView touch events
					v.onTouchEvent(event);
					return true;
				}
			});
		} else {	
			adapter.setItems(steps);
			adapter.notifyDataSetChanged();
		}
		// Updated on every call so a refresh compares against the route now shown.
		refreshListener.route = route;
		
		((TextView) contentView.findViewById(R.id.directions_list_footer_time)).setText(formatDuration(route.routeInfo.a));
		((TextView) contentView.findViewById(R.id.directions_list_footer_distance)).setText(formatDistance(route.routeInfo.b * 1000d));
		
		TextView copyrightView = (TextView) findViewById(R.id.directions_copyright);
		copyrightView.setText(GeoUtils.htmlToSpannable(getString(R.string.directions_copyright)));
		copyrightView.setMovementMethod(LinkMovementMethod.getInstance());
		
		// On FreePlacesActivity the button is lifted above the drawer handle, e.g. a margin of 16
		// and a handle of 48 give a bottom margin of 64. The first time, the handle is measured
		// after the drawer's next layout (API 11+ only); after that, the cached height is used.
		if (this instanceof FreePlacesActivity) {
			if (handleHeight == null) {
				if (Build.VERSION.SDK_INT >= 11) {
					drawer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
						@SuppressWarnings("deprecation")
						@Override
						public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
								int oldRight, int oldBottom) {
							if (drawer.getVisibility() == View.VISIBLE) {
								handleHeight = drawer.getHandle().getMeasuredHeight();
								RelativeLayout.LayoutParams moveLayoutParams = new RelativeLayout.LayoutParams(
										ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
								moveLayoutParams.rightMargin = buttonMargin;
								moveLayoutParams.bottomMargin = buttonMargin + handleHeight;
								moveLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
								moveLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
								routeButton.setLayoutParams(moveLayoutParams);
							}
							// Removed after the first layout change whether or not the drawer was
							// visible, so it runs once.
							drawer.removeOnLayoutChangeListener(this);
						}
					});
				}
			} else {
				RelativeLayout.LayoutParams moveLayoutParams = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				moveLayoutParams.rightMargin = buttonMargin;
				moveLayoutParams.bottomMargin = buttonMargin + handleHeight;
				moveLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				moveLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				routeButton.setLayoutParams(moveLayoutParams);
			}
		}
		// After the drawer shows, the map height shrinks by half the handle height, e.g. a
		// container of 800 with a handle of 60 gives 770. The map re-centers once its panel
		// reaches that height.
		drawer.setVisibility(View.VISIBLE);
		drawer.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						getMap().resize(mapContainerParent.getWidth(), mapContainerParent.getHeight() - drawer.getHandle().getMeasuredHeight()/2);

						getMap().getMainPanel().getViewTreeObserver().addOnGlobalLayoutListener(
								new ViewTreeObserver.OnGlobalLayoutListener() {
									@Override
									public void onGlobalLayout() {
										final int mapHeight = getMap().getMainPanel().getHeight();
										if (mapHeight == (mapContainerParent.getHeight() - drawer.getHandle().getMeasuredHeight()/2)) {
											getMap().moveTo(getMap().getCenter().clone());
											if (Build.VERSION.SDK_INT >= 16) {
												mapContainerParent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
											} else {
												mapContainerParent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
											}
										}
									}
								});
						
						if (Build.VERSION.SDK_INT >= 16) {
							mapContainerParent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						} else {
							mapContainerParent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					}
				});
		
		// On ParkActivity the route button hides while directions are open; hideDirections shows
		// it again.
		if (this instanceof ParkActivity) {
			routeButton.setVisibility(View.GONE);
		}
	}
	
	// Any exception while drawing or filling the drawer ends in the error dialog. getDirections
	// always passes temp as false.
	public void handleRoute(Route route, boolean temp) {
		try {
			mapFacade.drawRoute(getApplicationContext(), route.routeInfo.k.b, temp, selectStrategy);
			onZoomChanged();
			showDirections(route);
			onDirectionsShown();
		} catch (Exception e) {
			showDirectionsError(e);
		}
	}

	@Override
	public void finish() {
		cancelOperations();
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mobileUserId = application.opsClient.getMobileUserId();
		handleHeight = null;
		
		DialogUtils.requireLogin(this);
	}
	
	@Override
	protected void onDestroy() {

        // operations is nulled so callbacks that arrive later skip the list through their null
        // checks. The static formatter is replaced and the view references are dropped.
        if (operations != null) {
        	operations.clear();
        }
        operations = null;
		
		routeButton = null;
		drawer = null;
		mobileUserId = null;
		scrollView = null;
		buttonParams = null;
		handleHeight = null;
		distanceFormat = new DecimalFormat("#.#");
		adapter = null;
		refreshListener = null;
		
		super.onDestroy();
	}

	// The drawer is looked up only through this overload. The content listener consumes every
	// touch on the drawer content, so it is not passed on.
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		drawer = (CustomSlidingDrawer) findViewById(R.id.sliding_drawer);
		findViewById(R.id.sliding_drawer_content).setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
	}
	
	// The route button is created once the location request starts. It starts hidden, and a click
	// requests directions only when the map has a user location; otherwise a toast is shown.
	@Override
	protected void requestLocation() {
		super.requestLocation();
		buttonParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonParams.rightMargin = buttonParams.bottomMargin = buttonMargin;
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		routeButton = new ImageView(CommonMapActivity.this);
		routeButton.setImageResource(R.drawable.btn_route);
		routeButton.setLayoutParams(buttonParams);
		routeButton.setClickable(true);
		routeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			    if (mapFacade.getUserLocation() != null) {
					requestDirections(view);
				} else {
					showDisabledNotice();
				}
			}
		});
		
		drawerContainer.addView(routeButton);
		addContainerView(routeButton);
		
		routeButton.setVisibility(View.GONE);
	}
}
