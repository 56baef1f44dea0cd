/*
 * Data holder for one arrival or departure estimate at a stop. It combines route, stop and
 * direction text from enclosing feed elements with the timing and vehicle values of a single
 * prediction. PredictionXMLHandler fills it through the setters.
 */
package com.galdatra.bus.tracker.live.free.xml;

public class Prediction {

	String routeName;
	String routeNO;
	String routeDir;
	String stopNumber;
	String stopName;
	/**
	 * Taken from the feed's epochTime attribute by Long.parseLong with no conversion, so it keeps
	 * whatever unit the feed sends.
	 */
	long approchTime;
	int seconds;
	/**
	 * PredictionXMLHandler sorts on minutes; seconds is stored alongside it but plays no part in
	 * the ordering.
	 */
	int minutes;
	boolean isDepature;
	String vechile;

	public String getRouteDir() {
		return routeDir;
	}

	public void setRouteDir(String routeDir) {
		this.routeDir = routeDir;
	}

	public String getRouteNO() {
		return routeNO;
	}

	public String getRouteName() {
		return routeName;
	}

	public String getStopNumber() {
		return stopNumber;
	}

	public String getStopName() {
		return stopName;
	}

	public long getApprochTime() {
		return approchTime;
	}

	public int getSeconds() {
		return seconds;
	}

	public int getMinutes() {
		return minutes;
	}

	public boolean isDepature() {
		return isDepature;
	}

	public String getVechile() {
		return vechile;
	}

	public void setRouteNO(String routeNO) {
		this.routeNO = routeNO;
	}

	public void setRouteName(String routeName) {
		this.routeName = routeName;
	}

	public void setStopNumber(String stopNumber) {
		this.stopNumber = stopNumber;
	}

	public void setStopName(String stopName) {
		this.stopName = stopName;
	}

	public void setApprochTime(long approchTime) {
		this.approchTime = approchTime;
	}

	public void setSeconds(int seconds) {
		this.seconds = seconds;
	}

	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}

	public void setDepature(boolean isDepature) {
		this.isDepature = isDepature;
	}

	public void setVechile(String vechile) {
		this.vechile = vechile;
	}

}
