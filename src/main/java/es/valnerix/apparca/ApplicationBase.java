/*
 * Holds process-wide state that onCreate sets up: the local database, an OpsClient built from the
 * payment and user-management URLs, the image loader, the notification channel and the default
 * preferences. Other code then reads and updates this shared state through its methods. These
 * cover the default plate stored for the current mobile user id, a map from fine id to quantity
 * built from a tariff response, and a bitmap cache with weak keys. They also cover the chosen base
 * map layer and the FCM registration values. Preference-backed methods rely on prefs, which is
 * assigned only at the end of onCreate, so they must not run before it.
 */
package es.valnerix.apparca;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseIntArray;

import app.database.AppDatabase;
import app.model.MobileUserPlate;
import app.model.TariffResponse;
import app.model.TariffResponse.FineItem;
import app.model.TariffResponse.TariffTable;

import com.sylerio.ops.OpsClient;
import com.sylerio.ops.util.Decoder;
import com.sylerio.ops.util.TextUnpacker;
import com.mobandme.ada.Entity;
import com.mobandme.ada.exceptions.AdaFrameworkException;
import com.mobandme.ada.q.Select;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import es.valnerix.apparca.mapviewer.MapOverlayManager.BaseLayerType;
import geo.util.GeoUtils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.WeakHashMap;

public class ApplicationBase extends android.app.Application {

    /**
     * Set from resources in onCreate before createNotificationChannel reads it through
     * getNotificationChannelId.
     */
    public static String channelId;
    /**
     * Defines app-specific notification channels where the app can post notifications.
     */
    public void createNotificationChannel() {
        DialogUtils.createNotificationChannel(this, getNotificationChannelName(), getNotificationChannelId());
    }

    public OpsClient opsClient;
	public AppDatabase dataStore;
    public TariffResponse config;
	public boolean ready = false;
	public boolean busy = false;
    public SparseIntArray codeToIdMap;
    SharedPreferences prefs;
    int customDialogCounter = 0;

    /**
     * Returns the value and then increments it, so the first call yields 0 and the next yields 1.
     */
    public int getCustomDialogNextId() {
        return customDialogCounter++;
    }

    /**
     * The map holds its keys weakly, so an entry can drop out once its boxed key is otherwise
     * unreachable, and a later lookup may miss.
     */
    final WeakHashMap<Integer, Bitmap> bitmapCache = new WeakHashMap<Integer, Bitmap>();

    public Bitmap getCachedBitmap(int drRsr) {
        // A null result means the bitmap must be rebuilt and passed to cacheBitmap again.
        if (bitmapCache.containsKey(drRsr))
            return bitmapCache.get(drRsr);
        return null;
    }

    /**
     * The endpoints come from string resources, and the last two arguments are unpacked from
     * encoded strings at start-up. Long.parseLong throws if the second one is not numeric.
     */
    protected void initOps() {
        opsClient = new OpsClient(getApplicationContext().getString(R.string.config_ops_url_mobile_payment),
                getApplicationContext().getString(R.string.config_ops_url_user_management), null, null, TextUnpacker.unpack(Decoder.decode("eJwzMTQxNjQyBpIACuoB+w==", 0)), Long.parseLong(TextUnpacker.unpack(Decoder.decode("eJwzMjQxN7EwNjMxBwALNQIP", 0))));
    }
	
