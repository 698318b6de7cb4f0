package com.sylerio.farmaciasahorazgz;

import static org.junit.Assert.*;

import android.content.Context;

import com.sylerio.farmaciasahorazgz.DrugstoreRepository.Drugstore;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class DrugstoreRepositoryTest {
	Context context;
	StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = StandIns.start();
		context = RuntimeEnvironment.getApplication();
		ApiConstants.init(context);
		// The repository keeps static state, so it is reset before the load. A result of 0 is what
		// a successful load returns in these tests.
		DrugstoreRepository.reset();
		assertEquals(0, DrugstoreRepository.loadDrugstores(context));
	}

	static long at(int year, int month, int day, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		// clear zeroes the seconds and milliseconds, so times built here differ only in the fields
		// given. The month is taken as 1 to 12 and shifted to Calendar's 0-based months.
		calendar.clear();
		calendar.set(year, month - 1, day, hour, minute);
		return calendar.getTimeInMillis();
	}

	/** Refreshes at the given time on a thread of its own, as Main's loader thread does. */
	static int refreshAt(long time) throws InterruptedException {
		DrugstoreRepository.overrideTimeMillis = time;
		final AtomicInteger result = new AtomicInteger();
		Thread loader = new Thread() {
			public void run() {
				result.set(DrugstoreRepository.refresh());
			}
		};
		loader.start();
		// If the refresh does not end within 20 s, the value returned is the AtomicInteger's
		// initial 0.
		loader.join(20000);
		return result.get();
	}

	static List<Integer> activeIds() {
		List<Integer> ids = new ArrayList<Integer>();
		for (Drugstore drugstore : DrugstoreRepository.activeDrugstores)
			ids.add(drugstore.drugstoreId);
		// The ids are sorted so the string comparisons do not depend on the order in which
		// drugstores were activated.
		java.util.Collections.sort(ids);
		return ids;
	}

	@Test
	public void firstLoadReadsTheDatabaseAndTheSecondKeepsItOnNotModified() throws Exception {
		assertEquals(10, DrugstoreRepository.drugstoresById.size());
		Drugstore pilar = DrugstoreRepository.getDrugstoreById(976100001);
		assertEquals("Farmacia Plaza del Pilar", pilar.name);
		assertEquals("Drugstore", pilar.getDisplayType(context));
		assertEquals("DrugstoreExtended", DrugstoreRepository.getDrugstoreById(976100009).getDisplayType(context));
		assertEquals("De 09:30 a 13:30 y de 17:00 a 20:00", DrugstoreRepository.formatOpeningHours(context, pilar.scheduleIntervals));

		File database = context.getDatabasePath("drugstores_db");
		// Setting the database file's time to 0 and finding it still 0 after a reload shows the
		// second load did not rewrite the database.
		assertTrue(database.setLastModified(0));
		DrugstoreRepository.reset();
		assertEquals(0, DrugstoreRepository.loadDrugstores(context));
		assertEquals(0, database.lastModified());
		assertEquals(10, DrugstoreRepository.drugstoresById.size());
	}

	@Test
	public void daytimeListsAllAndNightOnlyTheDutyGuardOfThatDate() throws Exception {
		assertEquals(1, refreshAt(at(2026, 12, 9, 11, 0)));
		assertTrue(DrugstoreRepository.isOpenNow());
		assertEquals(10, DrugstoreRepository.getDrugstoresSortedByDistance(null, null).length);

		// At 23:00 on 9 December only two drugstores stay active.
		assertEquals(1, refreshAt(at(2026, 12, 9, 23, 0)));
		assertFalse(DrugstoreRepository.isOpenNow());
		assertEquals("[976100001, 976100005]", activeIds().toString());
		Drugstore onDuty = DrugstoreRepository.getDrugstoreById(976100005);
		assertEquals("DrugstoreDutyGuard", onDuty.getDisplayType(context));
		assertEquals("De 09:30 a 09:30 (24h)", DrugstoreRepository.formatOpeningHours(context, onDuty.dutyGuardIntervals));

		// Before the duty guard's day starts, the previous day's shifts still apply
		server.requests.clear();
		// At 08:00 on 10 December the duty guard's day has not yet begun, so the list and the
		// reference date still belong to 9 December.
		refreshAt(at(2026, 12, 10, 8, 0));
		assertFalse(DrugstoreRepository.isOpenNow());
		assertEquals("[976100001, 976100005]", activeIds().toString());
		assertEquals("09/12/2026", DrugstoreRepository.formatReferenceDate(onDuty));
	}

	@Test
	public void timetableRules() throws Exception {
		// Interval ends are inclusive
		refreshAt(at(2026, 12, 9, 13, 30));
		assertTrue(DrugstoreRepository.isOpenNow());
		refreshAt(at(2026, 12, 9, 13, 31));
		assertFalse(DrugstoreRepository.isOpenNow());
		// the extended-hours drugstores are open too
		assertTrue(activeIds().containsAll(java.util.Arrays.asList(976100009, 976100010)));

		// A weekday with the short duty guard is a holiday: ordinary ones closed, the short shift added
		refreshAt(at(2026, 12, 1, 11, 0));
		assertFalse(DrugstoreRepository.isOpenNow());
		assertEquals("[976100001, 976100003, 976100005, 976100007, 976100009, 976100010]", activeIds().toString());

		// Showing closed drugstores forces open
		DrugstoreRepository.setForceOpen(true);
		assertTrue(DrugstoreRepository.isOpenNow());
		assertEquals(10, DrugstoreRepository.getDrugstoresSortedByDistance(null, null).length);

		// With every timetable closed the refresh ends, with no drugstore active
		java.lang.reflect.Field timetables = DrugstoreRepository.class.getDeclaredField("timetables");
		timetables.setAccessible(true);
		((java.util.Map<?, ?>) timetables.get(null)).clear();
		assertEquals(1, refreshAt(at(2026, 12, 9, 11, 0)));
		assertTrue(activeIds().isEmpty());
	}

	@Test
	public void failuresOfTheDataService() throws Exception {
		// 31/02/2026 is not a real date, and fetchShifts answers null for it.
		assertNull(DrugstoreRepository.fetchShifts("31/02/2026"));

		// The shift URL is pinned to date 09/12/2026 for every shift it is formatted with; with
		// it, the refresh returns -1 and leaves no drugstore active.
		ApiConstants.GEOJSON_URL_FORMAT = "http://127.0.0.1:" + StandInServer.DEFAULT_PORT + "/shifts?date=09/12/2026&shift=%s";
		assertEquals(-1, refreshAt(at(2026, 12, 9, 23, 0)));
		assertTrue(DrugstoreRepository.activeDrugstores.isEmpty());

		StandIns.stop();
		try {
			DrugstoreRepository.reset();
			// The stored ETag is deleted and the server is stopped, so the load has to fetch and
			// fails with -1.
			context.deleteFile("drugstores_etag");
			assertEquals(-1, DrugstoreRepository.loadDrugstores(context));
		} finally {
			// The server is restarted in finally so later tests find it running even if an
			// assertion fails.
			StandIns.start();
		}
	}
}
