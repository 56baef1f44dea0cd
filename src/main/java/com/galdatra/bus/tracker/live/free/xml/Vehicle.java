/*
 * Data holder for one vehicle position report: identifier, route and direction tags, coordinates,
 * seconds since the report, a predictable flag, heading and speed. VehicleXMLHandler fills it and
 * keeps only predictable vehicles.
 */
package com.galdatra.bus.tracker.live.free.xml;

public class Vehicle {

	String vid;
	/**
	 * Holds the feed's routeTag value, not a display title.
	 */
	String routeName;
	String dir;
	double lat;
	double lon;
	/**
	 * Numeric fields stay 0 and predictable stays false when the feed omits the attribute, because
	 * the handler then skips the setter.
	 */
	int secSinceReport;
	boolean predictable;
	int heading;
	double speedKM;

	public String getVid() {
		return vid;
	}

	public String getRouteName() {
		return routeName;
	}

	public String getDir() {
		return dir;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	public int getSecSinceReport() {
		return secSinceReport;
	}

	public boolean isPredictable() {
		return predictable;
	}

	public int getHeading() {
		return heading;
	}

	public double getSpeedKM() {
		return speedKM;
	}

	public void setVid(String vid) {
		this.vid = vid;
	}

	public void setRouteName(String routeName) {
		this.routeName = routeName;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public void setSecSinceReport(int secSinceReport) {
		this.secSinceReport = secSinceReport;
	}

	public void setPredictable(boolean predictable) {
		this.predictable = predictable;
	}

	public void setHeading(int heading) {
		this.heading = heading;
	}

	public void setSpeedKM(double speedKM) {
		this.speedKM = speedKM;
	}

}
