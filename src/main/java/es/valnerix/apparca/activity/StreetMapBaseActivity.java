/*
 * Downloads street features of two types from a remote GeoJSON service, keeps them in a local
 * database, and draws them as a vector layer on a map whose base layer is either a tiled WMS-C
 * layer or a Google layer. requestLocation builds the map buttons, registers feature types and
 * event listeners in setupLayers, and then starts StreetFetchTask, which runs loadStreets off the
 * UI thread and, unless the result is an error, chains StreetLayerTask to run loadStreetLayer.
 * Both tasks hold the activity weakly and register in runningTasks, which onDestroy cancels. The
 * destroyed flag is read and written under a shared lock. Location permission handling and the
 * MapController callbacks drive an AutoLocator and the location button.
 */
package es.valnerix.apparca.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.model.AppVersion;
import app.model.CrsItem;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Facade;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.FeatureTypeGraphicConf;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.layer.Vector;
import com.android.gsl_map_lib.layer.WMSC;
import com.android.gsl_map_lib.strategy.SelectExcludingFeatures;
import com.sylerio.android.dialog.DialogManager;
import com.sylerio.android.location.AutoLocator;
import com.sylerio.android.location.BaseLocator;
import com.sylerio.android.location.MapLocator;
import com.sylerio.android.location.MapLocator.MapController;
import com.mobandme.ada.Entity;
import com.mobandme.ada.ObjectSet;
import com.mobandme.ada.exceptions.AdaFrameworkException;
import com.mobandme.ada.q.Select;
import com.mobandme.ada.q.Truncate;

import app.geojson.CrsJsonReader;

import app.database.AppDatabase;

import es.valnerix.apparca.ApplicationBase;
import es.valnerix.apparca.DialogUtils;
import es.valnerix.apparca.DialogUtils.CheckableItemView;
import es.valnerix.apparca.R;
import es.valnerix.apparca.StyleableAttrIds;
import es.valnerix.apparca.mapviewer.MapActivity;
import es.valnerix.apparca.mapviewer.MapOverlayManager;
import es.valnerix.apparca.mapviewer.MapOverlayManager.BaseLayerType;
import es.valnerix.apparca.mapviewer.MapOverlayManager.FeatureIconFactory;
import es.valnerix.apparca.mapviewer.MapOverlayManager.MapAppInterface;
import es.valnerix.apparca.model.entities.Street;
import es.valnerix.apparca.widget.DialogTag;
import es.valnerix.apparca.widget.LocationWidget;

import geojson.FeatureCollection;
import geojson.GeoJsonFeature;
import geojson.GeoJsonObject;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import geo.util.GeoUtils;

/** Base activity to add Street Map functionality to the application. */
@SuppressLint("DefaultLocale")
public abstract class StreetMapBaseActivity extends MapActivity implements MapController
{
	// /////////////////////////////////////////////////////////////
	// Constants and members
	// /////////////////////////////////////////////////////////////

	public static String idezarLayerName = "IDEZar Tileado";

	/* Guards the destroyed flag */
	static final Object lock = new Object();

	/* GeoJSON constants */
	String esroGeoJsonType;
	/**
	 * Set from string resources in setupLayers, together with the field above; loadStreetLayer
	 * writes one of the two into each feature's type property, matching the name of the graphic
	 * configuration registered for that street type.
	 */
	String esreGeoJsonType;

	/* Properties */
	ObjectSet<Street> streets;
	/**
	 * Stored CRS codes, one per item name; saveCrs empties this in-memory set and adds a single
	 * entry before saving, so a save writes only that entry.
	 */
	ObjectSet<CrsItem> crsEntries;
	/**
	 * Stored ETag, timestamp and app version code per item, read and rewritten by fetchStreetLayer
	 * to make conditional downloads.
	 */
	ObjectSet<AppVersion> cacheEntries;
	/**
	 * CRS code of the collection downloaded in this run; it stays null when streets were filled
	 * from the database, and loadStreetLayer then reads the stored code through getCrs.
	 */
	String streetCrs;

	/**
	 * Assigned before super.onCreate; supplies the ready flag, the data store, the chosen base
	 * layer and the bitmap cache.
	 */
	ApplicationBase application;
	/**
	 * Street fetch task started at the end of requestLocation.
	 */
	StreetFetchTask loadTask;

	/**
	 * setDrawerOpen resizes and shows or hides these; requestLocation adds the map buttons to
	 * drawerContainer.
	 */
	ViewGroup drawerContainer, mapContainerParent, mapPanel;
	/**
	 * Pixel margin read from a dimension resource, used for the top margin and the outer side
	 * margin of both map buttons.
	 */
	int buttonMargin;

	/* Location management */
	AutoLocator autoLocator;
	/**
	 * Created hidden in requestLocation; updateLocationButton shows it only while location is
	 * active, and setLocating swaps its image.
	 */
	ImageView locationButton;

	/* Dialogs */
	DialogManager progressDialog;

	/**
	 * False until requestLocation has set up layers and the base layer; onResume, adjustMapHeight
	 * and onMapContainerResize do nothing until it is true.
	 */
	boolean streetMapReady;
	/**
	 * Read from string resources in setupLayers; applyResolutionRange uses the plain pair for the
	 * IDEZAR base layer and the Google pair for every other base layer.
	 */
	double minResolution, maxResolution, minGoogleResolution, maxGoogleResolution;

	/**
	 * Vector layer created by loadStreetLayer; applyResolutionRange skips null, so view changes
	 * before the layer exists leave it alone.
	 */
	Vector streetLayer;
	/**
	 * Current base layer; initialised from the application in requestLocation and replaced by the
	 * map selector dialog, which also stores the choice back in the application.
	 */
	BaseLayerType baseLayer;

	/**
	 * When not null, onViewChanged refreshes this feature's map tip after the view changes.
	 */
	Feature selectedFeature;

	/**
	 * Each WeakActivityTask adds itself in onPreExecute and removes itself in onPostExecute or
	 * onCancelled, all on the UI thread; onDestroy cancels every task still listed.
	 */
	ArrayList<WeakActivityTask> runningTasks = new ArrayList<WeakActivityTask>();

	// /////////////////////////////////////////////////////////////
	// Inner classes
	// /////////////////////////////////////////////////////////////

	static class StreetFetchTask extends WeakActivityTask<Void, Integer, Integer>
	{
		/**
		 * Map facade handed in by requestLocation.
		 */
		MapOverlayManager mapViewer;

		public StreetFetchTask(StreetMapBaseActivity activity, MapOverlayManager mapViewer)
		{
			super(activity);

			this.mapViewer = mapViewer;
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			StreetMapBaseActivity activity = getActivity();

			// Result codes come from loadStreets: 0 loaded, -1 database fill failed, -2 request or
			// save failed, -3 served from cache while offline; -2 is also returned when the
			// activity has already been collected.
			return activity != null ? activity.loadStreets(activity, this) : -2;
		}

		/**
		 * Called on the UI thread when the task is cancelled.
		 * 
		 * @see #cancel(boolean)
		 * @see #isCancelled()
		 */
		@Override
		protected void onCancelled(Integer result)
		{
			// The superclass call removes this task from runningTasks before the cleanup below.
			super.onCancelled(result);

			StreetMapBaseActivity activity = getActivity();

			// A cancelled fetch empties the street, cache and CRS tables, so the next start makes
			// an unconditional download.
			if (activity != null)
			{
				/* Remove all temporary data */
				activity.clearStreetData();

				/* Dismiss the associated dialog */
				activity.dismissPendingDialog();
			}
		}

		@SuppressLint("ObsoleteSdkInt")
		@Override
		protected void onPostExecute(Integer result)
		{
			// The superclass call removes this task from runningTasks first.
			super.onPostExecute(result);

			AsyncTask<Void, Void, Void> task;
			StreetMapBaseActivity activity = getActivity();

			// Checked under the same lock onDestroy uses, so no dialog or follow-up task is
			// started for an activity that has already been destroyed.
			if (!isCancelled())
			{
				synchronized (lock)
				{
					if (activity != null && activity.streetMapDestroyed)
					{
						return;
					}
				}

				// Only -1 and -2 show an error; 0 and -3 both go on to build the layer. For
				// example, -3 means the request failed but cached rows were loaded, so the street
				// layer is still drawn from them.
				if (result < 0 && result > -3)
				{
					if (activity != null)
					{
						activity.dismissPendingDialog();
					}

					// -2 selects the request error message, -1 the loading error message.
					DialogUtils.showErrorAlert(activity, R.string.alert_dialog_title_error,
							result == -2 ? R.string.alert_dialog_msg_error_request : R.string.alert_dialog_msg_error_loading,
									R.string.alert_dialog_button_ok);
				}
				else
				{
					// The loading dialog stays open; StreetLayerTask dismisses it once the layer
					// is built.
					task = new StreetLayerTask(activity);

					// From API 11 a plain execute runs tasks one after another; the thread pool
					// executor lets this task run alongside other AsyncTasks.
					if (Build.VERSION.SDK_INT >= 11)
					{
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
					}
					else
					{
						task.execute();
					}
				}
			}
			else if (activity != null)
			{
				activity.dismissPendingDialog();
			}
		}
	}

