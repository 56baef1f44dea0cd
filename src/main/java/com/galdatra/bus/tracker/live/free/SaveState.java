/*
 * Plain fields with getters and setters and nothing else: no copies are made and nothing is
 * stored. A list returned by a getter is the same object every screen sees, and each field stays
 * null, zero or false until a screen sets it.
 */
package com.galdatra.bus.tracker.live.free;

import android.app.Application;

import com.galdatra.bus.tracker.live.free.db.MyStop;
import com.galdatra.bus.tracker.live.free.xml.Direction;
import com.galdatra.bus.tracker.live.free.xml.Route;
import com.galdatra.bus.tracker.live.free.xml.Stop;
import com.galdatra.bus.tracker.live.free.xml.Ta;

import java.util.List;
import java.util.Map;

/**
 * The application object: the selections and lists that the screens share, kept for the life of
 * the process.
 */
public class SaveState extends Application {

	/**
	 * The agencies stored by the TA screen; BusMap and the TA screen look agencies up in it by
	 * tag.
	 */
	List<Ta> selectedTas;
	/**
	 * Every agency the TA feed gave. The TA screen's rows follow its order, which that screen's
	 * save button relies on.
	 */
	List<Ta> taList;
	List<Route> routeList;
	Route selectedRoute;
	Direction selectedDirection;
	Stop selectedStop;
	MyStop selectedMyStop;
	Map<String, List<Stop>> stopMap;
	/**
	 * Keyed by Route.getKey, such as mbta-1.
	 */
	Map<String, List<Direction>> directionMap;
	public int directionIndex;
	/**
	 * Tells BusMap to take the saved stop rather than the spinner stop.
	 */
	public boolean isMyStop;
	/**
	 * Set to true by the TA screen when its selection is saved.
	 */
	public boolean tasChanged;

	public List<Ta> getSelectedTas() {
		return selectedTas;
	}

	public void setSelectedTas(List<Ta> selectedTas) {
		this.selectedTas = selectedTas;
	}

	public List<Ta> getTaList() {
		return taList;
	}

	public void setTaList(List<Ta> taList) {
		this.taList = taList;
	}

	public List<Route> getRouteList() {
		return routeList;
	}

	public void setRouteList(List<Route> routeList) {
		this.routeList = routeList;
	}

	public Route getSelectedRoute() {
		return selectedRoute;
	}

	public void setSelectedRoute(Route selectedRoute) {
		this.selectedRoute = selectedRoute;
	}

	public Direction getSelectedDirection() {
		return selectedDirection;
	}

	public void setSelectedDirection(Direction selectedDirection) {
		this.selectedDirection = selectedDirection;
	}

	public Stop getSelectedStop() {
		return selectedStop;
	}

	public void setSelectedStop(Stop selectedStop) {
		this.selectedStop = selectedStop;
	}

	public MyStop getSelectedMyStop() {
		return selectedMyStop;
	}

	public void setSelectedMyStop(MyStop selectedMyStop) {
		this.selectedMyStop = selectedMyStop;
	}

	public Map<String, List<Stop>> getStopMap() {
		return stopMap;
	}

	public void setStopMap(Map<String, List<Stop>> stopMap) {
		this.stopMap = stopMap;
	}

	public Map<String, List<Direction>> getDirectionMap() {
		return directionMap;
	}

	public void setDirectionMap(Map<String, List<Direction>> directionMap) {
		this.directionMap = directionMap;
	}

}
