package com.galdatra.bus.tracker.live.free.xml;

/**
 * A stop: id is the number the prediction feeds take, number is the feed's tag for it.
 */
public class Stop {

	int id;
	String number;
	String name;
	double lat;
	double lon;

	public Stop() {
	}

	public Stop(int id, String number, String name, double lat, double lon) {
		this.id = id;
		this.number = number;
		this.name = name;
		this.lat = lat;
		this.lon = lon;
	}

	public int getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

}