	/**
	 * Returns null when no record exists for the current mobile user or when the read fails; a
	 * failure is only logged.
	 */
	public String getParkDefaultPlate() {
		try {
			MobileUserPlate rec = loadParkRecord();
			if (rec != null)
				return rec.plate;
			return null;
			
		} catch (AdaFrameworkException e) {
			Log.e(ApplicationBase.class.getSimpleName(), e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * New records get status 1 and existing ones status 2. Either way the mobileUsers list is
	 * cleared, given just this record and saved.
	 */
	public void savePlate(String plate) {
		try {
			MobileUserPlate rec = loadParkRecord();
			if (rec == null) {
				rec = new MobileUserPlate();
				rec.setStatus(1);
				// Only a new record takes the current id; a loaded record already matched it in
				// the query.
				rec.mobileUserId = opsClient.getMobileUserId();
			}
			else
				rec.setStatus(2);
			
			rec.plate = plate;
			
			dataStore.mobileUsers.clear();
			dataStore.mobileUsers.add(rec);
			dataStore.mobileUsers.save();
			
			
		} catch (AdaFrameworkException e) {
			Log.e(ApplicationBase.class.getSimpleName(), e.getMessage(), e);
		}		
	}
	
	/**
	 * Queries mobileUsers for the current mobile user id and returns the first match, or null when
	 * there is none; any further matches are ignored.
	 */
	private MobileUserPlate loadParkRecord() throws AdaFrameworkException {
		// quotes are doubled so the id cannot break out of the SQL literal
		List<Entity> plates = (new Select()).from(MobileUserPlate.class).where("mobileUserId = '" + String.valueOf(opsClient.getMobileUserId()).replace("'", "''") + "'").execute(dataStore.mobileUsers);
		if (plates.size() > 0)
			return (MobileUserPlate) plates.get(0);
		return null;
	}

	/**
	 * Replaces config and the map as a whole, so codes from an earlier response do not carry over.
	 */
	public void loadCodeMap(TariffResponse result) {
		
		config = result;
		codeToIdMap = new SparseIntArray();
		

		// result.opsGslTariffs must be non-null, because this dereference sits outside the try.
		TariffTable tariffs = result.opsGslTariffs.tariffs;
		Class<TariffTable> tariffsCls = TariffTable.class; 
		
		// every public FineItem[] field of the table contributes its entries
		for (Field propInfo : tariffsCls.getFields()) {
			try {
				// A field whose read fails is skipped silently by the empty catch below.
				Object items = propInfo.get(tariffs);
				if (items instanceof FineItem[]) {
					// Items with a null fineId are skipped. A repeated fineId is overwritten, so
					// its last-read quantity wins, and getFields gives no fixed order. A null
					// element throws inside the try and drops the rest of that field.
					for (FineItem it : (FineItem[]) items)
						if (it.fineId != null)
							codeToIdMap.put(it.fineId, it.quantity);
				}
				
			} catch (Exception e) {}
		}
	}

    /**
     * Cached copy of the preference; it stays null until it is first read or set.
     */
    private BaseLayerType baseLayer = null;

	public void setBaseLayer(BaseLayerType baseLayerType) {
        getBaseLayer();

        SharedPreferences.Editor editor = prefs.edit();
        // Stored as an ordinal, so reordering the BaseLayerType constants changes what the saved
        // values mean.
        editor.putInt("base_layer", baseLayerType.ordinal());
        // commit writes synchronously on the calling thread.
        editor.commit();

        baseLayer = baseLayerType;
    }

    public BaseLayerType getBaseLayer() {
        if (baseLayer == null) {
            // Defaults to IDEZAR. A stored ordinal past the end of the enum would throw
            // ArrayIndexOutOfBoundsException.
            int idLayer = prefs.getInt("base_layer", BaseLayerType.IDEZAR.ordinal());
            baseLayer = BaseLayerType.values()[idLayer];
        }
        return baseLayer;
    }

    public void cacheBitmap(int key, Bitmap bitmap) {
        // The first bitmap stored for a key wins; a null bitmap or an existing key leaves the
        // cache unchanged.
        synchronized (bitmapCache) {
			if (bitmap != null && !bitmapCache.containsKey(key))
                bitmapCache.put(key, bitmap);
        }
    }

    public int getFCMRegisteredAppVersion() {
        // Integer.MIN_VALUE if the app version has never been registered
        return prefs.getInt("fcm_registered_version", Integer.MIN_VALUE);
    }

    /**
     * Returns an empty string, not null, when no id has been stored.
     */
    public String getFCMRegistrationId() {
        return prefs.getString("fcm_registration_id", "");
    }

    public void setFcmRegisteredVersion(int api) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("fcm_registered_version", api);
        editor.commit();
    }

    public void setFcmRegistrationId(String regID) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("fcm_registration_id", regID);
        editor.commit();
    }

    public boolean isFreePlacesDialogHidden () {
        return prefs.getBoolean("free_places_new_features_dialog_dont_show_again", false);
    }

    public void hideFreePlacesDialog () {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("free_places_new_features_dialog_dont_show_again", true);
        editor.commit();
    }

    public boolean isParkConfirmDialogHidden () {
        return prefs.getBoolean("park_confirm_no_location_dialog_dont_show_again", false);
    }

    public void hideParkConfirmDialog () {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("park_confirm_no_location_dialog_dont_show_again", true);
        editor.commit();
    }

    public String getNotificationChannelId () {
        return channelId;
    }

    public String getNotificationChannelName () {
        return getString(R.string.default_notification_channel_name);
    }

    /**
     * Stores the id together with the version code that GeoUtils reports at the time of
     * registration.
     */
    public void registerFcm(String registrationId) {
        setFcmRegistrationId(registrationId);
        setFcmRegisteredVersion(GeoUtils.getVersionCode(this));
    }

	@Override
	public void onCreate() {
		super.onCreate();
		
		// A failure in the database, client or image-loader setup is only logged. Fields assigned
		// after the failing step stay null, while the channel and prefs setup below still runs.
		try {
			dataStore = new AppDatabase(getApplicationContext());
			initOps();
			
			DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();

            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(options)
                .build();
            ImageLoader.getInstance().init(config);
			
		}
		catch (Exception e) {
			Log.e(ApplicationBase.class.getName(), e.getMessage(), e);
		}

        // channelId must be set before createNotificationChannel, which reads it through
        // getNotificationChannelId.
        channelId = getString(R.string.default_notification_channel_id);
        createNotificationChannel();
        // prefs is assigned last, so any preference method called earlier in start-up would hit a
        // null reference.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

	}
}
