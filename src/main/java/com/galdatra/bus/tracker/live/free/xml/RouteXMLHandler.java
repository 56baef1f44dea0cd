/*
 * Parses a route-list feed into Route objects, one per route element in document order. Each is
 * tagged with the inherited TA value, which is also sent as the a parameter of the request.
 */
package com.galdatra.bus.tracker.live.free.xml;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class RouteXMLHandler extends BASEXMLHandler {

	List<Route> listRoute = new ArrayList<Route>();

	public RouteXMLHandler(String xml) {
		init(xml);
	}

	public List<Route> getRoutes() {
		return listRoute;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Passes every element to the base class first, before route elements are collected.
		super.startElement(uri, localName, qName, attributes);
		if (localName.equalsIgnoreCase("route")) {
			Route route = new Route();
			route.setNumber(attributes.getValue("tag"));
			route.setName(attributes.getValue("title"));
			route.setTa(TA);
			listRoute.add(route);
		}

	}

	@Override
	public URL getURL() {
		try {
			// Returns null if the URL cannot be built.
			return new URL("http://webservices.nextbus.com/service/publicXMLFeed?command=routeList&a=" + TA);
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
