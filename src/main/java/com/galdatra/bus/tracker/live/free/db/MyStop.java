/*
 * A plain data holder for one row of the mystop table. DBHelper fills it through the setters in
 * column order and writes it back with insertMyStop. It takes no constructor arguments and makes
 * no checks, so fields left unset stay null or zero.
 */
package com.galdatra.bus.tracker.live.free.db;

/**
 * A stop saved to My Stops, with the route, direction and agency it was saved under.
 */
public class MyStop {

	String routeDesignator;
	String routeName;
	/**
	 * The key DBHelper looks up and deletes saved stops by.
	 */
	String stopId;
	String stopName;
	/**
	 * The full direction word; lists show only its first letter.
	 */
	String direction;
	int directionIndex;
	String ta;
	double lat;
	double lon;

	public String getRouteDesignator() {
		return routeDesignator;
	}

	public String getRouteName() {
		return routeName;
	}

	public String getStopId() {
		return stopId;
	}

	public String getStopName() {
		return stopName;
	}

	public String getDirection() {
		return direction;
	}

	public int getDirectionIndex() {
		return directionIndex;
	}

	public String getTa() {
		return ta;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	public void setRouteDesignator(String routeDesignator) {
		this.routeDesignator = routeDesignator;
	}

	public void setRouteName(String routeName) {
		this.routeName = routeName;
	}

	public void setStopId(String stopId) {
		this.stopId = stopId;
	}

	public void setStopName(String stopName) {
		this.stopName = stopName;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public void setDirectionIndex(int directionIndex) {
		this.directionIndex = directionIndex;
	}

	public void setTa(String ta) {
		this.ta = ta;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

}
