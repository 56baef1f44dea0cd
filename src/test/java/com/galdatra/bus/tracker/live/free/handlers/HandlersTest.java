/*
 * Passes hand-written JSON strings straight to each handler, with no network or activity, and
 * checks the objects they build. The NextBus tests use the shapes that feed sends, and the bustime
 * tests use its prd and error lists. One test checks that TAHandler appends its own agencies to
 * the feed's list and finds them by exact tag.
 */
package com.galdatra.bus.tracker.live.free.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galdatra.bus.tracker.live.free.xml.Direction;
import com.galdatra.bus.tracker.live.free.xml.Prediction;
import com.galdatra.bus.tracker.live.free.xml.Ta;

import java.util.List;

import org.junit.Test;

/**
 * The shapes of the feeds that the handlers must read: lone elements, entries without data, and
 * the error replies.
 */
public class HandlersTest {

	static final String BUSTIME_ERROR = "{\"bustime-response\":{\"error\":[{\"msg\":\"No data found for parameter\"}]}}";

	@Test
	public void nextBusLoneElementsAreReadAsLists() {
		Ta mbta = new Ta();
		mbta.setTag("mbta");
		// A route key joins the agency tag and the route tag, so "mbta" and "1" give "mbta-1",
		// here from a route object that is not wrapped in an array.
		assertEquals("mbta-1", new RouteHandler().getRoutes("{\"route\":{\"tag\":\"1\",\"title\":\"One\"}}", mbta)
				.get(0).getKey());

		List<Direction> directions = new DirectionHandler().getDirections("{\"route\":{\"stop\":["
				+ "{\"tag\":\"a\",\"title\":\"A\",\"lat\":\"1\",\"lon\":\"2\",\"stopId\":\"7\"}],"
				+ "\"direction\":{\"name\":\"\",\"title\":\"Inbound\",\"useForUI\":\"true\",\"stop\":{\"tag\":\"a\"}}}}");
		// The direction's name is empty, so getName returns the title "Inbound", and its lone stop
		// tag "a" picks up stopId 7 from the route's stop list.
		assertEquals("Inbound", directions.get(0).getName());
		assertEquals(7, directions.get(0).getListStop().get(0).getId());

		String vehicle = "{\"vehicle\":{\"id\":\"5\",\"lat\":\"1.5\",\"lon\":\"2\",\"predictable\":\"%s\"}}";
		assertEquals(1.5, new VehicleHandler().getVehicles(String.format(vehicle, "true")).get(0).getLat(), 0);
		// A vehicle with predictable "false" is dropped, which leaves an empty list.
		assertTrue(new VehicleHandler().getVehicles(String.format(vehicle, "false")).isEmpty());
	}

	@Test
	public void nextBusPredictionsSkipRoutesWithoutArrivals() {
		List<Prediction> predictions = new PredictionHandler().getPredictions("{\"predictions\":["
				+ "{\"dirTitleBecauseNoPredictions\":\"Outbound\",\"routeTag\":\"47\"},"
				+ "{\"routeTag\":\"1\",\"routeTitle\":\"One\",\"stopTitle\":\"A\",\"stopTag\":\"a\",\"direction\":"
				+ "{\"title\":\"Inbound\",\"prediction\":{\"epochTime\":\"1\",\"seconds\":\"120\",\"minutes\":\"2\","
				+ "\"isDeparture\":\"false\",\"vehicle\":\"9\"}}}]}");
		// The entry carrying only dirTitleBecauseNoPredictions yields nothing, so route 47 is
		// absent.
		assertEquals(1, predictions.size());
		assertEquals("1", predictions.get(0).getRouteNO());
		assertEquals(2, predictions.get(0).getMinutes());
	}

	@Test
	public void bustimeCountdownsAndErrors() {
		List<Prediction> predictions = new PredictionHandler().getPredictions("{\"bustime-response\":{\"prd\":["
				+ prd("DUE") + "," + prd("7.9") + "]}}");
		// The countdown "DUE" counts as 0 minutes and "7.9" as 7, so fractions are cut, not
		// rounded.
		assertEquals(0, predictions.get(0).getMinutes());
		assertEquals(7, predictions.get(1).getMinutes());

		assertTrue(new PredictionHandler().getPredictions(BUSTIME_ERROR).isEmpty());
		assertTrue(new StopHandler().getStops(BUSTIME_ERROR, null).isEmpty());
		assertTrue(new VehicleHandler().getVehicles(BUSTIME_ERROR).isEmpty());
	}

	@Test
	public void failedRepliesGiveNoData() {
		assertTrue(new DirectionHandler().getDirections("{\"Error\":{\"content\":\"bad route\"}}").isEmpty());
		assertTrue(new PredictionHandler().getPredictions("{\"Error\":{\"content\":\"bad stop\"}}").isEmpty());
		assertNull(new TravelInfoHandler().getTravelInfo("{\"status\":\"INVALID_REQUEST\",\"rows\":[]}", "walking"));
		// Handlers differ on failure: VehicleHandler gives null for a non-JSON reply but an empty
		// list for the bustime error, and getAllTa gives null when there is no agency key.
		assertNull(new VehicleHandler().getVehicles("<html>"));
		assertTrue(new RouteHandler().getRoutes("<html>", null).isEmpty());
		assertTrue(new DirectionHandler().getDirections("<html>").isEmpty());
		assertTrue(new StopHandler().getStops("<html>", null).isEmpty());
		assertTrue(new PredictionHandler().getPredictions("<html>").isEmpty());
		assertNull(new TAHandler().getAllTa("{}"));
	}

	@Test
	public void theTaListEndsWithTheAgenciesThatLoadSeparately() {
		List<Ta> tas = new TAHandler().getAllTa("{\"agency\":[{\"tag\":\"mbta\",\"title\":\"MBTA\",\"regionTitle\":\"MA\"}]}");
		// One agency from the feed plus seven that the handler adds make eight; getTa compares
		// tags case-sensitively, so "cta" finds nothing.
		assertEquals(8, tas.size());
		assertEquals("CTA", new TAHandler().getTa("CTA", tas).getTag());
		assertTrue(new TAHandler().getTa("CTA", tas).isLoadSeperately());
		assertNull(new TAHandler().getTa("cta", tas));
	}

	static String prd(String countdown) {
		return "{\"rt\":\"22\",\"stpnm\":\"A\",\"stpid\":\"1\",\"rtdir\":\"Northbound\",\"vid\":\"8\",\"prdctdn\":\"" + countdown + "\"}";
	}
}