	/**
	 * Builds the extent covered by a view of the given pixel size at the given resolution around
	 * center, or returns null when center is null. Note the argument order is height, then width.
	 * Example: center (1000, 2000), resolution 2, height 100, width 300 gives half sizes 300 and
	 * 100, so the extent runs from (700, 1900) to (1300, 2100) in the center's projection.
	 */
	public Extent createExtent(Coordinates center, double resolution, double mapHeight, double mapWidth)
	{
		Extent extent = null;

		if (center != null)
		{
			final double realWidth = mapWidth * resolution;
			final double realHeight = mapHeight * resolution;
			final double distanceFromCenterToBorderX = realWidth / 2;
			final double distanceFromCenterToBorderY = realHeight / 2;

			extent = new Extent(center.getX() - distanceFromCenterToBorderX, center.getY() - distanceFromCenterToBorderY,
					center.getX() + distanceFromCenterToBorderX, center.getY() + distanceFromCenterToBorderY,
					center.getProjection());
		}

		return extent;
	}

	/**
	 * Runs loadStreetLayer off the UI thread, then closes the loading dialog; loadStreetLayer
	 * catches its own errors, so the dialog is dismissed even after a failed build.
	 */
	static class StreetLayerTask extends WeakActivityTask<Void, Void, Void>
	{
		public StreetLayerTask(StreetMapBaseActivity activity)
		{
			super(activity);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			StreetMapBaseActivity activity = getActivity();

			if (activity != null)
			{
				activity.loadStreetLayer();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			StreetMapBaseActivity activity = getActivity();

			if (activity != null)
			{
				activity.dismissPendingDialog();
			}
		}
	}

	/**
	 * AsyncTask base that reaches the activity only through a WeakReference, so a running task
	 * does not keep a finished activity reachable, and that keeps the activity's runningTasks list
	 * in step with its own lifecycle.
	 */
	abstract static class WeakActivityTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
	{
		protected WeakReference<StreetMapBaseActivity> activityRef;

		public WeakActivityTask(StreetMapBaseActivity activity)
		{
			activityRef = new WeakReference<StreetMapBaseActivity>(activity);
		}

		/**
		 * Does nothing once the activity has been collected.
		 */
		private void removeFromRunning()
		{
			StreetMapBaseActivity activity = getActivity();

			if (activity != null)
			{
				activity.runningTasks.remove(this);
			}
		}

		protected StreetMapBaseActivity getActivity()
		{
			return activityRef != null ? activityRef.get() : null;
		}

		/**
		 * Same as {@link #onCancelled(Object)} with the result given as null;
		 * 
		 * @see #onCancelled(Object)
		 */
		@Override
		protected void onCancelled()
		{
			// Forwards the no-argument callback to the one-argument form; since that override does
			// not call super, the two cannot call each other in a loop.
			onCancelled(null);
		}

		/**
		 * Override to perform work on the UI thread when the task is cancelled.
		 * 
		 * @see #cancel(boolean)
		 * @see #isCancelled()
		 * @param result
		 *            The cancellation result
		 */
		@Override
		protected void onCancelled(Result result)
		{
			// Deliberately skips super, which is what keeps the forwarding above from looping.
			removeFromRunning();
		}

		/**
		 * Runs on the UI thread after <code>doInBackground</code> has finished.
		 */
		@Override
		protected void onPostExecute(Result result)
		{
			super.onPostExecute(result);

			// Runs after super, so subclasses calling super.onPostExecute are unregistered before
			// their own work.
			removeFromRunning();
		}

		/**
		 * Runs on the UI thread before doInBackground.
		 */
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			StreetMapBaseActivity activity = getActivity();

			if (activity != null)
			{
				// Registered at execute time on the UI thread, so onDestroy can cancel the task
				// even before doInBackground starts.
				activity.runningTasks.add(this);
			}
		}
	}

	/** Street type. */
	private enum StreetType
	{
		/**
		 * Constant names must equal the type strings in the downloaded data, because
		 * findStreetType and valueOf match by name and Street.type stores the name.
		 */
		ESRO,

		ESRE,
	};

	/** Returns the street type with the given name, or null if there is none. */
	private static StreetType findStreetType(String type)
	{
		// Unlike valueOf, an unknown or null name returns null instead of throwing, which lets
		// loadStreets skip such features.
		for (StreetType streetType : StreetType.values())
		{
			if (streetType.name().equals(type))
				return streetType;
		}

		return null;
	}

	/**
	 * Runs on the fetch task's background thread. When the application is ready and the in-memory
	 * set has rows, returns 0 without any request. Otherwise it downloads when the app is not
	 * ready or the table is empty; a download replaces the table, while no download or a null
	 * result falls back to filling the in-memory set from the database if it is empty. Returns 0,
	 * -1 (fill failed), -2 (request or save failed) or -3 (request failed but cached validators
	 * existed).
	 */
	int loadStreets(Activity activity, StreetFetchTask task)
	{
		FeatureCollection result = null;
		boolean offline = false;

		/* Check if data is already loaded */
		if (application.ready && !streets.isEmpty())
		{
			/* Already loaded and ready */
			return 0;
		}

		/* Not loaded yet or nothing stored: request from the server */
		if (!application.ready || countStreets() == 0)
		{
			// When the app is ready and the table already has rows, this block is skipped and the
			// set is filled from the database below.
			try
			{
				// fetchStreetLayer rethrows failures as IOException only when cached validators
				// existed, so IOException here means stored data can be used instead.
				result = fetchStreetLayer(activity, "Street", R.string.config_request_streets);

				offline = false;
			}
			catch (Exception ex)
			{
				Log.e(getClass().getName(), ex.getMessage(), ex);

				// Any other exception means there was nothing cached to fall back on, so the load
				// fails at once with -2.
				if (ex instanceof IOException)
				{
					offline = true;
				}
				else
				{
					return -2;
				}
			}
		}

		/* Do we have results online? */
		if (result != null)
		{
			/* Copy online items to the database */
			try
			{
				// Both the in-memory set and the table are emptied first, so the table holds only
				// the latest download.
				streets.clear();
				new Truncate().table(Street.class).execute(application.dataStore);

				for (int i = 0, j = result.size(); i < j; i++)
				{
					/* Get JSON object */
					JSONObject jsonGeom;
					GeoJsonObject feature = result.getFeature(i);
					String name = feature.getStringProperty(getString(R.string.constant_jsonStreetsName));
					String type = feature.getStringProperty(getString(R.string.constant_jsonStreetsType));

					// Features whose type property is missing or not a known street type are
					// dropped.
					StreetType streetType = findStreetType(type);

					/* Check structure to filter unexpected data */
					if (streetType != null)
					{
						/* Fetch geometry for the street */
						jsonGeom = feature.getGeometry();

						// The geometry is kept as an object for use in this run and as a string
						// for storage; loadStreetLayer reparses the string for rows read back from
						// the database.
						Street street = new Street();
						street.name = name;
						street.type = streetType.name();
						street.geometryObject = jsonGeom;
						street.geometry = jsonGeom.toString();
						streets.add(street);
					}
				}

				/* Write elements in one go */
				streets.save();

				/* Store the CRS entry */
				streetCrs = fetchCrs(result.getCRS(), "Street");
			}
			catch (Exception ex)
			{
				// Any failure while saving the download or its CRS wipes all cached tables, so no
				// partial data or stale validators survive.
				Log.e(getClass().getName(), ex.getMessage(), ex);

				/* Rollback, remove all entries */
				clearStreetData();

				return -2;
			}
		}
		else if (streets.isEmpty()) /* Fill from DB */
		{
			/* Load entries from database */
			try
			{
				// Reached when nothing was downloaded, either because the request failed offline
				// or because the app was ready and only the in-memory set was empty.
				streets.fill();
			}
			catch (Exception ex)
			{
				clearStreetData();

				Log.e(getClass().getName(), ex.getMessage(), ex);

				return -1;
			}
		}

		/* Were we loading data offline? */
		if (offline)
		{
			// Returned before ready is set, so the next call tries the network again.
			return -3;
		}

		/* Streets ready */
		application.ready = true;

		return 0;
	}

