package es.valnerix.apparca;

import android.content.Context;
import android.content.DialogInterface;

import com.sylerio.android.dialog.DialogManager;
import com.mapquest.android.maps.d_2;
import com.mapquest.android.maps.e0_2;

import org.json.JSONException;
import org.json.JSONObject;

public class MapRouteLauncher {

    public static String PROJECTION = "EPSG:4326";

    /**
     * Requests a route between two points and hands the response, or null on
     * error or cancel, to the callback.
     *
     * @param context context for the API key and locale
     * @param x0 first coordinate of the start
     * @param y0 second coordinate of the start
     * @param x1 first coordinate of the destination
     * @param y1 second coordinate of the destination
     * @param pedestrian request a pedestrian route
     * @param callback callback receiving the result
     * @param dialogManager dialog manager of the progress dialog
     * @param progressDialogId id of the progress dialog; a cancel listener is set when above 1
     * @throws JSONException if the route options cannot be built
     */
    public static void fetchRoute(Context context, double x0, double y0, double x1, double y1, boolean pedestrian, final DialogUtils.ResultCallback callback, DialogManager dialogManager, int progressDialogId) throws JSONException {
        // The array lets the cancel listener clear the callback, which a final local cannot be
        // reassigned to do.
        final DialogUtils.ResultCallback[] after = {callback};
        final d_2 routeManager = new d_2(context.getString(R.string.config_mapquest_api_key));

        JSONObject options = new JSONObject();
        if (pedestrian) {
            options.put("routeType", "pedestrian");
        }
        options.put("unit", "k");
        options.put("locale", context.getString(R.string.directions_lang));

        routeManager.h(options.toString());
        routeManager.i(new d_2.b_2() {

            @Override
            public void a(e0_2 responseRoute) {
                if (after[0] != null)
                    after[0].onHandle(responseRoute);
            }

            @Override
            public void b(e0_2 responseRoute) {
                if (after[0] != null)
                    after[0].onHandle(null);
            }
        });

        // With an id of 1 or below no cancel listener is set, so cancelling the dialog never
        // reaches the callback.
        if (progressDialogId > 1)
            dialogManager.setCancelListener(progressDialogId, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    routeManager.b();
                    // Cancel delivers null and then clears the callback, so results that arrive
                    // later are dropped.
                    if (after[0] != null)
                        after[0].onHandle(null);
                    after[0] = null;
                }
            });

        // Each point is sent as "x,y" using Double's default formatting, for example "40.4,-3.7".
        routeManager.c(x0 + "," + y0, x1 + "," + y1);
    }
}
