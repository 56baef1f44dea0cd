/*
 * Parses small NextBus-style XML bodies with each XML handler and checks the lists built. Routes
 * are keyed by agency, and a direction's stop references are filled from the route's stop list.
 * Predictions are merged across routes and sorted, and vehicles are filtered by their predictable
 * attribute.
 */
package com.galdatra.bus.tracker.live.free.xml;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class XMLHandlersTest {

	@Test
	public void routeListGivesRoutesOfTheTa() {
		// TA is static, so it is set before parsing; route keys take it as a prefix, giving
		// "mbta-47", and it stays set for any later test in the same JVM.
		BASEXMLHandler.TA = "mbta";
		List<Route> routes = new RouteXMLHandler("<body><route tag=\"1\" title=\"1 - Harvard\"/>"
				+ "<route tag=\"47\" title=\"47 - Broadway\"/></body>").getRoutes();
		assertEquals(2, routes.size());
		assertEquals("mbta-47", routes.get(1).getKey());
		assertEquals("47 - Broadway", routes.get(1).getName());
	}

	@Test
	public void routeConfigCompletesEachDirectionsStops() {
		List<Direction> directions = new RouteConfigXMLHandler("1", "<body><route tag=\"1\">"
				+ "<stop tag=\"a\" title=\"Harvard\" lat=\"42.1\" lon=\"-71.1\" stopId=\"101\"/>"
				+ "<stop tag=\"b\" title=\"Central\" lat=\"42.2\" lon=\"-71.2\"/>"
				+ "<direction title=\"Inbound to Dudley\" name=\"Inbound\" useForUI=\"true\"><stop tag=\"a\"/><stop tag=\"b\"/></direction>"
				+ "<direction title=\"Outbound to Harvard\" name=\"\"><stop tag=\"b\"/></direction>"
				+ "</route></body>").getDirections();
		assertEquals(2, directions.size());
		// Direction stops hold only a tag; tag "a" is completed from the route-level stop, giving
		// the name Harvard, id 101 and lon -71.1.
		Stop harvard = directions.get(0).getListStop().get(0);
		assertEquals("Harvard", harvard.getName());
		assertEquals(101, harvard.getId());
		assertEquals(-71.1, harvard.getLon(), 0);
		assertEquals("Central", directions.get(1).getListStop().get(0).getName());
		// An empty name attribute falls back to the title.
		assertEquals("Outbound to Harvard", directions.get(1).getName());
	}

	@Test
	public void predictionsAreSortedByMinutesAndKeepTheirRoute() {
		List<Prediction> predictions = new PredictionXMLHandler("a", null, "<body>"
				+ "<predictions routeTag=\"1\" stopTag=\"a\"><direction title=\"Inbound\">"
				+ prediction(10, "v1") + prediction(3, "v2") + "</direction></predictions>"
				+ "<predictions routeTag=\"47\" stopTag=\"a\"><direction title=\"Outbound\">"
				+ prediction(5, "v3") + "</direction></predictions></body>").getPrediction();
		// Minutes 10 and 3 on route 1 and 5 on route 47 come out in the order 3 (v2), 5 (v3), 10
		// (v1), each keeping its own route and direction; v1's seconds are 10 × 60 = 600.
		assertEquals("v2", predictions.get(0).getVechile());
		assertEquals("v3", predictions.get(1).getVechile());
		assertEquals("47", predictions.get(1).getRouteNO());
		assertEquals("Outbound", predictions.get(1).getRouteDir());
		assertEquals(600, predictions.get(2).getSeconds());
	}

	@Test
	public void onlyPredictableVehiclesAreKept() {
		List<Vehicle> vehicles = new VehicleXMLHandler("1", "<body>"
				+ "<vehicle id=\"1\" lat=\"42.1\" lon=\"-71.1\" predictable=\"true\" heading=\"90\"/>"
				+ "<vehicle id=\"2\" lat=\"42.2\" lon=\"-71.2\" predictable=\"false\"/>"
				+ "<vehicle id=\"3\" lat=\"42.3\" lon=\"-71.3\"/>"
				+ "<vehicle id=\"4\" lat=\"42.4\" lon=\"-71.4\" predictable=\"true\"/></body>").getVehicles();
		// Vehicles 2 (predictable false) and 3 (no attribute) are dropped, and 1 and 4 stay in
		// document order.
		assertEquals(2, vehicles.size());
		assertEquals(90, vehicles.get(0).getHeading());
		assertEquals("4", vehicles.get(1).getVid());
		assertEquals(42.4, vehicles.get(1).getLat(), 0);
	}

	static String prediction(int minutes, String vehicle) {
		return "<prediction epochTime=\"1000\" seconds=\"" + minutes * 60 + "\" minutes=\"" + minutes
				+ "\" isDeparture=\"false\" vehicle=\"" + vehicle + "\"/>";
	}
}
