/*
 * Shows free parking places around the map center as selectable map features and keeps them
 * refreshed. The first load waits for two things: the new-features dialog being dismissed and the
 * location permission being resolved. Whichever comes second calls refreshFreePlaces, which may
 * wait up to 15 seconds for a first user fix before loadFreePlaces sends a SpacesRequest. The
 * results are turned into a GeoJSON collection by showFreePlaces. A background RefreshThread polls
 * refreshState and posts SUCCESS or FAIL messages to ActivityHandler, which updates the timestamp
 * bar on the UI thread and resets the state so that the next poll triggers a new load. Selection
 * is tracked both as a Feature and as its id, so it can be restored after each reload.
 */
package es.valnerix.apparca.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.FeatureTypeGraphicConf;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.layer.Vector;

import com.sylerio.ops.operation.SpacesOperation;

import es.valnerix.apparca.DialogUtils;
import es.valnerix.apparca.MapRouteLauncher;
import es.valnerix.apparca.R;
import es.valnerix.apparca.widget.DialogTag;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import geojson.FeatureCollection;
import geojson.GeoJsonException;
import geojson.GeoJsonFeature;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class FreePlacesActivity extends CommonMapActivity {

	/**
	 * Values of refreshState: NONE makes the refresh thread start a load, LOADING makes it poll
	 * again after one second, LOADED reports success, and ERROR reports failure.
	 */
	static int STATE_NONE = 0, STATE_LOADING = 1, STATE_LOADED = 2, STATE_ERROR = -1;
	/**
	 * Number of icon levels, read from a config integer in onCreate; feature types and info-dialog
	 * rows are built for levels 1 to maxLevels.
	 */
	protected int maxLevels;

	//the FreePlaces feature which is currently selected by the user
	protected Feature selectedFreePlace;
	//the id of the currently selected feature so that it can be re-selected automatically when the free places are reloaded
	protected String selectedFeatureId;
	//the geometry of the selected feature, kept while directions are shown
	protected Geometry selectedGeometry;

	//should the loading indicator be shown when reloading manually?
	protected boolean showLoadingOnRefresh;
	//should the loading indicator be shown when reloading in the background?
	protected boolean showLoadingOnBackground;

	//screen elements
	protected View notifBar;
	//the route button, shown while a free place is selected
	protected View featureButton;
	protected TextView timestampView;

	/**
	 * Layer that receives the free-place features; it is also the layer moved to the top whenever
	 * the order is adjusted.
	 */
	Vector freePlacesLayer;
	Vector userLocationLayer;

	/**
	 * Created lazily and started once by updateRefreshThread; after that it is only woken by
	 * interrupts.
	 */
	protected RefreshThread refreshThread;

	//helpers
	protected SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	/**
	 * has the info dialog for new features been dismissed?
	 */
	protected boolean newFeaturesShown = false;
	/**
	 * set once the location permission has been resolved; the queries start when this and
	 * newFeaturesShown are both set.
	 */
	protected boolean locationPermissionResolved = false;
	/**
	 * used to avoid executing callbacks or updates when this activity has been destroyed
	 */
	boolean freePlacesDestroyed = false;

	/**
	 * Non-null only while the first-location wait is pending; cancelLocationTimeout clears it.
	 */
	Handler timeoutHandler = null;
	/**
	 * the progress dialog for obtaining the user position
	 */
	protected int locationDialogId = -1;

	/**
	 * Used as the progress dialog's handler class: while the dialog is shown, it also shows a
	 * background view inside the activity layout. attach must run before show or hide, because it
	 * looks up that view.
	 */
	public static class FreePlacesOverlay extends DialogTag {
		View background;

		@Override
		public void hide() {
			background.setVisibility(View.GONE);
			super.hide();
		}

		@Override
		public void attach(Activity _activity) {
			super.attach(_activity);

			// let touches outside reach the activity, without dimming or blurring it
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
			// With these flags cleared, the map behind the overlay stays at full brightness, and
			// FLAG_NOT_TOUCH_MODAL lets touches outside the dialog window reach the map.
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

			background = _activity.findViewById(R.id.freeplaces_dialog_visible_background); 
		}

		@Override
		public void show() {
			background.setVisibility(View.VISIBLE);
			super.show();
		}
	}

	/**
	 * Static so the same dialog can be reused on later clicks; onDestroy clears it.
	 */
	private static Dialog infoDialog;

	/**
	 * Registers one graphic type per zone kind and level, such as "freePlacesESRO3", and creates
	 * the free places layer. It then routes map clicks and feature touches to selectFeature.
	 */
	@Override
	protected void setupLayers() {
		super.setupLayers();

		View mapTip = View.inflate(this, R.layout.freeplaces_maptip, null);

		//dynamic icons
		for (int i = 1; i <= maxLevels; i++) {
			// Both types share the same maptip view; showMapTip fills it from the touched
			// feature's attributes.
			addFreePlaceType("freePlacesESRO", "ic_freeplace_esro_", mapTip, i);
			addFreePlaceType("freePlacesESRE", "ic_freeplace_esre_", mapTip, i);
		}

		freePlacesLayer = new Vector("freePlaces");
		getFacade().applyStyleHandler(freePlacesLayer);
		getFacade().getMapFacade().getMap().addLayer(freePlacesLayer);
		freePlacesLayer.addStrategy(selectStrategy);
		// Clicking empty map space unselects features in the layer, which matches the map-click
		// branch of the handler clearing the selection.
		freePlacesLayer.setUnselectFeaturesOnMapClick(true);

		//event handlers
		final String eventName = getString(R.string.constant_wmsclient_eventFeatureTouched);
		final String eventClick = getString(R.string.constant_wmsclient_eventMapClicked);
		ActionListener handler = new ActionListener() {
			@Override
			public boolean actionPerformed(Event event) {
				// A map click is checked first and clears the selection even without an event
				// object; a feature touch is only acted on when it carries a Feature.
				if (event.getType().compareTo(eventClick) == 0) {
					//a click on the map clears the selection
					selectFeature(null);
				} else if (event.getObject() != null) {
					if ((event.getType().compareTo(eventName)) == 0) {										
						selectFeature((Feature) event.getObject());
					}
				}
				return false;
			}
		};
		getFacade().getMapFacade().getMap().getEvents().register(handler, eventName);
		getFacade().getMapFacade().getMap().getEvents().register(handler, eventClick);
	}

	/**
	 * Does nothing while the dialog is already showing. It is rebuilt when there is none or when
	 * its owner is not this activity, so a dialog belonging to an earlier instance is never
	 * reused.
	 */
	private void showInfoDialog() {
		if (infoDialog!=null && infoDialog.isShowing()) return;
		if (infoDialog == null || infoDialog.getOwnerActivity() != FreePlacesActivity.this) {
			AlertDialog.Builder builder = new AlertDialog.Builder(FreePlacesActivity.this);

			LayoutInflater inflater = LayoutInflater.from(this);
			View content = inflater.inflate(R.layout.freeplaces_info, null);
			TableLayout table = (TableLayout) content.findViewById(R.id.freeplaces_info_table);
			String message = getString(R.string.freeplaces_info_free_place); 
			//dynamic icons
			for (int i = 1; i <= maxLevels; i++) {
				View row = inflater.inflate(R.layout.freeplaces_info_row, null);
				((ImageView) row.findViewById(R.id.freeplaces_info_row_icon)).setImageResource(getDrawableId(FreePlacesActivity.this, "ic_freeplace_selected_" + i));
				((TextView) row.findViewById(R.id.freeplaces_info_row_text)).setText(String.format(message, i));
				// Inserting at index i - 1 keeps the rows in level order, ahead of any rows the
				// layout already holds.
				table.addView(row, i - 1);
			}
			DialogUtils.setDialogContentView(builder, content);
			builder.setTitle(R.string.freeplaces_info_title);


			builder.setPositiveButton(R.string.alert_dialog_button_ok,
					new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}}
					);

			infoDialog = builder.create();
			infoDialog.setCanceledOnTouchOutside(false);
		}
		infoDialog.show();
	}

	/**
	 * The start of loading is gated on this dialog: if the user has hidden it before, the
	 * dismissal path runs at once.
	 */
	private void showNewFeaturesDialog() {
		if (application.isFreePlacesDialogHidden()) {
			onNewFeaturesDismissed();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(FreePlacesActivity.this);

		LayoutInflater inflater = LayoutInflater.from(this);
		View content = inflater.inflate(R.layout.freeplaces_new_features, null);

		final CheckBox checkBox = (CheckBox) content.findViewById(R.id.freeplaces_new_features_checkbox);

		DialogUtils.setDialogContentView(builder, content);
		builder.setTitle(R.string.freeplaces_new_features);


		builder.setPositiveButton(R.string.alert_dialog_button_ok,
				new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Ticking the checkbox stores the choice, so later visits go straight to
				// onNewFeaturesDismissed.
				if (checkBox.isChecked()) {
					application.hideFreePlacesDialog();
				}
				onNewFeaturesDismissed();
				dialog.dismiss();
			}}
				);

		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

	}

	/**
	 * Type names join the prefix and the level, so level 2 of "freePlacesESRE" becomes
	 * "freePlacesESRE2"; the selected icon depends only on the level.
	 */
	private void addFreePlaceType(String typeName, String iconPrefix, View maptip, int level) {
		FeatureTypeGraphicConf fTConf = new FeatureTypeGraphicConf(typeName + level, 
				getDrawableId(FreePlacesActivity.this, iconPrefix + level), 
				getDrawableId(FreePlacesActivity.this, "ic_freeplace_selected_" + level), "TOP", "TOP");
		fTConf.setMapTipContent(maptip);
		fTConf.setMapTipAdjustToGeometry(true);
		getFacade().getMapFacade().addFeatureType(fTConf);
	}

	/**
	 * Looks up a drawable by name at run time; Resources.getIdentifier returns 0 when no such
	 * drawable exists.
	 */
	public static int getDrawableId(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	//load the free places around the map center
	private void loadFreePlaces(boolean showProgressDialog, boolean clear) {
		// Checked first so callbacks arriving after onDestroy cannot start new requests.
		if (freePlacesDestroyed) return; //this activity has been destroyed, no more updates
		// LOADING stops the refresh thread from starting a second load while this one is in
		// flight.
		setRefreshState(STATE_LOADING);
		// Deactivating parks the refresh thread in its inactive wait until something sets it
		// active again.
		if (isRefreshActive()) setActive(false);

		//use the map center (if available)
		double[] mapCenter = null;
		// The map center is in EPSG:4326 as x then y, so index 0 is the longitude and index 1 the
		// latitude; without a center no request is sent.
		if (mapFacade != null)
			mapCenter = mapFacade.getMapCenterInProjection("EPSG:4326");
		if (mapCenter != null){
			Double latitude = mapCenter[1];
			Double longitude = mapCenter[0];
			OperationCallback callback = new FreePlacesCallback(FreePlacesActivity.this);
			// Pending operations are cancelled so that only the newest request is tracked by the
			// callback.
			if(operations.size()>0){
				cancelOperations();
			}

			SpacesOperation.SpacesRequest req = new SpacesOperation.SpacesRequest(mobileUserId,
					maxLevels, latitude, longitude);
			// -1 tells startDetail that no progress message is to be shown.
			int progressStringRes = showProgressDialog ? R.string.alert_dialog_msg_loading : -1;
			callback.trackOperation(application.opsClient.startDetail(progressDialog, callback, progressStringRes, req));
		}
	}

	//timeout on user location -- needed if we do not get a location quickly enough
	protected void startLocationTimeout(){
		// The Handler is bound to the calling thread's looper, so the timeout runnable runs there;
		// the delay is 1000 * 15 = 15000 ms.
		timeoutHandler = new Handler();
		timeoutHandler.postDelayed(new Runnable(){
			@Override
			public void run() {
				DialogUtils.showToast(FreePlacesActivity.this, R.string.alert_dialog_msg_waiting_location_error_msg, Toast.LENGTH_LONG);
				dismissTaskDialog(locationDialogId);
				loadFreePlaces(showLoadingOnBackground, false);
				locationDialogId = -1;
				cancelLocationTimeout();
			}
		}, 1000*15);//wait max 15 seconds for location
	}

	/**
	 * Waits for a first fix only when the locator is running, at least one enabled non-passive
	 * provider exists and the map has no user location yet. Otherwise it loads at once; showMarker
	 * or the timeout finishes the waiting path.
	 */
	protected void refreshFreePlaces(){ 
		if (locationActive){
			LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
			List<String> providers = locationManager.getProviders(true);
			// The passive provider only relays fixes produced by other providers, so it is not
			// counted as a source worth waiting for.
			if (providers != null && providers.contains("passive"))
				providers.remove("passive");
			// Cancelling the waiting dialog closes the whole screen, not just the wait.
			if ((getLocator().isRunning()) && (providers != null) && providers.size()>0 &&  !mapFacade.hasUserLocation()){ 				
				//wait for initial location (the rest of the execution is handled in showMarker()) 								
				locationDialogId =
						showDialog(R.string.alert_dialog_msg_waiting_location,
								new DialogInterface.OnCancelListener(){
							@Override
							public void onCancel(DialogInterface dialog) {
								cancelLocationTimeout();
								finish();
							}							

						});
				startLocationTimeout();
				return;
			} 
		}
		//refresh regardless of location
		loadFreePlaces(showLoadingOnBackground, false);
	}

	/**
	 * For a point geometry the bounds' minimum corner is the point itself, so minY and minX give
	 * its latitude and longitude. The geometry is kept in selectedGeometry so directions can still
	 * be requested after a reload has cleared selectedFreePlace.
	 */
	@Override
	protected void requestDirections(View view) {
		//get the coordinates of the selected feature
		Double lat = null;
		Double lon = null;
		if (selectedFreePlace != null) {
			Geometry geom = selectedFreePlace.getGeometry(MapRouteLauncher.PROJECTION);
			Extent bounds = geom.getBounds();
			lat = bounds.getMinY();
			lon = bounds.getMinX();
			selectedGeometry = geom;
		}
		else if (selectedGeometry != null) { //returning from route
			// Reached when no feature is selected but hideDirections has not yet cleared the
			// stored geometry.
			Extent bounds = selectedGeometry.getBounds();
			lat = bounds.getMinY();
			lon = bounds.getMinX();
		}
		super.getDirections(view, lat, lon, false);
	}

	/**
	 * Moves the free places layer last so it ends up above the user location layer.
	 */
	@Override
	protected void onDirectionsShown() {
		//keep the user location and the free places on top
		if (userLocationLayer == null)
			userLocationLayer = (Vector) getFacade().getMapFacade().getMap().getLayerByName("userLocation");
		if (userLocationLayer != null) 
			getFacade().moveLayerToTop(userLocationLayer);
		getFacade().moveLayerToTop(freePlacesLayer);
	}

	/**
	 * Forgets the stored destination so requestDirections cannot reuse it later.
	 */
	@Override
	public void hideDirections() {
		selectedGeometry = null;
		super.hideDirections();
	}

	/**
	 * Reports true only once the map holds a user location, not while a fix is still being
	 * requested.
	 */
	@Override
	public boolean isLocating() {
		return mapFacade.hasUserLocation();
	}

	/**
	 * Uses the stale icon when the fix is not up to date. A pending wait dialog (id above -1)
	 * means refreshFreePlaces is waiting for this first fix, so the load happens here.
	 */
	@Override
	public void showMarker(Location location, boolean uptodate) {
		mapFacade.showUserLocationFromLocationWithStrategy(getApplicationContext(), location,
				uptodate?R.drawable.ic_user_normal:R.drawable.ic_user_stale, selectStrategy, true);
		if (locationDialogId>-1) {
			//location received: load, close the dialog and cancel the timeout
			loadFreePlaces(showLoadingOnBackground, false);
			dismissTaskDialog(locationDialogId);
			locationDialogId = -1;
			cancelLocationTimeout();
		}
	}

	/**
	 * Covers the type names built in showFreePlaces for levels 1 to 5; any other type falls back
	 * to the route start icon.
	 */
	@Override
	protected int getStartIconResource(String type, boolean selected) {
		switch(type){
		case "freePlacesESRE1":
			return selected?R.drawable.ic_freeplace_selected_1:R.drawable.ic_freeplace_esre_1;
		case "freePlacesESRE2":
			return selected?R.drawable.ic_freeplace_selected_2:R.drawable.ic_freeplace_esre_2;
		case "freePlacesESRE3":
			return selected?R.drawable.ic_freeplace_selected_3:R.drawable.ic_freeplace_esre_3;
		case "freePlacesESRE4":
			return selected?R.drawable.ic_freeplace_selected_4:R.drawable.ic_freeplace_esre_4;
		case "freePlacesESRE5":
			return selected?R.drawable.ic_freeplace_selected_5:R.drawable.ic_freeplace_esre_5;
		case "freePlacesESRO1":
			return selected?R.drawable.ic_freeplace_selected_1:R.drawable.ic_freeplace_esro_1;
		case "freePlacesESRO2":
			return selected?R.drawable.ic_freeplace_selected_2:R.drawable.ic_freeplace_esro_2;
		case "freePlacesESRO3":
			return selected?R.drawable.ic_freeplace_selected_3:R.drawable.ic_freeplace_esro_3;
		case "freePlacesESRO4":
			return selected?R.drawable.ic_freeplace_selected_4:R.drawable.ic_freeplace_esro_4;
		case "freePlacesESRO5":
			return selected?R.drawable.ic_freeplace_selected_5:R.drawable.ic_freeplace_esro_5;
		default:
			return R.drawable.ic_route_start;
		}
	}

	//display the free place spaces returned by the server on the map
	public void showFreePlaces(SpacesOperation.SpacesResponse.SpacesResult spacesResult) throws GeoJsonException, JSONException {
		// The old Feature object is dropped because removeAllFeatures replaces every feature; only
		// selectedFeatureId survives for reselection.
		if(selectedFreePlace!=null) {
			selectedFreePlace = null;
		}
		freePlacesLayer.removeAllFeatures();

		// An empty or missing result clears a remembered selection id, refreshes the map and hides
		// the route button.
		if (spacesResult == null || spacesResult.spaces == null 
				|| spacesResult.spaces.items == null || spacesResult.spaces.items.length == 0){
			//no free places found, forget the previous selection
			if(selectedFreePlace==null) {
				if (selectedFeatureId != null){
					getFacade().getMapFacade().getMap().refreshMap();
					selectedFeatureId = null;
					featureButton.setVisibility(View.GONE);
				}
			}
			return;
		}

		FeatureCollection freePlacesFeatureCollection = new FeatureCollection();
		for (SpacesOperation.SpacesResponse.SpacesResult.Space s : spacesResult.spaces.items)
		{
			//create geoJsonFeature
			GeoJsonFeature freePlaceFeature = new GeoJsonFeature();

			// GeoJSON positions are longitude first, then latitude.
			JSONArray coordinates = new JSONArray();
			coordinates.put(s.longitude);
			coordinates.put(s.latitude);

			JSONObject geometry = new JSONObject();
			geometry.put("type", "Point");
			geometry.put("coordinates", coordinates);
			freePlaceFeature.setGeometry(geometry);
			freePlaceFeature.setId(s.spaceId);
			freePlaceFeature.setProperty(getString(R.string.constant_wmsclient_geoJSONStringSelectable), true);
			//set feature icon based on minutes elapsed
			int minutes = s.minutesSince(spacesResult); 
			// Clamps the age to the icon levels 1 to 5: 7 becomes 5, a negative value becomes 5
			// and 0 becomes 1.
			if (minutes < 0 || minutes > 5) minutes = 5;
			else if (minutes < 1) minutes = 1;
			// A resident zone uses the ESRO type and any other zone uses ESRE, so a 3-minute
			// resident place becomes "freePlacesESRO3".
			String freePlaceLayerName = DialogUtils.isResidentZone(s.zone).booleanValue()?"freePlacesESRO" + minutes:"freePlacesESRE" + minutes;
			freePlaceFeature.setProperty(getString(R.string.constant_wmsclient_geoJSONStringType), freePlaceLayerName);

			//add attributes that later will be displayed on the maptip 
			freePlaceFeature.setProperty("zone",s.zone);
			freePlaceFeature.setProperty("time",s.getSpaceTime());

			freePlacesFeatureCollection.addFeature(freePlaceFeature);
		}

		freePlacesFeatureCollection.setCrs("EPSG:4326");
		JSONObject geoJSONfreePlaces = freePlacesFeatureCollection.getJSONObject();

		getFacade().getMapFacade().addGeoJSON(geoJSONfreePlaces, "freePlaces", false);

		// The user location layer is looked up by name once and cached.
		if (userLocationLayer == null)
			userLocationLayer = (Vector) getFacade().getMapFacade().getMap().getLayerByName("userLocation");

		if (userLocationLayer != null) {
			getFacade().moveLayerToTop(userLocationLayer);
		}

		// Moved after the user location layer so that free places are drawn on top of it.
		getFacade().moveLayerToTop(freePlacesLayer);

		// Reselects the feature whose id matches the one remembered before the reload, and shows
		// the route button again through selectFeature.
		if (selectedFeatureId!=null){
			if (freePlacesLayer!=null){
				int numFeatures = freePlacesLayer.getNumFeatures();
				Feature feature;
				for (int i = 0; i < numFeatures; i++) {
					feature = freePlacesLayer.getFeature(i);
					if (feature != null && feature.getId().compareTo(selectedFeatureId) == 0) {
						selectedFreePlace = feature;
						feature.select();
						selectFeature(selectedFreePlace);
						break;
					}
				}
			}
		}
		//nothing selected, make sure there's no reference to a feature
		if(selectedFreePlace == null && selectedFeatureId!=null){
			// The remembered place is no longer among the results, so the map is redrawn to drop
			// its selected look and the id is forgotten.
			getFacade().getMapFacade().getMap().refreshMap();
			selectedFeatureId = null;
			featureButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Removes every pending runnable, so a timeout that has not yet fired never runs.
	 */
	protected void cancelLocationTimeout(){
		if (timeoutHandler!=null){
			timeoutHandler.removeCallbacksAndMessages(null);
			timeoutHandler = null;
		}
	}

	@Override
	protected boolean shouldShowLoading() {
		return application.isFreePlacesDialogHidden();
	}

	/**
	 * Only SUCCESS and FAIL are sent, as Message.what values taken from their ordinals.
	 */
	protected enum RefreshStatus {
		SUCCESS, FAIL, IDLE, WAITING_RESPONSE
	}

	/**
	 * The thread only runs its loop when the screen is active and not stopped.
	 */
	protected boolean isRefreshActive() {
		synchronized (refreshLock) {
			return (active && !stopped);
		}
	}

	/**
	 * Boxed so it can be used as a monitor by the refresh thread and by setRefreshState.
	 */
	Integer refreshState = STATE_NONE;

	protected class RefreshThread extends HandlerThread {
		/**
		 * Volatile so the refresh thread sees cancel() from the UI thread on its next check.
		 */
		volatile boolean cancelled = false;
		public RefreshThread(String name){
			super(name);
		}

		int getUpdateIntervalResId() {
			return R.string.config_freeplaces_updateInterval;
		}

		boolean isActive() {
			synchronized (refreshLock) {
				return active && !stopped;
			}
		}

		/**
		 * Reading NONE also starts a load, which moves the state to LOADING; the returned value is
		 * the state as it was before that call. After destruction it reports ERROR without
		 * loading.
		 */
		int getRefreshState() {
			synchronized (refreshState) {
				if (freePlacesDestroyed) return STATE_ERROR; //do not perform request, this activity has been destroyed
				int state = refreshState;
				if (refreshState == STATE_NONE)
					loadFreePlaces(showLoadingOnBackground, false);
				return state;
			}
		}

		public void cancel() {
			cancelled = true;
		}

		/**
		 * Sleeps until interrupted; updateRefreshThread and stopRefreshThread interrupt the thread
		 * to wake it.
		 */
		void sleepForever() {
			pause(Long.MAX_VALUE);
		}

		/**
		 * An interrupt just ends the sleep early; the caller's loop then checks cancelled and
		 * isActive again.
		 */
		void pause(long duration) {
			try {
				HandlerThread.sleep(duration);
			} catch (InterruptedException e) {
				//thread interrupted
			}
		}

		/**
		 * Each pass reads the state and either reports FAIL or SUCCESS and waits one update
		 * interval, or polls again after one second while a load is pending. Between passes it
		 * parks until the screen is active again.
		 */
		@Override
		public void run() {
			if (cancelled) return;
			// The config value is in seconds; "30" gives 30 * 1000 = 30000 ms.
			long updateInterval = Long.parseLong(getString(getUpdateIntervalResId())) * 1000L;
			int state;
			while (!cancelled) {
				state = getRefreshState();
				if (cancelled) break; //immediately stop thread if cancelled prior to updating

				Handler handler;
				if (state == STATE_ERROR) {
					handler = refreshHandler;
					if (handler != null) {
						handler.sendEmptyMessage(RefreshStatus.FAIL.ordinal());
						pause(updateInterval);
					}
				} else if (state != STATE_LOADED) { //STATE_NONE or STATE_LOADING
					// A load is pending, so the state is checked again shortly.
					pause(1000);
				} else {
					handler = refreshHandler;
					if (handler != null) { //send message to UI thread so it updates text
						handler.sendEmptyMessage(RefreshStatus.SUCCESS.ordinal());
						pause(updateInterval);
					}
				}
				if (cancelled) break;
				//wait until the thread is active
				while (!cancelled && !isActive()) {
					// Loops because an interrupt can arrive while the screen is still inactive.
					sleepForever();
				}
			}
		}
	};

	protected RefreshThread createRefreshThread() {
		return new RefreshThread("FreePlacesRefreshThread");
	}

	/**
	 * Only starts or wakes the thread when turning active, and only if the screen is both active
	 * and not stopped.
	 */
	protected void updateRefreshThread(boolean active) {
		if (!active || freePlacesDestroyed) return;
		synchronized (refreshLock) {
			if (!this.active || stopped) return;
			if (refreshThread == null)
				refreshThread = createRefreshThread();
			// A thread that has already started is only interrupted, never started a second time.
			if (refreshThread.getState().equals(Thread.State.NEW))
				refreshThread.start();
			else
				refreshThread.interrupt();
		}
	}

	//used for interplay with main UI thread
	/**
	 * the last update time in milliseconds, Long.MIN_VALUE if there is none
	 */
	protected Long lastUpdateTime = Long.MIN_VALUE;

	/**
	 * Written only under refreshLock, and read there as well.
	 */
	protected Boolean stopped = false;
	protected Boolean active = false;
	private final Object refreshLock = new Object();
	/**
	 * Receives the refresh thread's messages and hands them to handleRefreshMessage;
	 * stopRefreshThread sets it to null.
	 */
	protected ActivityHandler refreshHandler = new ActivityHandler(this);

	/**
	 * The refresh thread is only touched when the value actually changes.
	 */
	protected void setActive(boolean active){
		synchronized (refreshLock) {
			if (this.active != active) {
				this.active = active;
				updateRefreshThread(active);
			}
		}
	}

	/**
	 * Clearing the flag passes true to updateRefreshThread, which wakes the thread if the screen
	 * is also active.
	 */
	protected void setStopped(boolean stopped) {
		synchronized (refreshLock) {
			if (this.stopped != stopped) {
				this.stopped = stopped;
				updateRefreshThread(!stopped);
			}
		}
	}

	protected void setRefreshState(int refreshState) {
		synchronized (this.refreshState) {
			this.refreshState = refreshState;
		}
	}

	/**
	 * Handles the refresh thread's status messages on the UI thread.
	 */
	protected void handleRefreshMessage(Message msg) {
		if (msg.what == RefreshStatus.SUCCESS.ordinal()) {
			// While inactive, a SUCCESS message changes neither the timestamp nor the state.
			if (!isRefreshActive()) return;
			synchronized(lastUpdateTime) {
				updateTimestamp(lastUpdateTime > Long.MIN_VALUE ? dateFormat.format(new Date(lastUpdateTime)) : null);
			}
		} else if (msg.what == RefreshStatus.FAIL.ordinal()) {
			updateTimestamp(null);
		}
		// Going back to NONE makes the refresh thread's next pass start a new load.
		setRefreshState(STATE_NONE);
	}

	/**
	 * A null time shows the placeholder text, otherwise the text is "updated" plus the time.
	 */
	protected void updateTimestamp(String timeString) {
		String displayedTimeString;
		if (timeString != null)
			displayedTimeString = getResources().getString(R.string.notif_bar_updated) + " " + timeString;
		else
			displayedTimeString = getString(R.string.notif_bar_timestamp_null);
		if (timestampView != null) {
			// A non-null time is written only when it differs from the text on screen, and the
			// placeholder only when the view is still empty.
			if ((timeString != null && !(displayedTimeString.equals(timestampView.getText())) || timestampView.getText().toString().isEmpty()))
				timestampView.setText(displayedTimeString);
			// The bar is revealed, and the layout listener registered, only on its first update.
			if (notifBar.getVisibility() != View.VISIBLE) {
				notifBar.setVisibility(View.VISIBLE);
				registerLayoutListener();
			}
		}
	}

	/**
	 * Holds the activity weakly so messages still queued cannot keep a destroyed activity alive; a
	 * cleared reference drops the message.
	 */
	static class ActivityHandler extends Handler {
		WeakReference<FreePlacesActivity> activityRef;
		ActivityHandler(FreePlacesActivity activity) {
			activityRef = new WeakReference<FreePlacesActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			if (activityRef != null) {
				FreePlacesActivity activity = activityRef.get();
				if (activity != null) {
					activity.handleRefreshMessage(msg);
				}
			}
		}
	};

	/**
	 * For free places, fills the shared maptip view with the zone description and the time
	 * attributes set in showFreePlaces; the time must be a Date. Features of other layers use the
	 * parent's maptip.
	 */
	@Override
	protected void showMapTip(Feature feature){	 
		if(feature != null){
			View content = feature.getMapTipContent();
			// A tap on the tip hides it again.
			if(feature.getLayer().getName().equals("freePlaces")){
				String zoneString = getString(R.string.freeplaces_maptip_zone);
				String timeString = getString(R.string.freeplaces_maptip_time);

				TextView zoneText = (TextView) content.findViewById(R.id.freeplaces_maptip_zone);
				zoneText.setText(String.format(zoneString, DialogUtils.describePark(this, feature.getAttributeValue("zone").toString())));
				TextView timeText = (TextView) content.findViewById(R.id.freeplaces_maptip_time);
				timeText.setText(String.format(timeString, DialogUtils.shortTimeFormat.format((Date) feature.getAttributeValue("time"))));
				//add listeners to hide maptip when pressed
				content.setClickable(true);
				content.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try{
							if(feature!=null){
								feature.hideMaptip();
							}
						}
						catch(Exception e)
						{e.printStackTrace();
						}
					}
				});
			}else{
				super.showMapTip(feature);
			}
		}
	}

	/**
	 * Both park buttons share one listener; the info and reload buttons open the level legend and
	 * force a load.
	 */
	protected void initViews() {
		//controls and buttons
		drawerContainer = (ViewGroup) findViewById(R.id.mapviewer_container_layout);
		mapContainerParent = (ViewGroup) findViewById(R.id.mapviewer_container_layout_parent);

		View.OnClickListener parkListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				//start park screen with the selected feature
				intent.setClass(FreePlacesActivity.this, ParkActivity.class);
				if(selectedFreePlace != null){
					intent.putExtra("freeSpaceId", selectedFreePlace.getId());

					//store the coordinates in the better known CRS
					Geometry geom = selectedFreePlace.getGeometry();
					Extent bounds = geom.getBounds();
					// Bounds without a projection are labelled with the map's projection and left
					// as they are; any other projection is converted to EPSG:4326.
					String crs = bounds.getProjection();
					if (crs == null) {
						crs = getFacade().getMapFacade().getMap().getProjection();
					}
					else {
						if (crs.compareTo("EPSG:4326") != 0){
							bounds.changeProjection("EPSG:4326");
							crs = "EPSG:4326";
						}
					}
					intent.putExtra("freeSpaceLat", bounds.getMinY());
					intent.putExtra("freeSpaceLon", bounds.getMinX());
					intent.putExtra("freeSpaceCRS", crs);
				}
				//stop this activity
				finish();
				// The intent carries the place id and coordinates only when a place is selected;
				// otherwise it opens the park screen without them.
				startActivity(intent);
			}
		};
		findViewById(R.id.freeplaces_gotopark).setOnClickListener(parkListener);
		findViewById(R.id.freeplaces_gotopark2).setOnClickListener(parkListener);
		findViewById(R.id.freeplaces_info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInfoDialog();
			}
		});
		findViewById(R.id.freeplaces_reload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadFreePlaces(showLoadingOnRefresh, true);
			}
		});
	}

	/**
	 * Wiring the views here ensures they exist as soon as the layout is inflated.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		initViews();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before any request so that progress shows through FreePlacesOverlay.
		progressDialog.setHandlerClass(FreePlacesOverlay.class);
		maxLevels = getResources().getInteger(R.integer.config_free_places_request_minutes);
		setContentView(R.layout.freeplaces);
		// May start loading at once if the dialog was hidden before and the location permission is
		// already resolved.
		showNewFeaturesDialog();
		selectedGeometry = null;
		timestampView = (TextView) findViewById(R.id.notifbar_timestamp_normal);

		notifBar =  findViewById(R.id.notifbar);
		if (notifBar != null){
			notifBar.setVisibility(View.GONE);
		}

		showLoadingOnBackground = getResources()
				.getBoolean(R.bool.config_showLoadingOnFreePlacesBackgroundRefresh);
		showLoadingOnRefresh = getResources()
				.getBoolean(R.bool.config_showLoadingOnFreePlacesRefresh);

	}

	@Override
	protected void onDestroy() {
		// Set first so that callbacks and the refresh thread stop issuing updates during teardown.
		freePlacesDestroyed = true;
		if(operations.size()>0){
			cancelOperations();
		}
		cancelLocationTimeout();

		stopRefreshThread();
		refreshHandler = null;

		selectedFreePlace = null;
		selectedFeatureId = null;
		selectedGeometry = null;

		notifBar = null;
		timestampView = null;

		dateFormat = null;

		infoDialog = null;

		timeoutHandler = null;

		freePlacesLayer = null;
		userLocationLayer = null;

		super.onDestroy();
	}

	/**
	 * Drops queued messages, marks the thread cancelled and interrupts it so that a sleeping
	 * thread leaves its loop.
	 */
	protected void stopRefreshThread() {
		if (refreshHandler != null) {
			refreshHandler.removeCallbacksAndMessages(null);
		}
		refreshHandler = null;
		synchronized (refreshLock) {
			if (refreshThread != null) {
				refreshThread.cancel(); //mark the thread as cancelled and wake it up
				refreshThread.interrupt();
			}
		}
		setActive(false);
	}

	/**
	 * Marking the screen stopped parks the refresh thread at its next inactive check.
	 */
	@Override
	public void onStop() {
		setStopped(true);
		super.onStop();
	}

	/**
	 * Clearing the stopped flag wakes the refresh thread if the screen is active.
	 */
	@Override
	public void onRestart() {
		setStopped(false);
		super.onRestart();
	}

	/**
	 * Once the window has focus, the container has its real size, which is passed to the map
	 * loader.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		if(!loading){
			loadMapAsync(mapContainerParent.getWidth(),mapContainerParent.getHeight());
		}
	}

	/**
	 * Both permission outcomes count as resolved, so loading proceeds even without location.
	 */
	@Override
	public void onLocationPermissionDenied() {
		super.onLocationPermissionDenied();
		locationPermissionResolved = true;
		if (newFeaturesShown) refreshFreePlaces();
	};

	@Override
	public void onLocationPermissionGranted() {
		super.onLocationPermissionGranted();
		locationPermissionResolved = true;
		if (newFeaturesShown) refreshFreePlaces();
	};

	/**
	 * The second half of the start gate; it loads only if the permission outcome is already known.
	 */
	protected void onNewFeaturesDismissed() {
		newFeaturesShown = true;
		if (locationPermissionResolved) refreshFreePlaces();
	}

	/**
	 * Aliases featureButton to routeButton, which selectFeature and showFreePlaces use, and
	 * replaces the location button's click behaviour before requesting the permission.
	 */
	@Override
	protected void requestLocation() {
		super.requestLocation();
		featureButton = routeButton;

		locationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fetches a fresh fix while the locator runs; otherwise it centers on a known
				// location or shows the no-location icon.
				if (getLocator().isRunning()) {
					getLocator().fetchLocation(true);
				}else {  
					boolean located = true;
					if(mapFacade.hasUserLocation()){
						mapFacade.centerOnUserLocation();
					}else{
						located = false;
					}
					if(!located){						
						locationButton.setImageResource(R.drawable.btn_nolocation);
					}
				}   				
			}
		});

		requestLocationPermission();
	}

	/**
	 * Clears the selection on a map click while something is selected, or when the touched feature
	 * reports itself as not selected. Only features of the "freePlaces" layer become the
	 * selection; both the Feature and its id are stored.
	 */
	protected void selectFeature(Feature f) {
		//deselection: clear the selection and hide the button
		if(f==null&&selectedFreePlace!=null||(f!=null&&!f.isSelected())){  					
			selectedFreePlace = null;  
			selectedFeatureId = null;
			featureButton.setVisibility(View.GONE);
			return;
		}
		// A map click with nothing selected leaves everything unchanged.
		if(f==null) return;
		Layer fLayer = f.getLayer();
		if(fLayer == null || !fLayer.getName().equals("freePlaces")) return; //return if user location or other feature is selected

		selectedFreePlace = f; //persist
		selectedFeatureId = f.getId(); //persist for reselection after reload
		featureButton.setVisibility(View.VISIBLE);	
	} 
}
