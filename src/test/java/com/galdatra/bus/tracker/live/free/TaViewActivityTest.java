/*
 * Drives the agency screen from the main screen and checks what saving a choice does. The first
 * test checks all nine listed agencies and reads back their stored tags, URL and separate-loading
 * flag. After a restart it expects two routes from every agency, with bustime-style and
 * NextBus-style direction names. The second test unchecks the one stored agency, so the restarted
 * main screen lists MBTA routes and the agency table is empty.
 */
package com.galdatra.bus.tracker.live.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;

import com.galdatra.bus.tracker.live.free.db.DBHelper;
import com.galdatra.bus.tracker.live.free.handlers.TAHandler;
import com.galdatra.bus.tracker.live.free.xml.Route;
import com.galdatra.bus.tracker.live.free.xml.Ta;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class TaViewActivityTest extends WithFeed {

	@Test
	public void savedAgenciesEachLoadTheirOwnRoutesAndDirections() throws Exception {
		ActivityController<BusTrackerLiveFree> main = Robolectric.buildActivity(BusTrackerLiveFree.class).setup();
		final BusTrackerLiveFree activity = main.get();
		waitFor(() -> activity.stop.getCount() > 0);
		// No click is made: with no agency stored, the main screen has already started another
		// activity by the time its stops load, and that intent opens the agency screen.
		Intent taScreen = shadowOf(activity).getNextStartedActivity();
		main.pause().stop();

		final TaViewActivity taView = Robolectric.buildActivity(TaViewActivity.class, taScreen).setup().get();
		waitFor(() -> taView.taListView.getCount() == 9);
		assertEquals("San Francisco Muni (California-Northern)", taView.taListView.getItemAtPosition(1));
		for (int i = 0; i < 9; i++) {
			taView.taListView.setItemChecked(i, true);
		}
		taView.findViewById(R.id.saveTas).performClick();
		assertTrue(taView.isFinishing());
		List<Ta> stored = DBHelper.getDbHelper(taView).getTaFromDb();
		assertEquals("sf-muni", stored.get(1).getTag());
		assertEquals("CTA", stored.get(2).getTag());
		assertEquals("http://www.ctabustracker.com/bustime/api/v2/", stored.get(2).getUrl());
		assertTrue(stored.get(2).isLoadSeperately());

		// Keeps the old adapter so the wait below ends only once the restarted screen has built a
		// new stop list.
		final Object stops = activity.stop.getAdapter();
		main.restart();
		waitFor(() -> activity.stop.getAdapter() != stops);
		// Nine agencies with two routes each give 18, as the loop below checks per tag; the tag is
		// the assertion message, so a failure names the agency.
		assertEquals(18, activity.route.getCount());
		for (Ta ta : stored) {
			int routes = 0;
			for (Route route : BusTrackerLiveFree.saveState.getRouteList()) {
				routes += ta.getTag().equals(route.getTa()) ? 1 : 0;
			}
			assertEquals(ta.getTag(), 2, routes);
		}
		choose(activity.route, position(activity.route, "(22) Clark"), activity.direction);
		assertEquals("Northbound", activity.direction.getItemAtPosition(0));
		choose(activity.route, position(activity.route, "(5) 5-Fulton"), activity.direction);
		assertEquals("Outbound", activity.direction.getItemAtPosition(0));
	}

	@Test
	public void withNoAgencyTheRoutesAreMbtas() throws Exception {
		// Stores only the first agency of addSpeciaficTas before start-up, so the route spinner
		// soon holds its two routes.
		DBHelper.getDbHelper(RuntimeEnvironment.getApplication()).saveTaToDb(
				new TAHandler().addSpeciaficTas().subList(0, 1));
		ActivityController<BusTrackerLiveFree> main = Robolectric.buildActivity(BusTrackerLiveFree.class).setup();
		final BusTrackerLiveFree activity = main.get();
		waitFor(() -> activity.route.getCount() == 2 && activity.stop.getCount() > 0);
		activity.taView.performClick();
		main.pause().stop();

		final TaViewActivity taView = Robolectric.buildActivity(TaViewActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		waitFor(() -> taView.taListView.getCount() == 9);
		assertTrue(taView.taListView.isItemChecked(2));
		taView.taListView.setItemChecked(2, false);
		taView.findViewById(R.id.saveTas).performClick();

		main.restart();
		waitFor(() -> "(1) 1 - Harvard - Dudley".equals(activity.route.getItemAtPosition(0)));
		assertEquals(0, DBHelper.getDbHelper(activity).getTaFromDb().size());
	}

	/**
	 * Gives the index of the first entry equal to item, or -1 when there is none, and choose would
	 * pass that -1 to setSelection.
	 */
	static int position(Spinner spinner, String item) {
		for (int i = 0; i < spinner.getCount(); i++) {
			if (item.equals(spinner.getItemAtPosition(i))) {
				return i;
			}
		}
		return -1;
	}
}
