/*
 * Keeps the app's local SQLite store through the Ada framework, with one object set per entity and
 * helpers for per-user plate expiration rows. All plate expiration helpers share the single
 * plateExpirations set: each clears it, then loads or adds rows and may save them. After any call
 * the set holds only what that call left in it. Framework failures are printed and swallowed, not
 * thrown.
 */
package app.database;

import android.content.Context;
import android.database.DatabaseUtils;

import com.mobandme.ada.Entity;
import com.mobandme.ada.ObjectContext;
import com.mobandme.ada.ObjectSet;
import com.mobandme.ada.exceptions.AdaFrameworkException;

import es.valnerix.apparca.model.entities.Street;

import app.model.AppVersion;
import app.model.CrsItem;
import app.model.MobileUserPlate;
import app.model.PlateExpiration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Database context holding the object sets of the app's entities.
 */
public class AppDatabase extends ObjectContext {

    public ObjectSet<MobileUserPlate> mobileUsers;
    public ObjectSet<Street> streets;
    public ObjectSet<AppVersion> appVersions;
    public ObjectSet<CrsItem> crsItems;
    public ObjectSet<PlateExpiration> plateExpirations;

    // Opens "database.db" with schema version 3
    public AppDatabase(Context context) throws AdaFrameworkException {
        super(context, "database.db", 3);

        mobileUsers = new ObjectSet<>(MobileUserPlate.class, this);
        streets = new ObjectSet<>(Street.class, this);
        appVersions = new ObjectSet<>(AppVersion.class, this);
        crsItems = new ObjectSet<>(CrsItem.class, this);
        plateExpirations = new ObjectSet<>(PlateExpiration.class, this);
    }

    public void cleanPlateExpirations(String userName, int year, int month) {
        try {
            // Clearing first drops whatever an earlier helper left in the shared set, so only rows
            // this query loads are changed and saved.
            this.plateExpirations.clear();
            // String.valueOf turns a null userName into the text null, and sqlEscapeString quotes
            // the value so a name containing a quote matches literally.
            String userNameClause = "userName = " + DatabaseUtils.sqlEscapeString(String.valueOf(userName));
            // Selects this user's rows outside the given period; for year 1 and month 2 the filter
            // ends with NOT (year = 1 AND month = 2).
            String timeRangeClause = "NOT (year = " + year + " AND month = " + month + ")";
            String whereClause = userNameClause + " AND " + timeRangeClause;
            this.plateExpirations.fill(whereClause, null, "ID ASC");
            if (!this.plateExpirations.isEmpty()) {
                Iterator<PlateExpiration> iterator = this.plateExpirations.iterator();
                while (iterator.hasNext()) {
                    PlateExpiration expiration = iterator.next();
                    // Each loaded row gets status 3, which the following save persists.
                    expiration.setStatus(3);
                }
                this.plateExpirations.save();
            }
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }
    }

    public List<PlateExpiration> getPlateExpirations(String userName, int year, int month) {
        // Stays null when no row matches or the query fails, so callers must handle null rather
        // than an empty list.
        List<PlateExpiration> result = null;
        try {
            this.plateExpirations.clear();
            String userNameClause = "userName = " + DatabaseUtils.sqlEscapeString(String.valueOf(userName));
            String timeRangeClause = "year = " + year + " AND month = " + month;
            String whereClause = userNameClause + " AND " + timeRangeClause;
            this.plateExpirations.fill(whereClause, null, "ID ASC");
            if (!this.plateExpirations.isEmpty()) {
                // Copied into a new list so the result is not emptied when a later helper clears
                // the shared set.
                result = new ArrayList<>(this.plateExpirations);
            }
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void insertPlateExpirations(List<PlateExpiration> expirations) {
        try {
            this.plateExpirations.clear();
            // Rows already in the set were dropped by clear, so save writes only the given
            // expirations.
            this.plateExpirations.addAll(expirations);
            this.plateExpirations.save();
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }
    }

    public long countEntries(ObjectSet<? extends Entity> entity) {
        // Counts rows straight from the table behind the given set without loading them, so the
        // result ignores what the set currently holds.
        return DatabaseUtils.queryNumEntries(this.getReadableDatabase(), entity.getDataBaseTableName());
    }

    public void updatePlateExpirations(List<PlateExpiration> latest) {
        try {
            this.plateExpirations.clear();
            this.plateExpirations.addAll(latest);
            this.plateExpirations.save();
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }
    }
}
