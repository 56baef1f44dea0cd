/*
 * Shows one route's live vehicles on a map around a chosen stop. onCreate builds a MapView,
 * forwards the lifecycle to it and asks for the map. onMapReady runs once the map exists: it
 * places the stop marker and camera from SaveState, then queues one vehicle request whose reply
 * adds a marker per vehicle. Nothing refreshes, so the vehicles shown are those of that single
 * reply.
 */
package com.galdatra.bus.tracker.live.free;

import android.app.Activity;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.galdatra.bus.tracker.live.free.handlers.TAHandler;
import com.galdatra.bus.tracker.live.free.handlers.VehicleHandler;
import com.galdatra.bus.tracker.live.free.xml.Route;
import com.galdatra.bus.tracker.live.free.xml.Ta;
import com.galdatra.bus.tracker.live.free.xml.Vehicle;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

/**
 * The live vehicles of the route selected on the main screen, one marker each, and a marker for
 * the selected stop, which the camera shows; without a stop the camera shows the first vehicle.
 */
public class BusMap extends Activity implements OnMapReadyCallback {

	/**
	 * Created in code, so each lifecycle call below has to be forwarded to it by hand.
	 */
	MapView mapView;
	/**
	 * Null until onMapReady. The vehicle reply uses it, which works because the request is queued
	 * only after it is set.
	 */
	GoogleMap map;
	RequestQueue queue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		queue = Volley.newRequestQueue(this);
		mapView = new MapView(this);
		mapView.onCreate(savedInstanceState);
		setContentView(mapView);
		mapView.getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		SaveState saveState = (SaveState) getApplication();

		LatLng stopPosition = null;
		String stopName = null;
		// A saved stop wins over the spinner stop only while isMyStop is set; if the flag is set
		// but no saved stop is held, the spinner stop is used.
		if (saveState.isMyStop && saveState.getSelectedMyStop() != null) {
			stopPosition = new LatLng(saveState.getSelectedMyStop().getLat(),
					saveState.getSelectedMyStop().getLon());
			stopName = saveState.getSelectedMyStop().getStopName();
		} else if (saveState.getSelectedStop() != null) {
			stopPosition = new LatLng(saveState.getSelectedStop().getLat(),
					saveState.getSelectedStop().getLon());
			stopName = saveState.getSelectedStop().getName();
		}
		if (stopPosition != null) {
			map.addMarker(new MarkerOptions().position(stopPosition).title(stopName));
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(stopPosition, 15));
		}

		Route route = saveState.getSelectedRoute();
		if (route == null) {
			return;
		}
		// Recorded so the vehicle reply leaves the camera on the stop. Only without a stop does
		// the camera move to the first vehicle: with no stop and vehicles A then B, it centres on
		// A.
		final boolean cameraOnStop = stopPosition != null;
		Ta ta = new TAHandler().getTa(route.getTa(), saveState.getSelectedTas());
		final VehicleHandler vehicleHandler = new VehicleHandler();
		// An agency flagged to load separately builds the URL from its own Ta record. Otherwise,
		// and also when the route's agency is not among the selected ones (ta null), the URL is
		// built from the agency tag and route number alone.
		String url = ta != null && ta.isLoadSeperately() ? vehicleHandler.buildURL(ta,
				route.getNumber()) : vehicleHandler.getURL(route.getTa(), route.getNumber());

		StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String resStr) {
						List<Vehicle> vehicles = vehicleHandler.getVehicles(resStr);
						// A reply that could not be parsed adds no markers, and the stop marker
						// stays.
						if (vehicles == null) {
							return;
						}
						for (Vehicle vehicle : vehicles) {
							map.addMarker(new MarkerOptions().position(
									new LatLng(vehicle.getLat(), vehicle.getLon())).title(
									vehicle.getVid()));
						}
						if (!cameraOnStop && vehicles.size() > 0) {
							map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(vehicles
									.get(0).getLat(), vehicles.get(0).getLon()), 15));
						}
					}
				}, new Response.ErrorListener() {
					// A failed request leaves only the stop marker, with no message.
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
		queue.add(stringRequest);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Stopping the queue ends the dispatcher threads that Volley.newRequestQueue started in
		// onCreate; without it, each opened map would leave its threads running.
		queue.stop();
		mapView.onDestroy();
		super.onDestroy();
	}
}
