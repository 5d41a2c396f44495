/*
 * Runs the local AppDatabase under Robolectric and checks, in one test, that plate expirations are
 * inserted, read back per user and month, updated in place, and cleaned of one user's other
 * months.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import app.model.PlateExpiration;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// The resident-expiry bookkeeping of MenuActivity.loadResidentExpirations on the local database
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppDatabaseTest {

	/**
	 * Builds a row with status 1. expirationRangeWarned starts at the given range, which is -1 in
	 * the rows the test reads back.
	 */
	private static PlateExpiration expiration(String user, String plate, int year, int month, int range) {
		PlateExpiration pe = new PlateExpiration();
		pe.userName = user;
		pe.plate = plate;
		pe.year = year;
		pe.month = month;
		pe.expirationRangeWarned = range;
		pe.setStatus(1);
		return pe;
	}

	@Test
	public void plateExpirationsAreStoredUpdatedAndCleaned() throws Exception {
		AppDatabase db = new AppDatabase(RuntimeEnvironment.getApplication());
		// The name holds an apostrophe, so every query below runs with a quote character in the
		// user value.
		String user = "o'brien";
		db.insertPlateExpirations(Arrays.asList(expiration(user, "1234ABC", 2025, 4, -1),
				expiration(user, "5678DEF", 2025, 4, -1), expiration("bob", "1234ABC", 2025, 4, -1),
				expiration(user, "1234ABC", 2025, 3, 0)));

		// Only this user's two rows for 2025/4 come back, with plate 1234ABC first. Bob's row and
		// the 2025/3 row are left out.
		List<PlateExpiration> stored = db.getPlateExpirations(user, 2025, 4);
		assertEquals(2, stored.size());
		assertEquals("1234ABC", stored.get(0).plate);
		assertEquals(-1, stored.get(1).expirationRangeWarned);

		stored.get(1).expirationRangeWarned = 5;
		stored.get(1).setStatus(2);
		// Only the second row is written back, so the re-read shows its new range of 5.
		db.updatePlateExpirations(stored.subList(1, 2));
		assertEquals(5, db.getPlateExpirations(user, 2025, 4).get(1).expirationRangeWarned);

		// Removes this user's rows outside 2025/4. The 2025/3 query then gives null rather than an
		// empty list, while the user's April rows and bob's row stay.
		db.cleanPlateExpirations(user, 2025, 4);
		assertNull(db.getPlateExpirations(user, 2025, 3));
		assertEquals(2, db.getPlateExpirations(user, 2025, 4).size());
		assertEquals(1, db.getPlateExpirations("bob", 2025, 4).size());
	}
}
