package com.galdatra.bus.tracker.live.free.xml;

/**
 * A route of one agency (TA). Routes of different agencies may share a number, so getKey joins
 * both.
 */
public class Route {

	String number;
	String name;
	String ta;

	public Route() {
	}

	public Route(String number, String name, String ta) {
		this.number = number;
		this.name = name;
		this.ta = ta;
	}

	/**
	 * The key that the route's directions are cached under: ta + "-" + number.
	 */
	public String getKey() {
		return ta + "-" + number;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public String getTa() {
		return ta;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTa(String ta) {
		this.ta = ta;
	}

}
