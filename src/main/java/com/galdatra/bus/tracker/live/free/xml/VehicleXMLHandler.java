/*
 * Parses a vehicle-locations feed for one route into Vehicle objects. Each vehicle element becomes
 * a Vehicle whose fields are set only for the attributes present. It is kept only if its
 * predictable attribute reads true, so the list holds predictable vehicles in document order. The
 * route ID is used only to build the request URL.
 */
package com.galdatra.bus.tracker.live.free.xml;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class VehicleXMLHandler extends BASEXMLHandler {

	/**
	 * Created in the constructor before init(xml) runs, so it exists before any vehicle element is
	 * handled.
	 */
	List<Vehicle> listVehicle;
	String routeID;

	public VehicleXMLHandler(String routeID, String xml) {
		listVehicle = new ArrayList<Vehicle>();
		this.routeID = routeID;
		init(xml);
	}

	public List<Vehicle> getVehicles() {
		return listVehicle;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Passes every element to the base class before vehicle elements are examined.
		super.startElement(uri, localName, qName, attributes);
		if (localName.equalsIgnoreCase("vehicle")) {
			Vehicle vehicle = new Vehicle();
			// Each attribute is optional; a missing one leaves the field at its Java default
			// instead of failing.
			if (attributes.getValue("id") != null) {
				vehicle.setVid(attributes.getValue("id"));
			}
			if (attributes.getValue("routeTag") != null) {
				vehicle.setRouteName(attributes.getValue("routeTag"));
			}
			if (attributes.getValue("dirTag") != null) {
				vehicle.setDir(attributes.getValue("dirTag"));
			}
			if (attributes.getValue("lat") != null) {
				// A present but non-numeric lat, lon, secsSinceReport, heading or speedKmHr throws
				// NumberFormatException out of the parse.
				vehicle.setLat(Double.parseDouble(attributes.getValue("lat")));
			}
			if (attributes.getValue("lon") != null) {
				vehicle.setLon(Double.parseDouble(attributes.getValue("lon")));
			}
			if (attributes.getValue("secsSinceReport") != null) {
				vehicle.setSecSinceReport(Integer.parseInt(attributes.getValue("secsSinceReport")));
			}
			if (attributes.getValue("predictable") != null) {
				// Only a case-insensitive "true" counts; any other text gives false.
				vehicle.setPredictable("true".equalsIgnoreCase(attributes.getValue("predictable")));
			}
			if (attributes.getValue("heading") != null) {
				vehicle.setHeading(Integer.parseInt(attributes.getValue("heading")));
			}
			if (attributes.getValue("speedKmHr") != null) {
				vehicle.setSpeedKM(Double.parseDouble(attributes.getValue("speedKmHr")));
			}
			// A vehicle without a predictable attribute keeps false and is dropped here.
			if (vehicle.isPredictable())
				listVehicle.add(vehicle);
		}

	}

	@Override
	public URL getURL() {
		try {
			return new URL("http://webservices.nextbus.com/service/publicXMLFeed?command=vehicleLocations&a=" + TA
					+ "&r=" + routeID + "&t=0");
		} catch (MalformedURLException e) {
			// Returns null when the URL cannot be built, so callers must check the result.
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public BASEXMLHandler getHandler() {
		return this;
	}
}
