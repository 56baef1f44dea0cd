/*
 * Checks the bus map end to end against the feed. After a stop is chosen on the main screen, the
 * map must show that stop first with the camera on it, then exactly the vehicles the feed reports.
 * Closing the map must end the request threads it started.
 */
package com.galdatra.bus.tracker.live.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galdatra.bus.tracker.live.free.handlers.VehicleHandler;
import com.galdatra.bus.tracker.live.free.xml.Vehicle;
import com.google.android.gms.maps.model.MarkerOptions;

import java.net.URL;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class BusMapTest extends WithFeed {

	@Test
	public void theMapShowsTheStopAndTheRoutesVehiclesWhereTheFeedPutsThem() throws Exception {
		BusTrackerLiveFree activity = start();
		activity.stop.setSelection(1);
		waitFor(() -> BusTrackerLiveFree.saveState.getSelectedStop() != null);
		String feed = new VehicleHandler().getURL("mbta", "1");
		// Taken both before and after the map loads, since the feed may move vehicles in between;
		// the markers must match one of the two.
		String before = vehicles(feed);
		// Counted before the map opens, so the check after destroy shows that BusMap's queue.stop
		// ended its threads.
		final long dispatchers = MainScreenTest.dispatchers();

		ActivityController<BusMap> screen = Robolectric.buildActivity(BusMap.class).setup();
		final BusMap busMap = screen.get();
		waitFor(() -> busMap.map.markers.size() > 1);
		String after = vehicles(feed);

		List<MarkerOptions> markers = busMap.map.markers;
		// The stop marker comes first because onMapReady adds it before queuing the vehicle
		// request.
		assertEquals("Harvard Sq", markers.get(0).getTitle());
		assertEquals(42.3734, markers.get(0).getPosition().latitude, 0);
		assertEquals(-71.1189, busMap.map.camera.target.longitude, 0);
		String shown = "";
		for (MarkerOptions marker : markers.subList(1, markers.size())) {
			shown += marker.getTitle() + " " + marker.getPosition().latitude + " " + marker.getPosition().longitude + "\n";
		}
		assertTrue(shown, shown.equals(before) || shown.equals(after));
		screen.pause().stop().destroy();
		waitFor(() -> MainScreenTest.dispatchers() == dispatchers);
	}

	/** The vehicles that the feed gives now, a line each. */
	static String vehicles(String url) throws Exception {
		String vehicles = "";
		// The \A delimiter makes next() return the whole reply as one token.
		Scanner reply = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A");
		for (Vehicle vehicle : new VehicleHandler().getVehicles(reply.next())) {
			vehicles += vehicle.getVid() + " " + vehicle.getLat() + " " + vehicle.getLon() + "\n";
		}
		return vehicles;
	}
}
