/*
 * Drives the main screen through its feeds under Robolectric. It covers agency loading, the route,
 * direction and stop spinners, arrivals with refresh and all-routes mode, saved stops, failed
 * requests, and travel time from a location fix. Tests wait on view text or SaveState rather than
 * fixed delays. Several count Volley network threads to show that no request queue is left running
 * or added.
 */
package com.galdatra.bus.tracker.live.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.galdatra.bus.tracker.live.free.db.DBHelper;
import com.galdatra.bus.tracker.live.free.db.MyStop;
import com.galdatra.bus.tracker.live.free.handlers.TAHandler;
import com.galdatra.bus.tracker.live.free.xml.Ta;

import java.util.concurrent.TimeUnit;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends WithFeed {

	/**
	 * The .invalid top-level domain is reserved and never resolves, so any request to this base
	 * URL fails.
	 */
	static final String UNREACHABLE = "http://unreachable.invalid/bustime/api/v2/";

	@Test
	public void startFetchesTheTaListOpensTheTaScreenAndLoadsMbtaRoutes() throws Exception {
		BusTrackerLiveFree activity = start();
		// With no agencies stored, starting opens the TA screen first.
		assertEquals(TaViewActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		waitFor(() -> BusTrackerLiveFree.saveState.getTaList() != null);
		// mbta and sf-muni from the feed, then the seven agencies that load separately
		assertEquals(9, BusTrackerLiveFree.saveState.getTaList().size());
		assertEquals(2, activity.route.getCount());
		// Route rows read (number) name.
		assertEquals("(1) 1 - Harvard - Dudley", activity.route.getItemAtPosition(0));
	}

	@Test
	public void choosingARouteListsItsDirectionsCachedPerTaAndRoute() throws Exception {
		BusTrackerLiveFree activity = start();
		// Index 1 is the second route, number 47.
		choose(activity.route, 1, activity.direction);
		assertEquals("Inbound", activity.direction.getItemAtPosition(0));
		assertEquals("Outbound", activity.direction.getItemAtPosition(1));
		assertEquals("Inbound to Longwood", BusTrackerLiveFree.saveState.getSelectedDirection().getLongName());
		// Both keys remain, so the directions of route 1 loaded at start stay cached beside those
		// of route 47, keyed ta-number by Route.getKey.
		assertTrue(BusTrackerLiveFree.saveState.getDirectionMap().containsKey("mbta-1"));
		assertTrue(BusTrackerLiveFree.saveState.getDirectionMap().containsKey("mbta-47"));
	}

	@Test
	public void choosingADirectionListsItsStops() throws Exception {
		BusTrackerLiveFree activity = start();
		assertEquals("(10001) Harvard Sq", activity.stop.getItemAtPosition(1));
		choose(activity.direction, 1, activity.stop);
		// Four stops of the Outbound direction plus the prompt row at index 0.
		assertEquals(5, activity.stop.getCount());
		assertEquals("Slect Stop", activity.stop.getItemAtPosition(0));
		assertEquals("(10005) Dudley Sq Outbound", activity.stop.getItemAtPosition(1));
	}

	@Test
	public void choosingAStopShowsArrivalsRefreshedAndWidenedToAllRoutes() throws Exception {
		final BusTrackerLiveFree activity = start();
		activity.stop.setSelection(3);
		waitFor(() -> !text(activity.estimatedArrivalET3).isEmpty());
		assertEquals("Selected Stop: Mass Ave Station", text(activity.selctedStopName));
		assertEquals("1", text(activity.routeET1));
		assertEquals("Inbound to Dudley", text(activity.destinationET1));
		assertTrue(text(activity.busET1).matches("10\\d\\d"));
		// The first row's arrival must be sooner than the second's.
		assertTrue(minutes(activity.estimatedArrivalET1) < minutes(activity.estimatedArrivalET2));
		assertEquals("", text(activity.routeET4));

		activity.destinationET1.setText("stale");
		// Advancing the main looper twenty seconds must run the periodic refresh, which rewrites
		// the field just set to stale.
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		waitFor(() -> text(activity.destinationET1).equals("Inbound to Dudley"));

		long dispatchers = dispatchers();
		activity.allStops.performClick();
		waitFor(() -> text(activity.routeET4).equals("47"));
		assertEquals("Inbound to Longwood", text(activity.destinationET5));
		// An unchanged thread count shows the all-routes request goes through the existing queue
		// instead of a new one.
		assertEquals(dispatchers, dispatchers());
	}

	@Test
	public void aBustimeStopShowsItsRouteOrEveryRouteWithAllStops() throws Exception {
		DBHelper.getDbHelper(RuntimeEnvironment.getApplication())
				.saveTaToDb(Collections.singletonList(new TAHandler().addSpeciaficTas().get(0)));
		final BusTrackerLiveFree activity = start();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("(22) Clark", activity.route.getItemAtPosition(0));
		assertEquals("Northbound", activity.direction.getItemAtPosition(0));
		assertEquals("(1802) Clark & North", activity.stop.getItemAtPosition(2));
		activity.stop.setSelection(2);
		waitFor(() -> !text(activity.estimatedArrivalET3).isEmpty());
		for (TextView route : new TextView[] { activity.routeET1, activity.routeET2, activity.routeET3 }) {
			assertEquals("22", text(route));
		}
		// Before All Stops only route 22 arrivals show, in three rows; afterwards other routes of
		// the stop, such as 36, join them.
		assertEquals("", text(activity.routeET4));

		activity.allStops.performClick();
		waitFor(() -> !text(activity.routeET5).isEmpty());
		String routes = text(activity.routeET1) + text(activity.routeET2) + text(activity.routeET3)
				+ text(activity.routeET4) + text(activity.routeET5);
		assertTrue(routes, routes.contains("36"));
	}

	@Test
	public void aFailedRequestSaysSoAndLeavesTheControlsUsable() throws Exception {
		DBHelper.getDbHelper(RuntimeEnvironment.getApplication()).saveTaToDb(Arrays.asList(
				new TAHandler().addSpeciaficTas().get(0), new Ta("X", "X", "X", UNREACHABLE, "k", true)));
		final BusTrackerLiveFree activity = start();
		assertEquals(2, activity.route.getCount());

		// getSelectedTas returns the shared list itself, so this set makes the following stop and
		// direction requests go to the unreachable URL.
		BusTrackerLiveFree.saveState.getSelectedTas().set(0, new Ta("CTA", "", "", UNREACHABLE, "k", true));
		choose(activity.direction, 1, activity.stop);
		// Only the prompt row is left after the failed stop request.
		assertEquals(1, activity.stop.getCount());
		assertEquals("Please try back later. Could not get stops from the server...",
				ShadowToast.getTextOfLatestToast());
		choose(activity.route, 1, activity.direction);
		assertEquals(0, activity.direction.getCount());
		// The route spinner must be enabled again after the failure.
		waitFor(() -> activity.route.isEnabled());
	}

	@Test
	public void saveAddsTheSelectedStopToMyStopsOnce() throws Exception {
		final BusTrackerLiveFree activity = start();
		activity.myStopSave.performClick();
		assertEquals("Please select a stop.", ShadowToast.getTextOfLatestToast());

		activity.stop.setSelection(1);
		// Lets the selection's pending main-thread work run, so the save sees the chosen stop.
		shadowOf(activity.getMainLooper()).idle();
		activity.myStopSave.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to add 1 - Harvard - Dudley Inbound to Dudley Harvard Sq to My Stop?",
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Two rows, the prompt and the newly saved stop, labelled route, direction initial, stop
		// name.
		waitFor(() -> activity.myStop.getCount() == 2);
		assertEquals("1 I Harvard Sq", activity.myStop.getItemAtPosition(1));
		MyStop saved = DBHelper.getDbHelper(activity).getMyStopFromDb("10001");
		assertEquals("mbta", saved.getTa());
		assertEquals(42.3734, saved.getLat(), 0);

		activity.myStopSave.performClick();
		// Saving the same stop again is refused, so it is stored once.
		assertEquals("This stop is alrady in your stops list.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void choosingASavedStopShowsItsArrivals() throws Exception {
		DBHelper.getDbHelper(RuntimeEnvironment.getApplication()).insertMyStop(
				myStop("47", "Outbound", "10050", "Broadway Outbound"));
		// Stop id 99999 has no arrivals, which the screen reports in the first destination row.
		DBHelper.getDbHelper(RuntimeEnvironment.getApplication()).insertMyStop(
				myStop("47", "Outbound", "99999", "Closed stop"));
		final BusTrackerLiveFree activity = start();
		activity.myStop.setSelection(1);
		waitFor(() -> text(activity.routeET1).equals("47"));
		assertEquals("Outbound to Broadway", text(activity.destinationET1));
		assertEquals("Selected Stop: Broadway Outbound 47 O", text(activity.selctedStopName));
		// Choosing a saved stop puts the stop spinner back on its prompt row.
		assertEquals(0, activity.stop.getSelectedItemPosition());

		activity.myStop.setSelection(2);
		waitFor(() -> text(activity.destinationET1).equals("No Arrival times."));
	}

	@Test
	public void aLocationFixGivesTheWalkingOrDrivingTimeToTheStop() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The fix is set as the last known GPS location before the screen starts, so it is there
		// when the screen asks.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(42.3601);
		here.setLongitude(-71.0942);
		ShadowLocationManager gps = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		ActivityController<BusTrackerLiveFree> screen = startScreen();
		final BusTrackerLiveFree activity = screen.get();
		activity.stop.setSelection(1);
		waitFor(() -> !text(activity.travelInfoToBusStop).isEmpty());
		assertEquals("walking time : 30 mins , Distance : 1.6 mi", text(activity.travelInfoToBusStop));

		activity.findViewById(R.id.driving).performClick();
		waitFor(() -> text(activity.travelInfoToBusStop).startsWith("driving"));
		assertEquals("driving time : 4 mins , Distance : 1.6 mi", text(activity.travelInfoToBusStop));

		screen.pause().stop();
		// Stopping must remove the GPS listener and resuming must register exactly one, so
		// lifecycle turns never pile up listeners.
		assertTrue(gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
		screen.restart().start().resume();
		assertEquals(1, gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
	}

	/**
	 * Leaves lat, lon and directionIndex at zero and routeName null.
	 */
	static MyStop myStop(String route, String direction, String stopId, String stopName) {
		MyStop stop = new MyStop();
		stop.setTa("mbta");
		stop.setRouteDesignator(route);
		stop.setDirection(direction);
		stop.setStopId(stopId);
		stop.setStopName(stopName);
		return stop;
	}

	static long dispatchers() {
		// Counts live Volley network dispatcher threads; each running request queue owns some, so
		// the count rises with each queue left running.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
	}

	static int minutes(TextView view) {
		// Turns a label such as 7 Min into 7; any other text throws NumberFormatException.
		return Integer.parseInt(text(view).replace(" Min", ""));
	}
}