	/**
	 * Empties the street, cache and CRS tables, both in memory and in storage; dropping the cache
	 * entries also drops the ETag and timestamp, forcing the next download to be unconditional. If
	 * any step throws, the whole database is deleted instead.
	 */
	void clearStreetData()
	{
		/* Clear streets */
		try
		{
			streets.clear();
			new Truncate().table(Street.class).execute(application.dataStore);

			/* Clear caches */
			cacheEntries.clear();
			new Truncate().table(AppVersion.class).execute(application.dataStore);

			/* Clear crs cache */
			crsEntries.clear();
			new Truncate().table(CrsItem.class).execute(application.dataStore);

		}
		catch (Exception ex)
		{
			/* Clear the entire DB */
			application.dataStore.deleteDatabase();
		}
	}

	/**
	 * Only for non-IDEZAR base layers. The Google max extent is computed once and cached in
	 * googleMaxExtent: the max extent is projected to the map projection and sized to the map at
	 * the Google layer's minimum zoom resolution. The view extent the user had is restored
	 * afterwards.
	 */
	protected void updateMaxExtent()
	{
		if (baseLayer != BaseLayerType.IDEZAR)
		{
			// Saved because setExtent below replaces the visible extent.
			Extent currentExtent = getMap().getExtent().clone();

			if (googleMaxExtent == null)
			{
				getMap().setExtent(maxExtent.clone());

				final Extent clonedExtent = maxExtent.clone();
				clonedExtent.changeProjection(getMap().getProjection());

				// Falls back from the measured size to the candidate size, then to 100 pixels, so
				// createExtent never gets a zero size before the first layout.
				int candidateMapContainerHeight = getMap().getHeight() != 0 ? getMap().getHeight() : getMap().getCandidateHeight();
				int candidateMapContainerWidth = getMap().getWidth() != 0 ? getMap().getWidth() : getMap().getCandidateWidth();

				if (candidateMapContainerHeight == 0)
					candidateMapContainerHeight = 100;

				if (candidateMapContainerWidth == 0)
					candidateMapContainerWidth = 100;

				// The resolution at the minimum zoom level gives the widest extent the Google
				// layer allows around the max extent's center.
				googleMaxExtent = createExtent(
						clonedExtent.getCenter(),
						getMap().getGoogleView().getGoogleLayer().getResolutions().get(getMap().getGoogleView().getGoogleLayer().getMinZoomLevel()),
						candidateMapContainerHeight,
						candidateMapContainerWidth);

			}

			// Passes a copy, keeping the cached extent separate from the object the map holds.
			getMap().setMaxExtent(googleMaxExtent.clone());
			getMap().setExtent(currentExtent);
		}
	}

	/**
	 * Open means the map container fills the panel and the sample view is hidden; closed is the
	 * reverse. The method returns early when the requested state is already shown. Opening either
	 * starts the first map load or, if loading has already begun, shows the drawer and corrects
	 * the map height; closing hides the drawer. The push-drawer text and both icons are always
	 * updated.
	 */
	protected void setDrawerOpen(boolean open)
	{
		View mapViewerMap = findViewById(R.id.mapviewer_sample);

		// Example: open true with the sample already hidden means the drawer is already open, so
		// nothing changes.
		if (open == (mapViewerMap.getVisibility() != View.VISIBLE))
		{
			return;
		}

		/* Set map container height */
		FrameLayout.LayoutParams mapContainerLayoutParams = (FrameLayout.LayoutParams) mapContainerParent.getLayoutParams();
		mapContainerLayoutParams.height = open ? FrameLayout.LayoutParams.MATCH_PARENT : 0;
		mapContainerParent.setLayoutParams(mapContainerLayoutParams);

		mapViewerMap.setVisibility(open ? View.GONE : View.VISIBLE);
		mapContainerParent.setVisibility(open ? View.VISIBLE : View.GONE);

		LinearLayout.LayoutParams mapPanelLayoutParams = (LinearLayout.LayoutParams) mapPanel.getLayoutParams();
		mapPanelLayoutParams.height = open ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT;
		mapPanelLayoutParams.weight = open ? 1 : 0;
		mapPanel.setLayoutParams(mapPanelLayoutParams);

		if (open)
		{
			// Posted so that the container's new layout size is available when its width and
			// height are read.
			new Handler().post(new Runnable()
			{
				@Override
				public void run()
				{
					// When loading has not begun, the first open starts loading at the container's
					// size.
					if (!loading)
					{
						loadMapAsync(mapContainerParent.getWidth(), mapContainerParent.getHeight());
					}
					else
					{
						final int mapHeight = getFacade().getMapFacade().getMap().getContainerHeight();
						final int containerHeight = mapContainerParent.getHeight();

						drawerContainer.setVisibility(View.VISIBLE);

						// Example: container 800 px and map 600 px gives adjustMapHeight(200),
						// posted again so the drawer becomes visible first.
						if (mapHeight != containerHeight)
						{
							new Handler().post(new Runnable()
							{
								@Override
								public void run()
								{
									adjustMapHeight(containerHeight - mapHeight);
								}
							});
						}
					}
				}
			});
		}
		else
		{
			drawerContainer.setVisibility(View.GONE);
		}

		((TextView) findViewById(R.id.mapviewer_push_drawer_text)).setText(open ? R.string.park_map_push_drawer_hide : R.string.park_map_push_drawer_show);
		((ImageView) findViewById(R.id.mapviewer_push_drawer_icon_left)).setImageResource(open ? R.drawable.ic_hide : R.drawable.ic_show);
		((ImageView) findViewById(R.id.mapviewer_push_drawer_icon_right)).setImageResource(open ? R.drawable.ic_hide : R.drawable.ic_show);
	}

	/* Shows modal processing dialog */
	int showDialog(int message, DialogInterface.OnCancelListener cancelListener)
	{
		// Returns -1 when there is no dialog manager; dismissTaskDialog ignores negative ids, so
		// callers can store the result without checking it.
		if (progressDialog == null)
		{
			return -1;
		}

		return progressDialog.startTask(message, cancelListener);
	}

	/* Shows modal loading dialog */
	int showLoadingDialog(DialogInterface.OnCancelListener cancelListener)
	{
		return showDialog(R.string.alert_dialog_msg_loading, cancelListener);
	}

	/**
	 * Because setDrawerOpen treats a visible sample view as the closed state, passing the sample's
	 * visibility switches the drawer: sample visible gives open true, so the drawer opens and the
	 * sample is hidden.
	 */
	protected void refreshDrawer()
	{
		boolean open = findViewById(R.id.mapviewer_sample).getVisibility() == View.VISIBLE;

		setDrawerOpen(open);
	}

	/**
	 * Throws a plain Exception when no CRS is stored for the item; loadStreetLayer catches it and
	 * shows the loading error.
	 */
	protected String getCrs(String item) throws Exception
	{
		CrsItem crsItem = findCrsEntry(item);

		if (crsItem == null)
			throw new Exception();

		return crsItem.crs;
	}

	/**
	 * The item name is formatted into a quoted where clause; returns the first match, or null when
	 * there is none.
	 */
	protected CrsItem findCrsEntry(String item) throws AdaFrameworkException
	{
		List<Entity> crsEntities = new Select()
				.from(CrsItem.class)
				.where(String.format("item = '%s'", item))
				.execute(crsEntries);

		return crsEntities.size() > 0 ? (CrsItem) crsEntities.get(0) : null;
	}

	protected String fetchCrs(JSONObject crs, String item) throws AdaFrameworkException, JSONException
	{
		String crsCode = extractCrs(crs);

		saveCrs(crsCode, item);

		return crsCode;
	}

	/**
	 * A new entry is created for an unknown item; an existing one is marked with status 2 before
	 * saving, as fetchStreetLayer does for an updated cache entry.
	 */
	protected void saveCrs(String crsCode, String item) throws AdaFrameworkException
	{
		CrsItem crsItem = findCrsEntry(item);

		if (crsItem == null)
		{
			crsItem = new CrsItem();
			crsItem.item = item;
		}
		else
		{
			crsItem.setStatus(2);
		}

		crsItem.crs = crsCode;

		// The in-memory set is reduced to this one entry, so save writes only it.
		crsEntries.clear();
		crsEntries.add(crsItem);
		crsEntries.save();
	}

