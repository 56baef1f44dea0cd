/*
 * Turns a predictions feed for one stop, optionally narrowed to one route, into a flat list of
 * Prediction objects sorted by minutes. Elements are handled in order. A predictions element
 * starts a working Prediction with route and stop text, and a direction element adds its title.
 * Each prediction element completes that object, stores it, and seeds a fresh copy for the next
 * one. getURL builds the request from TA, the stop ID and the optional route ID.
 */
package com.galdatra.bus.tracker.live.free.xml;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PredictionXMLHandler extends BASEXMLHandler {

	/**
	 * Working object that the next prediction element will complete; it stays null until the first
	 * predictions element is seen.
	 */
	Prediction prediction;
	List<Prediction> listPrediction = new ArrayList<Prediction>();
	String stopID;
	String routeID;

	/**
	 * stopID and routeID are assigned before init(xml), so they are already set for anything init
	 * triggers.
	 */
	public PredictionXMLHandler(String stopID, String routeID, String xml) {
		this.stopID = stopID;
		this.routeID = routeID;
		init(xml);
	}

	/**
	 * Sorts the shared list in place on every call. Collections.sort is stable, so entries with
	 * equal minutes keep their feed order.
	 */
	public List<Prediction> getPrediction() {
		// sort result
		Collections.sort(listPrediction, new Comparator<Prediction>() {

			@Override
			public int compare(Prediction first, Prediction second) {
				return Integer.compare(first.getMinutes(), second.getMinutes());
			}
		});
		return listPrediction;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

		if (localName.equalsIgnoreCase("predictions")) {
			prediction = new Prediction();
			prediction.setRouteName(attributes.getValue("routeTitle"));
			prediction.setRouteNO(attributes.getValue("routeTag"));
			prediction.setStopName(attributes.getValue("stopTitle"));
			prediction.setStopNumber(attributes.getValue("stopTag"));
		} else if (localName.equalsIgnoreCase("direction")) {
			// Relies on a predictions element having come first, because prediction is null before
			// that.
			prediction.setRouteDir(attributes.getValue("title"));

		} else if (localName.equalsIgnoreCase("prediction")) {
			// A missing or non-numeric epochTime, seconds or minutes attribute throws
			// NumberFormatException out of the parse.
			prediction.setApprochTime(Long.parseLong(attributes.getValue("epochTime")));
			prediction.setSeconds(Integer.parseInt(attributes.getValue("seconds")));
			prediction.setMinutes(Integer.parseInt(attributes.getValue("minutes")));
			prediction.setDepature("true".equalsIgnoreCase(attributes.getValue("isDeparture")));
			prediction.setVechile(attributes.getValue("vehicle"));
			// For example, predictions, then direction D, then prediction elements p1 and p2 give
			// two list entries, both carrying D.
			listPrediction.add(prediction);

			// next prediction shares the route, stop and direction of the current one
			Prediction nextPrediction = new Prediction();
			nextPrediction.setRouteName(prediction.getRouteName());
			nextPrediction.setRouteNO(prediction.getRouteNO());
			nextPrediction.setStopName(prediction.getStopName());
			nextPrediction.setStopNumber(prediction.getStopNumber());
			nextPrediction.setRouteDir(prediction.getRouteDir());
			prediction = nextPrediction;

		}

	}

	@Override
	public URL getURL() {
		try {
			// With stopID 123 and no route, the query ends in &stopId=123; with route 7 it also
			// gets &r=7.
			if (routeID == null) {
				// passing route id is optional
				return new URL("http://webservices.nextbus.com/service/publicXMLFeed?command=predictions&a=" + TA
						+ "&stopId=" + stopID);
			} else {
				return new URL("http://webservices.nextbus.com/service/publicXMLFeed?command=predictions&a=" + TA
						+ "&stopId=" + stopID + "&r=" + routeID);
			}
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
