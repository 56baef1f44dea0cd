/*
 * Holds one origin-destination result with every value kept as unparsed text; values are set once
 * in the constructor and there are no setters.
 */
package com.galdatra.bus.tracker.live.free.xml;

/**
 * Travel distance and time between two places, as the distance matrix reply gives them.
 */
public class LocationInfo {

	String origin;
	String destination;
	String distance;
	String travelTime;
	String travelMode;
	/**
	 * Kept as the reply's text; nothing here checks it.
	 */
	String status;

	public LocationInfo(String origin, String destination, String distance, String travelTime,
			String travelMode, String status) {
		this.origin = origin;
		this.destination = destination;
		this.distance = distance;
		this.travelTime = travelTime;
		this.travelMode = travelMode;
		this.status = status;
	}

	public String getDistance() {
		return distance;
	}

	public String getTravelTime() {
		return travelTime;
	}

	public String getTravelMode() {
		return travelMode;
	}

	public String getStatus() {
		return status;
	}

}
