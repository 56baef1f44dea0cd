/*
 * Parses a route-configuration feed into the route's directions and their stops. Stop elements
 * that have a title form the route's stop catalogue in mapStop, keyed by tag. Untitled stop
 * elements inside a direction only record a tag on the current Direction. endElement stores each
 * Direction when its element closes. getDirections then fills every stop reference with name,
 * coordinates and id from the catalogue.
 */
package com.galdatra.bus.tracker.live.free.xml;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class RouteConfigXMLHandler extends BASEXMLHandler {

	/**
	 * Direction currently being built between its start and end elements.
	 */
	Direction direction;
	/**
	 * Keyed by stop tag; a repeated tag replaces the earlier entry.
	 */
	Map<String, Stop> mapStop;
	List<Direction> listDirection = new ArrayList<Direction>();
	String routeID;

	public RouteConfigXMLHandler(String routeID, String xml) {
		mapStop = new HashMap<String, Stop>();
		this.routeID = routeID;
		init(xml);
	}

	/**
	 * Repeats the copy on each call. A reference whose tag is absent from mapStop makes
	 * mapStop.get return null and throws NullPointerException.
	 */
	public List<Direction> getDirections() {

		for (int i = 0; i < listDirection.size(); i++) {

			List<Stop> listStop = listDirection.get(i).getListStop();
			for (int j = 0; j < listStop.size(); j++) {
				// For example, a reference with tag 5 takes the lat, lon, name and id of the
				// titled stop stored under 5.
				listStop.get(j).setLat(mapStop.get(listStop.get(j).getNumber()).getLat());
				listStop.get(j).setLon(mapStop.get(listStop.get(j).getNumber()).getLon());
				listStop.get(j).setName(mapStop.get(listStop.get(j).getNumber()).getName());
				listStop.get(j).setId(mapStop.get(listStop.get(j).getNumber()).getId());

			}
		}
		return listDirection;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

		// An untitled stop is a reference and must appear inside a direction element, since
		// direction is null before the first one.
		if (localName.equalsIgnoreCase("stop")
				&& attributes.getValue("title") == null) {
			// Direction Add Stop
			Stop stop = new Stop();
			stop.setNumber(attributes.getValue("tag"));
			direction.getListStop().add(stop);

		} else if (localName.equalsIgnoreCase("stop")
				&& attributes.getValue("title") != null) {
			// Add to map
			Stop stop = new Stop();
			stop.setNumber(attributes.getValue("tag"));
			stop.setName(attributes.getValue("title"));
			stop.setLat(Double.parseDouble(attributes.getValue("lat")));
			stop.setLon(Double.parseDouble(attributes.getValue("lon")));
			// stopId is optional; when it is absent the id is left unset.
			if (attributes.getValue("stopId") != null)
				stop.setId(Integer.parseInt(attributes.getValue("stopId")));
			mapStop.put(stop.getNumber(), stop);

		} else if (localName.equalsIgnoreCase("direction")) {
			direction = new Direction();
			direction.setName(attributes.getValue("name"));
			direction.setLongName(attributes.getValue("title"));
			direction.setUseForUI("true".equalsIgnoreCase(attributes.getValue("useForUI")));
			// If name is null or empty, for example name="" with title "Northbound", the title
			// becomes the name.
			if ((direction.getName() == null) || direction.getName().equals(""))
				direction.setName(direction.getLongName());
		}

	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

		// Directions are listed in the order their elements close.
		if (localName.equalsIgnoreCase("direction")) {
			listDirection.add(direction);
		}
	}

	@Override
	public URL getURL() {
		try {
			return new URL("http://webservices.nextbus.com/service/publicXMLFeed?command=routeConfig&a=" + TA + "&r="
					+ routeID + "&terse");

		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public BASEXMLHandler getHandler() {
		return this;
	}

}
