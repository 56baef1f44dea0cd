/*
 * Holds one direction of a route: its short name, longer title, UI flag and ordered stop list.
 * RouteConfigXMLHandler fills it while parsing.
 */
package com.galdatra.bus.tracker.live.free.xml;

import java.util.ArrayList;
import java.util.List;

public class Direction {

	String name;
	String LongName;
	boolean useForUI;
	/**
	 * Starts empty so the handler can append stop references without calling the setter.
	 */
	List<Stop> listStop = new ArrayList<Stop>();

	public String getName() {
		return name;
	}

	public String getLongName() {
		return LongName;
	}

	public boolean isUseForUI() {
		return useForUI;
	}

	public List<Stop> getListStop() {
		return listStop;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLongName(String longName) {
		LongName = longName;
	}

	public void setUseForUI(boolean useForUI) {
		this.useForUI = useForUI;
	}

	public void setListStop(List<Stop> listStop) {
		this.listStop = listStop;
	}

}