	protected String extractCrs(JSONObject crs) throws JSONException
	{
		// A collection without a CRS object yields an empty code, which fetchCrs then stores.
		return crs != null ? CrsJsonReader.readCrsId(crs) : "";
	}

	private long countStreets()
	{
		// Counts rows in storage rather than in the in-memory set, so data saved in earlier runs
		// counts.
		return application.dataStore.countEntries(streets);
	}

	/**
	 * Empty hook called on zoom-in and zoom-out events and when the street layer's data has
	 * loaded; subclasses override it.
	 */
	protected void onDataChanged()
	{

	}

	/**
	 * Shows the loading dialog when the map data load begins.
	 */
	@Override
	protected void onLoadStarted()
	{
		/* Show loading dialog */
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Subclasses can suppress the dialog through shouldShowLoading; cancelling the
				// dialog finishes the activity, and its id is kept so the street tasks can dismiss
				// it.
				if (shouldShowLoading())
				{
					pendingDialogId = showLoadingDialog(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							StreetMapBaseActivity.this.finish();
						}
					});
				}
			}
		});

		// runOnUiThread runs the block at once when already on the UI thread, so in that case the
		// dialog is requested before the superclass handles the start.
		super.onLoadStarted();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate, so both hold their values for the whole of the superclass's
		// onCreate.
		streetMapReady = false;
		application = (ApplicationBase) getApplication();

		super.onCreate(savedInstanceState);

		// The shared data store's object sets become this activity's street, cache and CRS sets.
		AppDatabase dataStore = application.dataStore;
		streets = dataStore.streets;
		cacheEntries = dataStore.appVersions;
		crsEntries = dataStore.crsItems;

		(progressDialog = new DialogManager(this)).setHandlerClass(DialogTag.class);

		// Builds the Google layer, passing on any saved state.
		createGoogleLayer(savedInstanceState);
	}

	/**
	 * Re-registers the one-shot layout listener so the map is resized to the container's new size
	 * after a configuration change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		registerLayoutListener();
	}

	@Override
	public void onResume()
	{
		// Only once setup is done, and only for the IDEZAR base layer, is the tiled base layer
		// resumed before the superclass resumes.
		if (streetMapReady)
		{
			BaseLayerType currentBaseLayer = baseLayer;

			if (currentBaseLayer != null && currentBaseLayer.equals(BaseLayerType.IDEZAR) && getMap() != null
					&& getMap().getBaseLayer() != null)
			{
				getMap().getBaseLayer().onResume();
			}
		}

		super.onResume();

		// Shows again any progress dialog that onPause hid.
		if (progressDialog != null)
		{
			progressDialog.resumeProgress();
		}
	}

	@Override
	public void onPause()
	{
		// Hidden before pausing and restored in onResume.
		if (progressDialog != null)
		{
			progressDialog.hideProgress();
		}

		BaseLayerType currentBaseLayer = baseLayer;

		if (currentBaseLayer != null && currentBaseLayer.equals(BaseLayerType.IDEZAR))
		{
			getMap().getBaseLayer().onPause();
		}

		super.onPause();
	}

	/**
	 * Paired with onStop: locating restarts on restart and stops on stop, once permission has
	 * created the locator.
	 */
	@Override
	protected void onRestart()
	{
		MapLocator locator = autoLocator;

		if (locator != null)
		{
			locator.startLocating();
		}

		super.onRestart();
	}

	@Override
	protected void onStop()
	{
		BaseLocator locator = autoLocator;

		if (locator != null)
		{
			locator.stopLocating();
		}

		super.onStop();
	}

	/** Starts or stops the location updates of the locator, once it exists. */
	public void setLocationTracking(boolean tracking)
	{
		if (autoLocator != null)
		{
			if (tracking)
			{
				autoLocator.startLocating();
			}
			else
			{
				autoLocator.stopLocating();
			}
		}
	}

	/**
	 * Sets the destroyed flag under the lock, so onPostExecute and loadStreetLayer see it, then
	 * drops the locator and cancels every running task before the superclass destroys the
	 * activity.
	 */
	@Override
	protected void onDestroy()
	{
		synchronized (lock)
		{
			streetMapDestroyed = true;
		}

		// With the locator cleared, onRestart and setLocationTracking do nothing afterwards.
		if (autoLocator != null)
		{
			autoLocator = null;
		}

		/* Cancel pending tasks */
		for (WeakActivityTask task : runningTasks)
		{
			// cancel(true) also interrupts the background thread; a cancelled fetch task later
			// clears the street data in onCancelled.
			task.cancel(true);
		}

		super.onDestroy();
	}

	/** Returns the locator. */
	protected MapLocator getLocator()
	{
		return autoLocator;
	}

	protected boolean isLocationActive()
	{
		return locationActive;
	}

	/**
	 * Hook used by poiIconFactory; every feature type gets the route start icon unless a subclass
	 * overrides it.
	 */
	protected int getStartIconResource(String featureType, boolean selected)
	{
		return R.drawable.ic_route_start;
	}

	/**
	 * Hook checked by onLoadStarted; returning false skips the loading dialog.
	 */
	protected boolean shouldShowLoading()
	{
		return true;
	}

	/**
	 * Changes the map height by delta, never below the minimum height dimension, and only while
	 * the container is visible and the street map is ready. Layout params are changed in place, so
	 * the scroll view's layout is requested afterwards to apply them.
	 */
	protected void adjustMapHeight(int delta)
	{
		if (mapContainerParent.getVisibility() == View.VISIBLE && streetMapReady && getFacade() != null)
		{
			int currentMapHeight = getFacade().getMapFacade().getMap().getContainerHeight();
			int minHeight = getResources().getDimensionPixelSize(R.dimen.map_min_height);
			// Example: current 600, delta -300 and minimum 400 give 300, which is not above 400,
			// so the height becomes 400.
			int newMapHeight = currentMapHeight + delta > minHeight ? currentMapHeight + delta : minHeight;

			if (newMapHeight != currentMapHeight)
			{
				final int height = newMapHeight;

				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Container and children get the same height; the check avoids rewriting
						// params that already match.
						if (mapContainerParent.getLayoutParams().height != height)
						{
							mapContainerParent.getLayoutParams().height = height;

							for (int i = 0, j = mapContainerParent.getChildCount(); i < j; i++)
							{
								mapContainerParent.getChildAt(i).getLayoutParams().height = height;
							}
						}

						if (getFacade() != null && getFacade().getMapFacade() != null && getFacade().getMapFacade().getMap() != null)
						{
							getFacade().getMapFacade().getMap().resize(mapContainerParent.getWidth(), height);
						}

						// Posted so the relayout runs after the resize above.
						new Handler().post(new Runnable()
						{
							@Override
							public void run()
							{
								findViewById(R.id.scrollview).requestLayout();
							}
						});
					}
				});
			}
		}
	}

	public void zoomToUserLocation()
	{
		zoomToUserLocation(true);
	}

	/**
	 * With firstLocation true and a user location on the map, moves there at the first-location
	 * zoom and then makes sure the zoom is at least the level matching the initial Google zoom
	 * resolution. Without a location the view is not moved; instead the max extent is recomputed
	 * and the loading dialog closed.
	 */
	public void zoomToUserLocation(boolean firstLocation)
	{
		boolean locatedAtStart = false;

		if (firstLocation && isLocating())
		{
			Point userLocation = mapFacade.getUserLocation();

			if (userLocation != null)
			{
				mapFacade.moveMap(userLocation.getX(), userLocation.getY(), userLocation.getProjection(),
						getResources().getInteger(R.integer.config_zoomLevelFirstLocation));

				locatedAtStart = true;
			}
		}

		if (locatedAtStart)
		{
			try
			{
				int centerZoomLevel = getResources().getInteger(R.integer.config_initial_google_zoom_level);
				int centerZoomResolutionLevel = getMap().getZoomForResolution((double) getMap().getGoogleView().getGoogleLayer().getResolutions()
						.get(centerZoomLevel));

				// Only zooms when the current level is lower than the target; a higher level is
				// kept. Errors here are printed and ignored.
				if (getMap().getZoomLvl() < centerZoomResolutionLevel)
				{
					getMap().zoomTo(centerZoomResolutionLevel);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		else
		{
			resetMaxExtent();
			dismissPendingDialog();
		}
	}

	/**
	 * One-shot listener: on the first global layout it resizes the map to the container, if
	 * loading has begun, and reports the size through onMapSizeChanged, then unregisters itself.
	 */
	protected void registerLayoutListener()
	{
		final View container = findViewById(R.id.mapviewer_container_layout);

		container.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener()
				{
					@SuppressLint("NewApi")
					@Override
					public void onGlobalLayout()
					{
						synchronized (loading)
						{
							container.getWidth();
							container.getHeight();

							/* Has it been created? */
							if (isLoading())
							{
								/* Resize the map */
								getRawFacade().getMap().resize(container.getWidth(), container.getHeight());

								onMapSizeChanged(container.getWidth(), container.getHeight());
							}

							// removeOnGlobalLayoutListener exists from API 16; older platforms
							// only have removeGlobalOnLayoutListener.
							if (Build.VERSION.SDK_INT >= 16)
							{
								container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							}
							else
							{
								container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							}
						}
					}
				});
	}

	/**
	 * Brought to front so views added to the container later do not cover it.
	 */
	protected void updateLocationButton()
	{
		if (locationButton != null)
		{
			locationButton.bringToFront();
			locationButton.setVisibility(locationActive ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * On API 31 and above coarse and fine location are requested together; request code 99 is what
	 * onRequestPermissionsResult matches. The two callbacks route to the granted and denied
	 * handlers.
	 */
	protected void requestLocationPermission()
	{
		DialogUtils.requestPermissionsWithRationale(this,
				Build.VERSION.SDK_INT >= 31
						? new String[] {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}
						: new String[] {"android.permission.ACCESS_FINE_LOCATION"},
				99,
				getString(R.string.location_permission_request),
				getString(R.string.location_permission_message),
				true,
				new DialogUtils.ResultCallback()
				{
					@Override
					public void onHandle(Object result)
					{
						onLocationPermissionGranted();
					}
				},
				new DialogUtils.ResultCallback()
				{
					@Override
					public void onHandle(Object result)
					{
						onLocationPermissionDenied();
					}
				});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Results for other request codes are ignored.
		if (requestCode != 99)
		{
			return;
		}

		// Only the first result is checked, and 0 is the granted value; on API 31 and above that
		// is coarse location, so coarse alone counts as granted.
		if (grantResults.length > 0 && grantResults[0] == 0)
		{
			onLocationPermissionGranted();
		}
		else
		{
			onLocationPermissionDenied();
		}
	}

	/**
	 * Hides the location button. On the first outcome only, the map is set up without a location,
	 * which recomputes the max extent and closes the loading dialog.
	 */
	public void onLocationPermissionDenied()
	{
		locationActive = false;
		updateLocationButton();

		// locationInitialized makes this first-time zoom happen at most once across grant and
		// deny.
		if (!locationInitialized)
		{
			zoomToUserLocation(false);
		}

		locationInitialized = true;
	}

	/**
	 * Creates and starts a new locator that reports back through this activity's MapController
	 * methods, shows the location button, and on the first outcome only zooms to the user's
	 * location.
	 */
	public void onLocationPermissionGranted()
	{
		(autoLocator = new AutoLocator(this, 100, this) {}).setDialogClass(LocationWidget.class);
		autoLocator.startAutomatically();

		locationActive = true;
		updateLocationButton();

		if (!locationInitialized)
		{
			zoomToUserLocation();
		}

		locationInitialized = true;
	}

	/**
	 * Locations outside the map's extent are rejected.
	 */
	@Override
	public boolean isAcceptable(Location location)
	{
		return getFacade().isLocationInExtent(location);
	}

	@Override
	public void setLocating(boolean locating)
	{
		locationButton.setImageResource(locating ? R.drawable.btn_mylocation : R.drawable.btn_nolocation);
	}

	/**
	 * True only once the map shows a user location.
	 */
	@Override
	public boolean isLocating()
	{
		return mapFacade.hasUserLocation();
	}

	@Override
	public MapLocator getLocatorMap()
	{
		return autoLocator;
	}

	@Override
	public void centerOn(Location location)
	{
		getFacade().centerMapOnLocation(location);
	}

	/**
	 * running picks the normal icon; otherwise the stale icon is shown.
	 */
	@Override
	public void showMarker(Location location, boolean running)
	{
		mapFacade.showUserLocationFromLocation(this, location, running ? R.drawable.ic_user_normal : R.drawable.ic_user_stale, true);
	}

	/**
	 * Resets the id to -1, so a second call does nothing.
	 */
	void dismissPendingDialog()
	{
		dismissTaskDialog(pendingDialogId);
		pendingDialogId = -1;
	}

	@Override
	public void zoomTo(Location location, int zoomLevel)
	{
		getFacade().moveMapToLocation(location, zoomLevel);
	}

	/**
	 * Negative ids, meaning no dialog, are ignored.
	 */
	void dismissTaskDialog(int id)
	{
		if (progressDialog != null && id >= 0)
			progressDialog.cancelRequest(id);
	}

	/**
	 * The resource name is built from the item in lower case, so "Street" reads
	 * config_last_app_version_code_changes_street; when no such integer exists, getIdentifier
	 * returns 0 and getInteger throws.
	 */
	int getLastChangesVersion(Context context, String item)
	{
		return context.getResources().getInteger(
				context.getResources().getIdentifier(
						String.format("config_last_app_version_code_changes_%s", item.toLowerCase()),
						"integer",
						context.getPackageName()
						)
				);
	}

	/**
	 * Downloads the collection for item, sending the stored ETag and timestamp when still valid.
	 * Failures become IOException when validators were sent and a wrapped Exception otherwise,
	 * which loadStreets maps to offline or -2. A non-null result saves the returned validators
	 * with the current version code; a null result saves nothing and is returned as is.
	 */
	FeatureCollection fetchStreetLayer(Context context, String item, int urlId) throws Exception
	{
		List<Entity> cachedEntities = new Select()
				.from(AppVersion.class)
				.where(String.format("item = '%s'", item))
				.execute(cacheEntries);

		String etag = null;
		long timestamp = Long.MIN_VALUE;
		AppVersion appVersion = null;
		int lastAppVersionCode = 0;

		// No cache row leaves the ETag null and the timestamp at Long.MIN_VALUE, which means an
		// unconditional request.
		if (cachedEntities.size() > 0)
		{
			appVersion = (AppVersion) cachedEntities.get(0);
			etag = appVersion.etag;
			// A stored timestamp that is not a number throws here, and loadStreets then returns
			// -2.
			timestamp = appVersion.timestamp != null ? Long.parseLong(appVersion.timestamp) : Long.MIN_VALUE;
			lastAppVersionCode = appVersion.appVersionCode > 0 ? appVersion.appVersionCode : 0;

			/* Invalidate cache if the item changed in a later app version */
			if (etag != null || timestamp > Long.MIN_VALUE)
			{
				// A missing version code counts as 1 in the comparison.
				if (lastAppVersionCode == 0)
				{
					lastAppVersionCode = 1;
				}

				// Example: stored code 5 and a resource value of 7 drop both validators, so a full
				// download is made.
				if (getLastChangesVersion(context, item) > lastAppVersionCode)
				{
					etag = null;
					timestamp = Long.MIN_VALUE;
				}
			}
		}

		// The buffer and the one-element array are read back after the call, so whatever the fetch
		// writes into them is what gets stored; a null array slot means no timestamp.
		StringBuffer eTagBuffer = new StringBuffer(etag != null ? etag : "");
		Long[] timestampArray = new Long[] {timestamp > Long.MIN_VALUE ? timestamp : null};

		FeatureCollection result = null;

		try
		{
			result = GeoUtils.fetchFeatureCollection(context.getString(urlId), eTagBuffer, timestampArray);
		}
		catch (Exception ex)
		{
			// After invalidation both validators are cleared, so a failed request then throws the
			// wrapped Exception and loadStreets returns -2 even if rows are stored.
			if (etag != null || timestamp > Long.MIN_VALUE)
			{
				/* Report an IO error if there is cached data */
				throw new IOException();
			}
			else
			{
				throw new Exception(ex);
			}
		}

		/* Save the ETag and timestamp */
		if (result != null)
		{
			// New entries get status 1 and updated ones status 2 before saving.
			if (appVersion == null)
			{
				appVersion = new AppVersion();
				appVersion.setStatus(1);

				appVersion.item = item;
			}
			else
			{
				appVersion.setStatus(2);
			}

			// An empty buffer keeps the previously stored ETag; likewise a null timestamp keeps
			// the old timestamp.
			if (eTagBuffer.length() > 0)
			{
				appVersion.etag = eTagBuffer.toString();
			}

			if (timestampArray[0] != null)
			{
				appVersion.timestamp = timestampArray[0].toString();
			}

			// Storing the installed version code lets a later getLastChangesVersion comparison
			// invalidate this entry.
			appVersion.appVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

			// The in-memory cache set is reduced to this single entry before saving.
			cacheEntries.clear();
			cacheEntries.add(appVersion);
			cacheEntries.save();
		}

		return result;
	}

	boolean isDialogShowing()
	{
		return progressDialog.isBusy();
	}

	/**
	 * Builds the hidden location button and the map selector button, sets up layers and listeners,
	 * restores the stored base layer, marks the street map ready and starts the street download.
	 * The fetch task is started last, after setupLayers has set the GeoJSON type names that
	 * loadStreetLayer needs.
	 */
	@Override
	protected void requestLocation()
	{
		// Created before super.requestLocation, so it already exists while that call runs.
		locationButton = new ImageView(this);
		locationButton.setImageResource(R.drawable.btn_nolocation);
		locationButton.setVisibility(View.GONE);

		super.requestLocation();

		buttonMargin = (int) getResources().getDimension(R.dimen.mapButtonsMargin);

		RelativeLayout.LayoutParams locationButtonParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		// Sits in the top right corner; the maps button mirrors it in the top left.
		locationButtonParams.topMargin = locationButtonParams.rightMargin = buttonMargin;

		locationButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		locationButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		locationButton.setLayoutParams(locationButtonParams);

		drawerContainer.addView(locationButton);
		addContainerView(locationButton);

		locationButton.setClickable(true);

		// Maps selector
		ImageView mapsButton = new ImageView(this);
		mapsButton.setImageResource(R.drawable.btn_layer);

		RelativeLayout.LayoutParams mapsButtonParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		mapsButtonParams.topMargin = mapsButtonParams.leftMargin = buttonMargin;

		mapsButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mapsButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		mapsButton.setLayoutParams(mapsButtonParams);

		drawerContainer.addView(mapsButton);
		addContainerView(mapsButton);

		mapsButton.setClickable(true);
		// Opens a single-choice list of base layers with the current one checked; on OK, a
		// different choice switches layers, adjusts the nearest zoom rule and stores the choice in
		// the application.
		mapsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(StreetMapBaseActivity.this);

				@SuppressLint("InflateParams")
				final ListView listView = (ListView) View.inflate(StreetMapBaseActivity.this, R.layout.custom_select_dialog_holo, null);

				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				listView.setAdapter(layerAdapter);

				/* Set current active overlay */
				BaseLayerType currentMapType = baseLayer;

				if (currentMapType != null)
				{
					// The adapter lists layers in enum order, so the ordinal is the list position.
					int chosenMapOrdinal = currentMapType.ordinal();

					if (chosenMapOrdinal > -1)
						listView.setItemChecked(chosenMapOrdinal, true);
				}

				builder.setTitle(R.string.alert_dialog_title_select_map);
				DialogUtils.setDialogContentView(builder, listView);

				builder.setPositiveButton(R.string.alert_dialog_button_ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// No checked row yields null, which leaves the current layer unchanged.
						int selectedIndex = listView.getCheckedItemPosition();
						BaseLayerType chosenMap = selectedIndex > -1 ? BaseLayerType.values()[selectedIndex] : null;

						if (chosenMap != null && !chosenMap.equals(baseLayer))
						{
							final BaseLayerType currentMapType = baseLayer;

							baseLayer = chosenMap;

							// Switching to Google hides an IDEZAR base layer and uses the
							// ALWAYS_PRIOR zoom rule; any other choice uses LESS_DIFFERENCE.
							if (chosenMap.equals(BaseLayerType.GOOGLE))
							{
								if (currentMapType.equals(BaseLayerType.IDEZAR))
								{
									// Hide IDEZar layer to show Google Maps
									getMap().getBaseLayer().setVisibility(false);
								}

								getFacade().getMapFacade().getMap().setNearestZoomDefinition(Map.NearestZoomDefinitionType.ALWAYS_PRIOR);
							}
							else
							{
								currentMapType.equals(BaseLayerType.IDEZAR);

								getFacade().getMapFacade().getMap().setNearestZoomDefinition(Map.NearestZoomDefinitionType.LESS_DIFFERENCE);
							}

							getFacade().activateViewSelector(baseLayer);
							application.setBaseLayer(chosenMap);

							dialog.dismiss();
						}
					}
				}
						);

				builder.setNegativeButton(R.string.alert_dialog_button_cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
					}
				}
						);

				Dialog d = builder.create();
				// Only the buttons close the dialog.
				d.setCanceledOnTouchOutside(false);
				d.show();
			}
		});

		// Must run before the fetch task starts, since it sets the type names and event listeners
		// the street layer depends on.
		setupLayers();

		// The base layer saved in the application is restored as the current one.
		BaseLayerType appBaseLayer = application.getBaseLayer();
		baseLayer = appBaseLayer;

		// Marked loaded so onViewChanged does not initialise the tile matrix a second time.
		if (appBaseLayer == BaseLayerType.IDEZAR)
		{
			idezarLoaded = true;
		}

		mapFacade.activateViewSelector(appBaseLayer);
		streetMapReady = true;

		/* Start loading the streets */
		StreetFetchTask task = new StreetFetchTask(this, getFacade());
		// Kept in loadTask; the task also registers in runningTasks when it executes.
		loadTask = task;

		// Same executor choice as for the layer task.
		if (Build.VERSION.SDK_INT >= 11)
		{
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}
		else
		{
			task.execute();
		}
	}

	/**
	 * Only after setup and the initial zoom: refreshes the Google view when it is visible, then
	 * redraws the map.
	 */
	protected void onMapContainerResize(Event event)
	{
		if (streetMapReady && initialZoomDone)
		{
			if (getMap().googleMapsViewVisible())
				getMap().getGoogleView().getGoogleMapObject().updateView();

			getMap().refreshMap();
		}
	}

	/**
	 * On the first resize with a non-zero size, a Google base layer with no user location is
	 * zoomed one level away and back to refresh the Google view. Then every resize reinitialises
	 * the IDEZAR tile matrix or recomputes the Google max extent, which depends on the map size.
	 */
	protected void onMapResize(Event event)
	{
		if (getMap() != null)
		{
			if (!initialZoomDone)
			{
				// The flag is set once the map has a size, whether or not the zoom trick ran.
				if (getMap().getHeight() > 0 && getMap().getWidth() > 0)
				{
					if (!isLocating() && getGoogleLayer() != null && baseLayer != BaseLayerType.IDEZAR)
					{
						// Example: level 0 goes to 1 and back to 0; level 5 goes to 4 and back to
						// 5.
						int currentZoom = getMap().getZoomLvl();

						/* Refresh google View */
						if (currentZoom == 0)
						{
							getMap().zoomTo(currentZoom + 1);
						}
						else if (currentZoom > 0)
						{
							getMap().zoomTo(currentZoom - 1);
						}

						getMap().zoomTo(currentZoom);
					}

					initialZoomDone = true;
				}
			}

			// The IDEZAR base layer is cast to WMSC here.
			if (baseLayer == BaseLayerType.IDEZAR)
			{
				((WMSC) getMap().getBaseLayer()).initTileMatrix();
			}
			else
			{
				// The cached extent was built for the old size, so it is dropped and rebuilt.
				resetMaxExtent();
			}
		}
	}

	/**
	 * Hook method to listen the MapContainer's size changes.
	 */
	protected void onMapSizeChanged(int mapWidth, int mapHeight)
	{
	}

	/**
	 * Runs on every view change: makes the base layer visible, refreshes IDEZAR tiles or the
	 * selected map tip when the view matches the stored choice, recomputes the max extent, clears
	 * cached feature bounds under Google, and reapplies the street layer's resolution range.
	 */
	protected void onViewChanged(Event event)
	{
		getMap().getBaseLayer().setVisibility(true);

		/* Refresh IDEZAr tiles on view change */
		if (application != null)
		{
			BaseLayerType chosenBaseLayer = application.getBaseLayer();
			BaseLayerType appOverlay = baseLayer;

			// Only when no layer is chosen yet, or the current layer equals the application's
			// stored choice.
			if (appOverlay == null || chosenBaseLayer == appOverlay)
			{
				// The tile matrix is initialised only the first time IDEZAR is shown; failures are
				// printed and ignored.
				if (appOverlay == BaseLayerType.IDEZAR && !idezarLoaded)
				{
					try
					{
						((WMSC) getMap().getLayerByName(idezarLayerName)).initTileMatrix();
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}

				if (selectedFeature != null)
				{
					selectedFeature.updateMaptip(true);
				}
			}

			// Stays true once IDEZAR has been the base layer.
			idezarLoaded = idezarLoaded || baseLayer == BaseLayerType.IDEZAR;

			updateMaxExtent();

			// Under Google, every vector layer's cached feature bounds are cleared before
			// redrawing.
			if (baseLayer == BaseLayerType.GOOGLE)
			{
				for (Layer layer : getMap().getLayers())
				{
					if (layer instanceof Vector)
					{
						((Vector) layer).clearFeatureBounds();
					}
				}

				getMap().redraw();
			}
		}

		applyResolutionRange(streetLayer);
	}

	/**
	 * Clearing the cache makes updateMaxExtent rebuild it; under IDEZAR nothing else happens.
	 */
	protected void resetMaxExtent()
	{
		googleMaxExtent = null;
		updateMaxExtent();
	}

	/**
	 * Reads the resolution ranges and GeoJSON type names, builds a line style for each street type
	 * with one shared map tip view, registers both types with the map, and routes six map events
	 * to the handlers of this activity. Non-numeric range strings throw NumberFormatException.
	 */
	protected void setupLayers()
	{
		/* Layer visibility configuration */
		minResolution = Double.valueOf(getString(R.string.config_streets_resolution_range_min));
		// A configured range is a pair of resolutions; the Google pair below is used with the
		// Google base layer.
		maxResolution = Double.valueOf(getString(R.string.config_streets_resolution_range_max));

		minGoogleResolution = Double.valueOf(getString(R.string.config_streets_resolution_range_min_google));
		maxGoogleResolution = Double.valueOf(getString(R.string.config_streets_resolution_range_max_google));

		// Feature types and event listeners go to the map facade, not to a single layer.
		final Facade facade = getFacade().getMapFacade();

		/* GeoJSON identifiers */
		esroGeoJsonType = getString(R.string.constant_wmsclient_geoJSONStringTypeStreetESRO);
		esreGeoJsonType = getString(R.string.constant_wmsclient_geoJSONStringTypeStreetESRE);

		/* Map tip handling */
		View streetMapTip = View.inflate(getApplicationContext(), R.layout.street_maptip, null);

		// The tolerance is index 3 of the styleable attributes, defaulting to 0, converted from dp
		// to pixels; for example 10 dp at density 2 gives 20 px. The array is recycled once read.
		TypedArray a = obtainStyledAttributes(StyleableAttrIds.featureLayerAttrs);
		DisplayMetrics metrics = getResources().getDisplayMetrics();

		int touchingTolerance = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				a.getInteger(
						3,
						0
						),
						metrics
				);

		a.recycle();

		// Shared stroke: 8 px wide, rounded caps and joins, stroke only.
		Paint basePaint = new Paint();

		basePaint.setAntiAlias(true);
		basePaint.setStrokeCap(Paint.Cap.ROUND);
		basePaint.setStyle(Paint.Style.STROKE);
		basePaint.setStrokeJoin(Paint.Join.ROUND);
		basePaint.setStrokeWidth(8);

		Paint esroPaint = new Paint(basePaint);
		esroPaint.setColor(getResources().getColor(R.color.street_esro));
		Paint esroSelectedPaint = new Paint(esroPaint);
		// The selected style keeps the type's colour at full opacity; the normal style keeps the
		// alpha of the colour resource.
		esroSelectedPaint.setAlpha(255);

		Paint esrePaint = new Paint(basePaint);
		esrePaint.setColor(getResources().getColor(R.color.street_esre));
		Paint esreSelectedPaint = new Paint(esrePaint);
		esreSelectedPaint.setAlpha(255);

		/* GeoJSON street types definition */
		FeatureTypeGraphicConf esroGraphicConfig = new FeatureTypeGraphicConf(esroGeoJsonType);
		esroGraphicConfig.setStyle(esroPaint);
		esroGraphicConfig.setSelectedStyle(esroSelectedPaint);
		esroGraphicConfig.setDrawGeometrySegments(true);
		esroGraphicConfig.setDrawGeometryStyle(Geometry.GeometrySegmentStyle.NONE);
		esroGraphicConfig.setTouchingTolerance(touchingTolerance);
		// Both types share this view; showMapTip fills in the street name before it is shown.
		esroGraphicConfig.setMapTipContent(streetMapTip);

		FeatureTypeGraphicConf esreGraphicConfig = new FeatureTypeGraphicConf(esreGeoJsonType);
		esreGraphicConfig.setStyle(esrePaint);
		esreGraphicConfig.setSelectedStyle(esreSelectedPaint);
		esreGraphicConfig.setDrawGeometrySegments(true);
		esreGraphicConfig.setDrawGeometryStyle(Geometry.GeometrySegmentStyle.NONE);
		esreGraphicConfig.setTouchingTolerance(touchingTolerance);
		esreGraphicConfig.setMapTipContent(streetMapTip);

		// Registered on the facade for both street types.
		facade.addFeatureType(esroGraphicConfig);
		facade.addFeatureType(esreGraphicConfig);

		final String eventOnBeforeShowMaptip = getString(R.string.constant_wmsclient_eventOnBeforeShowMaptip);
		final String eventZoomChangedOut = getString(R.string.constant_wmsclient_eventZoomChangedOut);
		final String eventZoomChangedIn = getString(R.string.constant_wmsclient_eventZoomChangedIn);
		final String eventViewChanged = getString(R.string.constant_wmsclient_eventViewChanged);
		final String eventMapResize = getString(R.string.constant_wmsclient_eventMapResize);
		final String eventMapContainerResize = getString(R.string.constant_wmsclient_eventMapContainerResize);

		// One listener handles all six events by type; map tips are only shown when the event
		// carries a feature.
		final ActionListener actionListener = new ActionListener()
		{
			@Override
			public boolean actionPerformed(Event event)
			{
				if (event.getType().equals(eventOnBeforeShowMaptip) && event.getObject() != null)
				{
					showMapTip((Feature) event.getObject());
				}
				else if (event.getType().compareTo(eventViewChanged) == 0)
				{
					onViewChanged(event);
				}
				else if (event.getType().compareTo(eventMapResize) == 0)
				{
					onMapResize(event);
				}
				else if (event.getType().compareTo(eventMapContainerResize) == 0)
				{
					onMapContainerResize(event);
				}
				else if (event.getType().compareTo(eventZoomChangedOut) == 0 ||
						event.getType().compareTo(eventZoomChangedIn) == 0)
				{
					onDataChanged();
				}

				return false;
			}
		};

		// Each event type is registered separately with the same listener.
		facade.getMap().getEvents().register(actionListener, eventOnBeforeShowMaptip);
		facade.getMap().getEvents().register(actionListener, eventZoomChangedOut);
		facade.getMap().getEvents().register(actionListener, eventZoomChangedIn);
		facade.getMap().getEvents().register(actionListener, eventViewChanged);
		facade.getMap().getEvents().register(actionListener, eventMapResize);
		facade.getMap().getEvents().register(actionListener, eventMapContainerResize);
	}

	/**
	 * For features of the Street layer only, puts the street's name into the map tip and makes a
	 * click on the tip unselect the feature. Any failure, such as an id that is not a number or a
	 * missing street, is silently ignored and leaves the tip as it was.
	 */
	protected void showMapTip(final Feature feature)
	{
		if (feature != null)
		{
			View mapTipContent = feature.getMapTipContent();

			if (feature.getLayer().getName().equals("Street"))
			{
				try
				{
					// The feature id is the database ID set by loadStreetLayer, so it finds the
					// stored street.
					Street street = streets.getElementByID(Long.valueOf(feature.getId()));

					((TextView) mapTipContent.findViewById(R.id.maptip_text)).setText(street.name);

					/* Unselect the feature when the map tip is clicked */
					mapTipContent.setClickable(true);
					mapTipContent.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							try
							{
								if (feature != null)
								{
									feature.unselect();
								}
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}
					});
				}
				catch (Exception ex)
				{
				}
			}
		}
	}

	/**
	 * Null layers are ignored; every base layer other than IDEZAR uses the Google range.
	 */
	void applyResolutionRange(Layer l)
	{
		if (l != null)
		{
			boolean useGoogleResolutions = !baseLayer.equals(BaseLayerType.IDEZAR);

			l.setResolutionRange(
					useGoogleResolutions ? minGoogleResolution : minResolution,
							useGoogleResolutions ? maxGoogleResolution : maxResolution
					);
		}
	}

	/**
	 * Runs on StreetLayerTask's background thread. Converts each stored street into a selectable
	 * GeoJSON feature with its database id and type name, builds a hidden vector layer named
	 * Street, and adds the collection through the facade. The layer becomes visible and moves up
	 * when its data-loaded event arrives. Any exception logs and, unless destroyed, shows the
	 * loading error on the UI thread.
	 */
	void loadStreetLayer()
	{
		try
		{
			// Checked without the lock; the error path below checks it again under the lock.
			if (streetMapDestroyed)
				return;

			// Load street layer
			FeatureCollection streetLayerCollection = new FeatureCollection();

			// Each stored type name must parse with valueOf; an unknown name throws and ends the
			// whole load with the error alert.
			for (Street element : streets)
			{
				/* Parking type */
				StreetType pt = StreetType.valueOf(element.type);
				// Maps the street type to its GeoJSON type name set in setupLayers.
				String geoJsonType = null;

				switch (pt)
				{
				case ESRO:
					geoJsonType = esroGeoJsonType;
					break;

				case ESRE:
					geoJsonType = esreGeoJsonType;
					break;
				}

				if (geoJsonType == null)
					continue;

				// Reconstruct geometry
				if (element.geometryObject == null)
				{
					// Rows filled from the database carry only the geometry string, so it is
					// parsed back into an object here.
					element.geometryObject = (JSONObject) new JSONTokener(element.geometry).nextValue();
				}

				// Append feature
				GeoJsonFeature feature = new GeoJsonFeature();
				feature.setGeometry(element.geometryObject);
				// Using the database ID as the feature id is what lets showMapTip find the street.
				feature.setId(element.getID() + "");

				// Add intrinsic properties
				feature.setProperty(getString(R.string.constant_wmsclient_geoJSONStringSelectable), true);
				feature.setProperty(getString(R.string.constant_wmsclient_geoJSONStringType), geoJsonType);

				// Finally add feature to collection
				streetLayerCollection.addFeature(feature);
			}

			// The CRS from this run's download wins; otherwise the stored code is used, and a
			// missing one throws.
			streetLayerCollection.setCrs(streetCrs != null ? streetCrs : getCrs("Street"));

			// Create vector layer
			final Vector vectorLayer = new Vector();
			// Stored before the layer is filled so onViewChanged can apply resolution ranges to
			// it.
			streetLayer = vectorLayer;
			// Apply style handler
			getFacade().applyStyleHandler(vectorLayer);
			vectorLayer.setName("Street");
			// Hidden until the data-loaded event for Street arrives.
			vectorLayer.setVisibility(false, false);

			if (getFacade() != null)
			{
				// Add vector layer to map
				getFacade().getMapFacade().getMap().addLayer(vectorLayer, false);

				// The listener only reacts to data loaded events whose object is Street.
				final String eventDataLoaded = getString(R.string.constant_wmsclient_eventDataLoaded);

				// On load: notify, move the street layer to the top, then the park location, the
				// user location and, when present, the freePlaces layer, and finally show the
				// layer.
				final ActionListener actionListener = new ActionListener()
				{
					@Override
					public boolean actionPerformed(Event event)
					{
						if (event.getType().compareTo(eventDataLoaded) == 0 &&
								event.getObject().toString().compareTo("Street") == 0)
						{
							/* Notify data loaded */
							onDataChanged();

							/* Move Street layer to top */
							getFacade().moveLayerToTop(vectorLayer);

							/* Move parking location to top */
							getFacade().moveParkLocationToTop();

							/* Move user location to top */
							getFacade().moveUserLocationToTop();

							// freePlaces is optional; null skips it.
							Vector ghostPlaces = (Vector) getFacade().getMapFacade().getMap().getLayerByName("freePlaces");

							if (ghostPlaces != null)
							{
								getFacade().moveLayerToTop(ghostPlaces);
							}

							// Only now, once data and layer order are in place, does the layer
							// become visible.
							vectorLayer.setVisibility(true);
						}

						return false;
					}
				};

				// Register listener
				vectorLayer.getEvents().register(actionListener, eventDataLoaded);

				// Then finally add collection to vector layer
				getFacade().getMapFacade().addGeoJSON(streetLayerCollection.getJSONObject(), "Street", false);

				// Only when the layer was attached to a map: selectable layers go to the bottom
				// and get the selection strategy, and resolution limits are applied.
				if (vectorLayer.getMap() != null)
				{
					if (selectable)
					{
						getFacade().moveLayerToBottom(vectorLayer);
						vectorLayer.addStrategy(selectStrategy);
						vectorLayer.setUnselectFeaturesOnMapClick(true);
					}

					applyResolutionRange(vectorLayer);
				}
			}
		}
		catch (final Exception ex)
		{
			// Logged first; the alert below is only shown for an activity not yet destroyed.
			Log.e(getClass().getName(), ex.getMessage(), ex);

			// Checked under the lock so no alert is posted after onDestroy has set the flag.
			synchronized (lock)
			{
				if (!streetMapDestroyed)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							DialogUtils.showErrorAlert(StreetMapBaseActivity.this, R.string.alert_dialog_title_error, R.string.alert_dialog_msg_error_loading,
									R.string.alert_dialog_button_ok);
						}
					}
							);
				}
			}
		}
	}

	/**
	 * The facade reads the current base layer through this on each call, and bitmaps go to the
	 * application's cache.
	 */
	@Override
	protected MapAppInterface createFacadeConfig()
	{
		return new MapAppInterface()
		{
			@Override
			public MapActivity getMapActivityReference()
			{
				return StreetMapBaseActivity.this;
			}

			@Override
			public void cacheBitmap(int id, Bitmap bmp)
			{
				application.cacheBitmap(id, bmp);
			}

			@Override
			public Bitmap getCachedBitmap(int id)
			{
				return application.getCachedBitmap(id);
			}

			@Override
			public BaseLayerType getBaseLayer()
			{
				return baseLayer;
			}

			@Override
			public FeatureIconFactory getPoiIconFactory()
			{
				return poiIconFactory;
			}
		};
	}

	/**
	 * Icons come from the getStartIconResource hook; every marker is placed at TOP.
	 */
	FeatureIconFactory poiIconFactory = new FeatureIconFactory()
	{
		@Override
		public int getIconResource(String featureTypeId, boolean initiator)
		{
			return getStartIconResource(featureTypeId, initiator);
		}

		@Override
		public String getMarkerPosition(String featureTypeId, boolean initiator)
		{
			return "TOP";
		}
	};

	/**
	 * One row per base layer type in enum order, so a row's position equals the type's ordinal, as
	 * the selector dialog assumes.
	 */
	BaseAdapter layerAdapter = new BaseAdapter()
	{
		@Override
		public BaseLayerType getItem(int position)
		{
			return BaseLayerType.values()[position];
		}

		@Override
		public int getCount()
		{
			return BaseLayerType.values().length;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			BaseLayerType layer = getItem(position);
			// Recycled rows are reused and must be CheckableItemView; types without a label show
			// empty text.
			CheckableItemView view = (CheckableItemView) convertView;

			if (view == null)
				view = new CheckableItemView(parent.getContext());

			int textId = -1;

			switch (layer)
			{
			case IDEZAR:
				textId = R.string.map_layer_idezar;
				break;

			case GOOGLE:
				textId = R.string.map_layer_google;
				break;
			}

			// A textId of -1 means the type has no label.
			view.setText(textId > -1 ? parent.getContext().getString(textId) : "");

			return view;
		}
	};

	/* Data members */
	protected boolean selectable = true;
	/**
	 * Added to the street layer by loadStreetLayer when selectable is true.
	 */
	protected SelectExcludingFeatures selectStrategy = new SelectExcludingFeatures(true, false, true);
	/**
	 * initialZoomDone is set by onMapResize once the map has a size; locationActive follows the
	 * permission outcome; locationInitialized limits the first zoom to one time.
	 */
	boolean initialZoomDone = false, locationActive = false, locationInitialized = false;
	/**
	 * -1 means no loading dialog is pending.
	 */
	int pendingDialogId = -1;

	/**
	 * True once the IDEZAR tile matrix has been set up, either at start or after switching to
	 * IDEZAR.
	 */
	boolean idezarLoaded = false;
	/**
	 * Cache for updateMaxExtent; null forces it to be recomputed.
	 */
	Extent googleMaxExtent = null;

	/**
	 * Written under the lock in onDestroy; read under the lock in onPostExecute and the layer
	 * error path.
	 */
	boolean streetMapDestroyed = false;
}
