/*
 * Shows live arrival predictions for a chosen stop: chained spinners pick a route, then a
 * direction, then a stop, or a saved stop comes from the local database, and each choice fetches
 * the next level over HTTP through one Volley queue. Selections and caches live on the SaveState
 * application object, so other screens can see and change them. Once a stop is chosen, updateView
 * requests predictions and fills five fixed result rows, and refreshLoop repeats this every 20
 * seconds. GPS fixes drive a Distance Matrix request for the travel time between the stop and the
 * device. onStop halts the refresh and the location updates; onRestart resumes them and reloads
 * lists that changed elsewhere.
 */
package com.galdatra.bus.tracker.live.free;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.galdatra.bus.tracker.live.free.db.DBHelper;
import com.galdatra.bus.tracker.live.free.db.MyStop;
import com.galdatra.bus.tracker.live.free.handlers.DirectionHandler;
import com.galdatra.bus.tracker.live.free.handlers.PredictionHandler;
import com.galdatra.bus.tracker.live.free.handlers.RouteHandler;
import com.galdatra.bus.tracker.live.free.handlers.StopHandler;
import com.galdatra.bus.tracker.live.free.handlers.TAHandler;
import com.galdatra.bus.tracker.live.free.handlers.TravelInfoHandler;
import com.galdatra.bus.tracker.live.free.xml.Direction;
import com.galdatra.bus.tracker.live.free.xml.LocationInfo;
import com.galdatra.bus.tracker.live.free.xml.Prediction;
import com.galdatra.bus.tracker.live.free.xml.Route;
import com.galdatra.bus.tracker.live.free.xml.Stop;
import com.galdatra.bus.tracker.live.free.xml.Ta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Registers itself for GPS updates, so every fix arrives in onLocationChanged and recomputes the
 * travel info for the current stop.
 */
public class BusTrackerLiveFree extends Activity implements LocationListener {

	/**
	 * Row n of the result table is busETn, routeETn, destinationETn and estimatedArrivalETn.
	 * updateView fills row n from prediction n-1, and clearView blanks every row.
	 */
	TextView busET1;
	TextView busET2;
	TextView busET3;
	TextView busET4;
	TextView busET5;

	TextView routeET1;
	TextView routeET2;
	TextView routeET3;
	TextView routeET4;
	TextView routeET5;

	TextView destinationET1;
	TextView destinationET2;
	TextView destinationET3;
	TextView destinationET4;
	TextView destinationET5;

	TextView estimatedArrivalET1;
	TextView estimatedArrivalET2;
	TextView estimatedArrivalET3;
	TextView estimatedArrivalET4;
	TextView estimatedArrivalET5;

	/**
	 * route, direction and stop form a chain in which a selection in one spinner loads the next.
	 * myStop is a separate source built from saved stops, and choosing a real entry in either
	 * myStop or stop sets the other back to position 0.
	 */
	Spinner route;
	Spinner direction;
	Spinner stop;
	Spinner myStop;
	Button myStopView;
	Button taView;

	RadioGroup radioTravelModeGroup;
	RadioButton radioTravelModeButton;

	Button myStopSave;
	/**
	 * Created on the UI thread in onCreate, so runnables posted here run on the main thread after
	 * the current callback returns.
	 */
	Handler myStopLoadHandler;
	Button mapView;
	CheckBox allStops;

	ArrayAdapter<String> adapterDirection;
	ArrayAdapter<String> adapterStop;
	ArrayAdapter<String> adapterRoute;
	ArrayAdapter<String> adapterMyStops;

	TextView selctedStopName;
	TextView travelInfoToBusStop;
	/**
	 * One builder is reused for every save confirmation, and each use sets the message and
	 * positive button again before create.
	 */
	AlertDialog.Builder alt_bld;
	/**
	 * Static, and assigned only in onCreate, so every method that reads it depends on onCreate
	 * having run first.
	 */
	static SaveState saveState;
	private Handler mHandler;
	Handler loadHandler;
	/**
	 * Drives refreshLoop. onStop and finish remove its pending callbacks, and finish also drops
	 * the reference.
	 */
	Handler handler;
	Handler buttonHandler;
	/**
	 * Carries every network request in this screen. It is stopped in onDestroy, after which queued
	 * requests are no longer dispatched.
	 */
	RequestQueue queue;
	List<MyStop> myStopsList;
	private String googleDitanceMatrixCalcKey = "YOUR_GOOGLE_API_KEY";
	/**
	 * Gates refreshLoop. onStop and finish clear it, and onRestart sets it again before reposting
	 * the loop.
	 */
	boolean run = true;
	/**
	 * Private and never reassigned here, so emableButtons always passes its argument through
	 * unchanged.
	 */
	private boolean licensed = true;

	private AdView adView;
	protected static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	private TextView mStatusText;

	/**
	 * Reposts itself 20000 ms later only while run is true, so clearing run or removing the
	 * callback ends the cycle. Each pass blanks the rows before fetching, so rows left over from
	 * an earlier, longer prediction list do not linger.
	 */
	Runnable refreshLoop = new Runnable() {
		@Override
		public void run() {
			if (BusTrackerLiveFree.this.run) {
				clearView();
				updateView();
				handler.postDelayed(this, 20000);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.main);

		// Create an ad
		adView = new AdView(this);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId(AD_UNIT_ID);

		// Add the AdView to the view hierarchy. The view will have no size
		// until the ad is loaded.
		LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayout); 
		layout.addView(adView);

		// Create an ad request. Check logcat output for the hashed device ID to
		// get test ads on a physical device.
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("YOUR_TEST_DEVICE_ID").build();

		// Start loading the ad.
		adView.loadAd(adRequest);

		// The application object is cast to SaveState. Its saved Ta selection is reloaded from the
		// database on every onCreate, which decides the path loadRouteSpinner takes.
		saveState = (SaveState) getApplication();
		saveState.setSelectedTas(DBHelper.getDbHelper(getApplicationContext())
				.getTaFromDb());

		// The maps are created only when absent, so they outlive this activity and keep the
		// direction cache used by getDirections across re-creations.
		if (saveState.getStopMap() == null) {
			saveState.setStopMap(new HashMap<String, List<Stop>>());
		}
		if (saveState.getDirectionMap() == null) {
			saveState.setDirectionMap(new HashMap<String, List<Direction>>());
		}

		mStatusText = (TextView) findViewById(R.id.status_text);

		busET1 = (TextView) findViewById(R.id.busET1);
		busET2 = (TextView) findViewById(R.id.busET2);
		busET3 = (TextView) findViewById(R.id.busET3);
		busET4 = (TextView) findViewById(R.id.busET4);
		busET5 = (TextView) findViewById(R.id.busET5);
		routeET1 = (TextView) findViewById(R.id.routeET1);
		routeET2 = (TextView) findViewById(R.id.routeET2);
		routeET3 = (TextView) findViewById(R.id.routeET3);
		routeET4 = (TextView) findViewById(R.id.routeET4);
		routeET5 = (TextView) findViewById(R.id.routeET5);
		destinationET1 = (TextView) findViewById(R.id.destinationET1);
		destinationET2 = (TextView) findViewById(R.id.destinationET2);
		destinationET3 = (TextView) findViewById(R.id.destinationET3);
		destinationET4 = (TextView) findViewById(R.id.destinationET4);
		destinationET5 = (TextView) findViewById(R.id.destinationET5);
		estimatedArrivalET1 = (TextView) findViewById(R.id.estimatedArrivalET1);
		estimatedArrivalET2 = (TextView) findViewById(R.id.estimatedArrivalET2);
		estimatedArrivalET3 = (TextView) findViewById(R.id.estimatedArrivalET3);
		estimatedArrivalET4 = (TextView) findViewById(R.id.estimatedArrivalET4);
		estimatedArrivalET5 = (TextView) findViewById(R.id.estimatedArrivalET5);

		route = (Spinner) findViewById(R.id.route);
		direction = (Spinner) findViewById(R.id.direction);
		stop = (Spinner) findViewById(R.id.stop);
		myStop = (Spinner) findViewById(R.id.MyStops);
		myStopView = (Button) findViewById(R.id.myStopView);
		myStopSave = (Button) findViewById(R.id.save);
		taView = (Button) findViewById(R.id.taView);

		myStopLoadHandler = new Handler();
		alt_bld = new AlertDialog.Builder(this);
		allStops = (CheckBox) findViewById(R.id.AllStops);
		// Toggling the checkbox re-fetches at once, because updateView reads allStops.isChecked()
		// into the prediction URL.
		allStops.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				clearView();
				updateView();
			}
		});

		taView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						TaViewActivity.class);
				startActivity(intent);

			}
		});

		myStopView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						MyStopListView.class);
				startActivity(intent);
			}
		});

		selctedStopName = (TextView) findViewById(R.id.selctedStopName);
		travelInfoToBusStop = (TextView) findViewById(R.id.travelInfoToBusStop);
		radioTravelModeGroup = (RadioGroup) findViewById(R.id.travelModeRGroup);
		// Changing the travel mode registers for location again and, when a last known fix exists,
		// recomputes the travel info in the new mode straight away.
		radioTravelModeGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				loadGPSLocationListener();
			}
		});

		mapView = (Button) findViewById(R.id.mapView);
		mapView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						BusMap.class);
				startActivity(intent);
			}
		});

		mHandler = new Handler();
		loadHandler = new Handler();
		handler = new Handler();
		buttonHandler = new Handler();
		queue = Volley.newRequestQueue(this);
		// Only the first refresh is scheduled here. Later ones are posted by refreshLoop itself.
		handler.postDelayed(refreshLoop, 20000);

		// loadMyStopSpinner only posts its work, so the saved-stop spinner is built after onCreate
		// returns.
		loadMyStopSpinner();
		load();

		myStopSave.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button is disabled while the click is handled. The dialog does not block, so
				// the button is enabled again at the end before the user answers.
				myStopSave.setEnabled(false);

				final Stop stopToSave = saveState.getSelectedStop();
				if (stopToSave != null) {

					// True when the database has no saved stop with this id, so the confirmation
					// dialog appears only for stops not yet saved; otherwise a toast is shown.
					boolean isInList = DBHelper.getDbHelper(
							getApplicationContext()).getMyStopFromDb(
							String.valueOf(stopToSave.getId())) == null;
					if (isInList) {

						alt_bld.setMessage(
								"Do you want to add "
										+ saveState.getSelectedRoute()
												.getName()
										+ " "
										+ saveState.getSelectedDirection()
												.getLongName()
										+ " "
										+ stopToSave.getName() + " to My Stop?")
								.setPositiveButton("Yes",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {

												// Copies the current route, direction and stop into
												// a new record. directionIndex is the direction
												// spinner position recorded when the direction was
												// picked.
												MyStop stop = new MyStop();
												stop.setRouteDesignator(saveState
														.getSelectedRoute()
														.getNumber());
												stop.setRouteName(saveState
														.getSelectedRoute()
														.getName());
												stop.setStopId(String
														.valueOf(stopToSave
																.getId()));
												stop.setStopName(stopToSave
														.getName());
												stop.setDirection(saveState
														.getSelectedDirection()
														.getName());
												stop.setTa(saveState
														.getSelectedRoute()
														.getTa());
												stop.setDirectionIndex(saveState.directionIndex);
												stop.setLon(stopToSave.getLon());
												stop.setLat(stopToSave.getLat());

												DBHelper.getDbHelper(
														getApplicationContext())
														.insertMyStop(stop);

												// Rebuilds the saved-stop spinner so the new entry
												// appears.
												loadMyStopSpinner();
											}
										});

						AlertDialog alert = alt_bld.create();
						alert.setTitle("Add My Stops");
						alert.setIcon(R.drawable.ic_launcher);
						alert.show();
					} else {
						Toast.makeText(
								getApplicationContext(),
								"This stop is alrady in your stops list.",
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getApplicationContext(),
							"Please select a stop.", Toast.LENGTH_LONG).show();
				}

				myStopSave.setEnabled(true);
			}
		});

		// With no Ta rows saved, the selection screen opens at once through a simulated click,
		// while loadRouteSpinner still falls back to its single default request.
		if (DBHelper.getDbHelper(getApplicationContext()).getTaFromDb().size() <= 0) {
			taView.performClick();
		}

		loadTaListValues();
		disableTravelInfo();

	}

	/**
	 * loadRouteSpinner returns as soon as its requests are queued, so the wait message and
	 * progress indicator are restored almost at once rather than after the responses. The try
	 * block only covers failures while the requests are being built.
	 */
	private void load() {
		String statusText = mStatusText.getText().toString();
		mStatusText.setText("Please wait getting data from server...");
		setProgressBarIndeterminateVisibility(true);

		try {
			loadRouteSpinner();
		} catch (Exception e) {
			e.printStackTrace();
		}

		mStatusText.setText(statusText);
		setProgressBarIndeterminateVisibility(false);
	}

	/**
	 * Position 0 is a placeholder, so spinner position i maps to myStopsList.get(i - 1). For
	 * example, two saved stops give an array of length 3, and a stop with designator "12",
	 * direction "Inbound" and name "Elm St" shows as "12 I Elm St". A saved stop with an empty
	 * direction string would throw StringIndexOutOfBoundsException at charAt(0).
	 */
	private void loadMyStopSpinner() {
		myStopLoadHandler.post(new Runnable() {

			public void run() {
				myStopsList = DBHelper.getDbHelper(getApplicationContext())
						.getMyStopsFromDb();

				String[] myStopListArray = new String[myStopsList.size() + 1];
				myStopListArray[0] = "My Stops";
				for (int i = 1; i < myStopsList.size() + 1; i++) {
					myStopListArray[i] = myStopsList.get(i - 1)
							.getRouteDesignator()
							+ " "
							+ myStopsList.get(i - 1).getDirection().charAt(0)
							+ " "
							+ myStopsList.get(i - 1).getStopName();
				}
				adapterMyStops = new ArrayAdapter<String>(
						getApplicationContext(),
						R.layout.custom_spinner_layout, myStopListArray);

				adapterMyStops
						.setDropDownViewResource(R.layout.custom_spinner_item_layout);
				myStop.setAdapter(adapterMyStops);
				myStop.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {

						// A real saved stop clears the ad-hoc stop, resets the stop spinner and
						// sets isMyStop, so updateView and loadTravelInfo read the saved stop's
						// own TA, route, id and coordinates.
						if (position > 0) {
							saveState.setSelectedStop(null);
							saveState.setSelectedMyStop(myStopsList
									.get(position - 1));
							clearView();
							stop.setSelection(0);
							saveState.isMyStop = true;
							destinationET1.setText("Please wait getting predictions...");
							selctedStopName.setText("Selected Stop: "
									+ myStopsList.get(position - 1)
											.getStopName()
									+ " "
									+ myStopsList.get(position - 1)
											.getRouteDesignator()
									+ " "
									+ myStopsList.get(position - 1)
											.getDirection().charAt(0));
							enableTravelInfo();
							loadGPSLocationListener();
							updateView();
						} else {
							saveState.setSelectedMyStop(null);
							saveState.isMyStop = false;
							// getSelectedItemPosition is below 0 only when the stop spinner has no
							// selection at all, so choosing the placeholder normally leaves the
							// current rows in place.
							if (stop.getSelectedItemPosition() < 0) {
								clearView();
								disableTravelInfo();
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
			}
		});
	}

	/**
	 * Takes one of two paths. With no saved Ta it sends a single request for a fixed default tag
	 * and passes the result to processRoutes as a one-request load. Otherwise it sends one request
	 * per Ta, each appending to the shared parentRoutelist and incrementing count. For example,
	 * with 3 Tas the spinner is built when the third reply arrives, whatever the order, and route
	 * order follows the order of the replies.
	 */
	private void loadRouteSpinner() {

		emableButtons(false);
		if (saveState.getSelectedTas().size() < 1) {

			final RouteHandler routeHandler = new RouteHandler();
			String url = routeHandler.getURL("mbta");
			final Ta defaultTa = new Ta();
			defaultTa.setTag("mbta");
			StringRequest stringRequest = new StringRequest(Request.Method.GET,
					url, new Listener<String>() {
						@Override
						public void onResponse(String responseString) {
							try {

								List<Route> routListByTa = routeHandler
										.getRoutes(responseString, defaultTa);

								processRoutes(0, routListByTa, true);
							} catch (Exception e) {
								System.out.println(e);
								processRoutes(0, new ArrayList<Route>(), true);
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							processRoutes(0, new ArrayList<Route>(), true);
						}
					});
			queue.add(stringRequest);
		} else {
			final List<Route> parentRoutelist = new ArrayList<Route>();

			final int noOfRequests = saveState.getSelectedTas().size();

			for (int i = 0; saveState.getSelectedTas().size() > i; i++) {
				final RouteHandler routeHandler = new RouteHandler();
				final Ta ta = saveState.getSelectedTas().get(i);
				RouteHandler.setSelectedTa(ta);

				// The Ta's isLoadSeperately flag picks the URL source: buildURL(ta) when it is
				// set, getURL(tag) otherwise.
				String url = ta.isLoadSeperately() ? routeHandler
						.buildURL(ta) : routeHandler.getURL(ta.getTag());

				StringRequest stringRequest = new StringRequest(
						Request.Method.GET, url,
						new Listener<String>() {
							@Override
					public void onResponse(String responseString) {
						try {

							List<Route> routListByTa = routeHandler
									.getRoutes(responseString, ta);
							if (routListByTa != null)
								parentRoutelist.addAll(routListByTa);
						} catch (Exception e) {
							System.out.println(e);
						}
						// count rises on success, on a parse failure and in the error listener
						// alike, so a failed request still counts toward completion. Volley
						// delivers responses on the main thread, so these updates do not run at
						// the same time.
						count++;
						processRoutes(noOfRequests, parentRoutelist, false);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						count++;
						processRoutes(noOfRequests, parentRoutelist, false);
					}
				});
				stringRequest.setTag("text");
				queue.add(stringRequest);
			}
		}

	}

	/**
	 * Shared by all route requests of one loadRouteSpinner call. Each request increments it once
	 * it has answered or failed, and processRoutes resets it to 0 once the spinner is built.
	 */
	static int count;

	/**
	 * Builds the route spinner only once every queued route request has answered or failed
	 * (count == noOfRequests), or at once for the single default request. Spinner position i must
	 * match saveState.getRouteList() index i, because the listener reads the route back by
	 * position.
	 */
	private void processRoutes(int noOfRequests, List<Route> routListByTa,
			boolean isOnlyOneRequest) {
		if (isOnlyOneRequest || count == noOfRequests) {

			// An empty result still rebuilds the spinner with no items, while the route list in
			// saveState keeps its previous value.
			if (routListByTa.size() <= 0) {
				Toast.makeText(getApplicationContext(),
						"Please try back later. Could not get routes from the server...",
						Toast.LENGTH_LONG).show();
			} else {
				saveState.setRouteList(routListByTa);
			}

			String[] routeListAr = new String[routListByTa.size()];
			for (int i = 0; i < routListByTa.size(); i++) {

				// Labels look like "(12) Harbor Loop", using the route's number and name.
				routeListAr[i] = "(" + routListByTa.get(i).getNumber() + ") "
						+ routListByTa.get(i).getName();
			}
			adapterRoute = new ArrayAdapter<String>(getApplicationContext(),
					R.layout.custom_spinner_layout, routeListAr);

			adapterRoute
					.setDropDownViewResource(R.layout.custom_spinner_item_layout);
			route.setAdapter(adapterRoute);

			route.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					saveState.setSelectedRoute(saveState.getRouteList().get(
							position));
					loadDirectionSpinner();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
			emableButtons(true);
			// Reset here so the next loadRouteSpinner call starts counting from zero.
			count = 0;
		}
	}

	/**
	 * Buttons stay disabled until a later step in the chain enables them again.
	 */
	private void loadDirectionSpinner() {

		emableButtons(false);
		getDirections(saveState.getSelectedRoute().getTa(), saveState
				.getSelectedRoute().getNumber());
	}

	/**
	 * A Ta that is not found, or that does not load separately, already has its stops inside the
	 * selected direction. Otherwise the stops are fetched for this route and direction.
	 */
	private void loadStopSpinner() {

		emableButtons(false);

		TAHandler taHandler = new TAHandler();
		final Ta ta = taHandler.getTa(saveState.getSelectedRoute().getTa(),
				saveState.getSelectedTas());

		if (ta == null || !ta.isLoadSeperately()) {
			processStopData(saveState.getSelectedDirection().getListStop());
		} else {
			final StopHandler stopHandler = new StopHandler();
			String url = stopHandler.buildURL(ta, saveState
					.getSelectedRoute().getNumber(), saveState
					.getSelectedDirection().getName());

			StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
						@Override
						public void onResponse(String resStr) {
							try {
								List<Stop> listStop = stopHandler.getStops(resStr, ta);
								// Stored on the direction because the stop spinner listener reads
								// getListStop().get(posStop - 1) rather than the local list.
								saveState.getSelectedDirection().setListStop(listStop);
								processStopData(listStop);
							} catch (Exception e) {
								System.out.println(e);
								processStopData(new ArrayList<Stop>());
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							processStopData(new ArrayList<Stop>());
						}
					});
			queue.add(stringRequest);
		}
	}

	/**
	 * Position 0 is a placeholder, so position i maps to stop i - 1. For example, a stop with id
	 * 1234 and name "Elm St" appears at position 1 as "(1234) Elm St". An empty list still yields
	 * the placeholder alone.
	 */
	private void processStopData(List<Stop> stopList) {

		if (stopList.size() <= 0) {
			Toast.makeText(getApplicationContext(),
					"Please try back later. Could not get stops from the server...",
					Toast.LENGTH_LONG).show();
		}

		String[] stopListArray = new String[stopList.size() + 1];
		stopListArray[0] = "Slect Stop";
		for (int i = 1; i <= stopList.size(); i++) {
			stopListArray[i] = "(" + stopList.get(i - 1).getId() + ") "
					+ stopList.get(i - 1).getName().toString();
		}
		adapterStop = new ArrayAdapter<String>(getApplicationContext(),
				R.layout.custom_spinner_layout, stopListArray);

		adapterStop.setDropDownViewResource(R.layout.custom_spinner_item_layout);
		stop.setAdapter(adapterStop);
		stop.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int posStop, long id) {

				// Choosing a real stop leaves saved-stop mode: isMyStop is cleared, the saved stop
				// is dropped, and the myStop spinner returns to its placeholder.
				if (posStop > 0) {
					Stop selectedStop = saveState.getSelectedDirection()
							.getListStop().get(posStop - 1);
					saveState.setSelectedStop(selectedStop);
					myStop.setSelection(0);
					saveState.isMyStop = false;
					saveState.setSelectedMyStop(null);
					clearView();
					selctedStopName.setText("Selected Stop: "
							+ selectedStop.getName());
					destinationET1.setText("Please wait getting predictions...");
					enableTravelInfo();
					loadGPSLocationListener();
					updateView();
				} else {
					saveState.setSelectedStop(null);
					if (myStop.getSelectedItemPosition() < 0) {
						clearView();
						disableTravelInfo();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		emableButtons(true);
	}

	/**
	 * Uses the saved stop's coordinates in saved-stop mode, and the ad-hoc stop's otherwise. The
	 * stop is sent as the origin and the device position as the destination, so the reported time
	 * and distance run from the stop to the user.
	 */
	public void loadTravelInfo(Location location) {
		if (location == null) {

			travelInfoToBusStop
					.setText("Info : Cannot access your current location");
		} else {
			double yourLat = location.getLatitude();
			double yourLon = location.getLongitude();

			double lat = -1;
			double lon = -1;

			if (saveState.isMyStop && saveState.getSelectedMyStop() != null) {
				lat = saveState.getSelectedMyStop().getLat();
				lon = saveState.getSelectedMyStop().getLon();
			} else if (saveState.getSelectedStop() != null) {
				lat = saveState.getSelectedStop().getLat();
				lon = saveState.getSelectedStop().getLon();
			}

			// -1 marks "no stop chosen", so a stop whose latitude or longitude is exactly -1 is
			// also reported as having no location.
			if (lat != -1 && lon != -1) {
				radioTravelModeButton = (RadioButton) findViewById(radioTravelModeGroup
						.getCheckedRadioButtonId());

				String travelMode = "driving";
				// Matches the checked button's label text. Any label other than "Walking" requests
				// driving.
				if (radioTravelModeButton.getText().equals("Walking")) {
					travelMode = "walking";
				}

				String origin = lat + "," + lon;
				String distination = yourLat + "," + yourLon;
				String key = "mode=" + travelMode
						+ "&alternatives=true&key=" + googleDitanceMatrixCalcKey;
				// Asks the Distance Matrix service for imperial units. mode, alternatives and the
				// key follow in the query string.
				String googleURL = "https://maps.googleapis.com/maps/api/distancematrix/json?origins="
						+ origin
						+ "&destinations="
						+ distination
						+ "&sensor=false&units=imperial&" + key;

				final String tMode = travelMode;
				StringRequest stringRequest = new StringRequest(Request.Method.GET, googleURL,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String resStr) {
								try {

									LocationInfo locationInfo = new TravelInfoHandler()
											.getTravelInfo(resStr, tMode);
									// Only a result with status "OK" replaces the text, so any
									// other status leaves the previous travel info on screen.
									if (locationInfo != null
											&& locationInfo.getStatus().equals(
													"OK")) {

										String estimatedTravelTimeStr = locationInfo
												.getTravelMode()
												+ " time : "
												+ locationInfo.getTravelTime()
												+ " , Distance : "
												+ locationInfo.getDistance();

										travelInfoToBusStop
												.setText(estimatedTravelTimeStr);
									}
								} catch (Exception e) {
									System.out.println(e);
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
							}
						});
				queue.add(stringRequest);
			} else {
				travelInfoToBusStop
						.setText("Info : Cannot access stop location");
			}
		}
	}

	/**
	 * Disables every child of the group, not only radio buttons, and clears the last travel text.
	 */
	private void disableTravelInfo() {
		for (int i = 0; i < radioTravelModeGroup.getChildCount(); i++) {
			radioTravelModeGroup.getChildAt(i).setEnabled(false);
		}
		travelInfoToBusStop.setText("");
	}

	private void enableTravelInfo() {
		for (int i = 0; i < radioTravelModeGroup.getChildCount(); i++) {
			radioTravelModeGroup.getChildAt(i).setEnabled(true);
		}
	}

	/**
	 * Also blanks the selected-stop label, so callers that keep a selection set that label again
	 * afterwards.
	 */
	private void clearView() {
		busET1.setText("");
		routeET1.setText("");
		destinationET1.setText("");
		estimatedArrivalET1.setText("");
		busET2.setText("");
		routeET2.setText("");
		destinationET2.setText("");
		estimatedArrivalET2.setText("");
		busET3.setText("");
		routeET3.setText("");
		destinationET3.setText("");
		estimatedArrivalET3.setText("");
		busET4.setText("");
		routeET4.setText("");
		destinationET4.setText("");
		estimatedArrivalET4.setText("");
		busET5.setText("");
		routeET5.setText("");
		destinationET5.setText("");
		estimatedArrivalET5.setText("");
		selctedStopName.setText("");
	}

	/**
	 * Because && binds tighter than ||, it returns when there is no stop and no saved-stop mode,
	 * or whenever tasChanged is set. The flag is cleared on that return, so one refresh pass is
	 * skipped after the Ta selection changes.
	 */
	private void updateView() {

		if (saveState.getSelectedStop() == null && !saveState.isMyStop
				|| saveState.tasChanged) {
			saveState.tasChanged = false;
			return;
		}
		String selectedTa;
		String selectedRouteDesignator;
		String selectedStopId;
		// Saved-stop mode takes the TA, route and stop id from the saved record. Otherwise they
		// come from the selected route and stop.
		if (saveState.isMyStop) {

			selectedTa = saveState.getSelectedMyStop().getTa();
			selectedRouteDesignator = saveState.getSelectedMyStop()
					.getRouteDesignator();
			selectedStopId = saveState.getSelectedMyStop().getStopId();

			selctedStopName.setText("Selected Stop: "
					+ saveState.getSelectedMyStop().getStopName()
					+ " "
					+ saveState.getSelectedMyStop().getRouteDesignator()
					+ " "
					+ saveState.getSelectedMyStop().getDirection().charAt(0));
		} else {

			selectedTa = saveState.getSelectedRoute().getTa();

			selctedStopName.setText("Selected Stop: "
					+ saveState.getSelectedStop().getName());
			selectedRouteDesignator = saveState.getSelectedRoute().getNumber();
			selectedStopId = String.valueOf(saveState.getSelectedStop().getId());
		}
		
		TAHandler taHandler = new TAHandler();
		final Ta ta= taHandler.getTa(selectedTa, saveState.getSelectedTas());
		final PredictionHandler predictionHandler = new PredictionHandler();
		// buildURL receives the negated checkbox state, while getURL receives it as is.
		String url = ta!= null && ta.isLoadSeperately() ? predictionHandler.buildURL(ta, !allStops.isChecked(),selectedStopId, selectedRouteDesignator) : 
				predictionHandler.getURL(allStops.isChecked(), selectedTa, selectedStopId, selectedRouteDesignator);
		StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String resStr) {

						List<Prediction> predictionList = predictionHandler
								.getPredictions(resStr);
						// A null list prompts the user to select a stop, and an empty list shows
						// "No Arrival times.". At most five rows are filled: with 3 predictions
						// rows 1 to 3 are set and rows 4 and 5 stay blank from clearView, and any
						// prediction past the fifth is not shown.
						if (predictionList != null) {

							if (predictionList.size() > 0) {
								busET1.setText(""
										+ predictionList.get(0).getVechile());
								routeET1.setText(predictionList.get(0)
										.getRouteNO());
								destinationET1.setText(predictionList.get(0)
										.getRouteDir());
								estimatedArrivalET1.setText(predictionList.get(
										0).getMinutes()
										+ " Min");
							}

							if (predictionList.size() > 1) {
								busET2.setText(""
										+ predictionList.get(1).getVechile());
								routeET2.setText(predictionList.get(1)
										.getRouteNO());
								destinationET2.setText(predictionList.get(1)
										.getRouteDir());
								estimatedArrivalET2.setText(predictionList.get(
										1).getMinutes()
										+ " Min");
							}

							if (predictionList.size() > 2) {
								busET3.setText(""
										+ predictionList.get(2).getVechile());
								routeET3.setText(predictionList.get(2)
										.getRouteNO());
								destinationET3.setText(predictionList.get(2)
										.getRouteDir());
								estimatedArrivalET3.setText(predictionList.get(
										2).getMinutes()
										+ " Min");
							}

							if (predictionList.size() > 3) {
								busET4.setText(""
										+ predictionList.get(3).getVechile());
								routeET4.setText(predictionList.get(3)
										.getRouteNO());
								destinationET4.setText(predictionList.get(3)
										.getRouteDir());
								estimatedArrivalET4.setText(predictionList.get(
										3).getMinutes()
										+ " Min");
							}

							if (predictionList.size() > 4) {
								busET5.setText(""
										+ predictionList.get(4).getVechile());
								routeET5.setText(predictionList.get(4)
										.getRouteNO());
								destinationET5.setText(predictionList.get(4)
										.getRouteDir());
								estimatedArrivalET5.setText(predictionList.get(
										4).getMinutes()
										+ " Min");
							}

							if (predictionList.size() == 0) {
								destinationET1.setText("No Arrival times.");
							}
						} else {
							destinationET1.setText("Please select a stop.");
							selctedStopName.setText("Selected Stop:");
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						destinationET1.setText("Please try back later. Could not get predictions from the server...");
					}
				});
		queue.add(stringRequest);
	}

	/**
	 * Posts to mHandler, which is bound to the main looper, so the status text is set on the UI
	 * thread whichever thread calls this.
	 */
	private void displayResult(final String result,
			final boolean enableVerifyButton) {
		mHandler.post(new Runnable() {
			public void run() {
				mStatusText.setText(result);
				setProgressBarIndeterminateVisibility(false);
			}
		});
	}

	/**
	 * Posted rather than applied at once, so the change lands after the current callback. taView
	 * and allStops are not affected.
	 */
	private void emableButtons(final boolean enable) {
		final boolean enabled = licensed ? enable : false;// if not licensed
															// disable buttons.
		buttonHandler.post(new Runnable() {
			public void run() {
				route.setEnabled(enabled);
				direction.setEnabled(enabled);
				stop.setEnabled(enabled);
				mapView.setEnabled(enabled);
				myStop.setEnabled(enabled);
				myStopSave.setEnabled(enabled);
				myStopView.setEnabled(enabled);
			}
		});
	}

	/**
	 * Stops the refresh cycle and GPS updates while the screen is hidden. onRestart starts both
	 * again.
	 */
	@Override
	protected void onStop() {

		if (handler != null && refreshLoop != null)
			handler.removeCallbacks(refreshLoop);

		run = false;
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		super.onStop();
	}

	/**
	 * Tas changed elsewhere reload the routes. The refresh posted below then meets tasChanged in
	 * updateView, clears it and skips that pass.
	 */
	@Override
	protected void onRestart() {

		if (saveState.tasChanged)
			loadRouteSpinner();
		// Only a change in the number of saved stops triggers a rebuild, and that also leaves
		// saved-stop mode.
		if (myStopsList.size() != DBHelper.getDbHelper(getApplicationContext())
				.getMyStopsFromDb().size()) {
			saveState.isMyStop = false;
			loadMyStopSpinner();
		}
		run = true;
		// Refreshes at once instead of waiting 20 s, and the loop schedules the following passes.
		handler.post(refreshLoop);
		if (saveState.getSelectedStop() != null || saveState.isMyStop)
			loadGPSLocationListener();
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		// Stops the queue's dispatchers when the activity is destroyed.
		queue.stop();
		super.onDestroy();
	}

	/**
	 * Removes the pending refresh and nulls the handler, so the null checks in onStop then skip
	 * the removal.
	 */
	@Override
	public void finish() {
		if (handler != null && refreshLoop != null)
			handler.removeCallbacks(refreshLoop);

		run = false;
		if (handler != null)
			handler = null;

		super.finish();
	}

	/**
	 * Directions are cached under ta + "-" + routeNumber, for example "abc-12". A cache hit
	 * rebuilds the spinner without a request. Only non-empty results are cached, so an empty or
	 * failed fetch is tried again next time, and a null list leaves the spinner unchanged.
	 */
	private void getDirections(final String ta, final String routeNumber) {
		
		Ta ta1 = new TAHandler().getTa(ta, saveState.getSelectedTas());
		if(saveState.getDirectionMap().containsKey(ta+"-"+routeNumber)){
			loadDirectionData(saveState.getDirectionMap().get(ta+"-"+routeNumber));
			return;
		}
		
		final DirectionHandler directionHandler = new DirectionHandler();
		final String url = ta1 != null && ta1.isLoadSeperately() ? 
				directionHandler.buildURL(ta1, routeNumber) : directionHandler.getURL(ta, routeNumber);
		
		StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String resStr) {

						List<Direction> directionList = directionHandler
								.getDirections(resStr);
						if (directionList != null && directionList.size() > 0){
							saveState.getDirectionMap().put(ta+"-"+routeNumber, directionList);
						}
						
						if (directionList != null){
							loadDirectionData(directionList);
						}
						emableButtons(true);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						loadDirectionData(new ArrayList<Direction>());
						emableButtons(true);
					}
				});
		queue.add(stringRequest);
	}

	/**
	 * The listener reads the chosen direction from directionMap under the route's getKey(), not
	 * from the list passed in. Selection therefore needs an entry under that key with more than
	 * posDirection items.
	 */
	private void loadDirectionData(List<Direction> directionList) {
		if (directionList.size() <= 0) {
			Toast.makeText(
					getApplicationContext(),
					"Please try back later. Could not get directions from the server...",
					Toast.LENGTH_LONG).show();
		}

		String[] directionListAr = new String[directionList.size()];

		for (int i = 0; i < directionList.size(); i++) {
			directionListAr[i] = directionList.get(i).getName();
		}
		adapterDirection = new ArrayAdapter<String>(getApplicationContext(),
				R.layout.custom_spinner_layout, directionListAr);
		adapterDirection
				.setDropDownViewResource(R.layout.custom_spinner_item_layout);
		direction.setAdapter(adapterDirection);

		direction.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int posDirection, long id) {
				saveState.setSelectedDirection(saveState.getDirectionMap()
						.get(saveState.getSelectedRoute().getKey())
						.get(posDirection));
				// Kept so that saving a stop can record which direction position was chosen.
				saveState.directionIndex = posDirection;
				loadStopSpinner();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Fetched only while the list is null. A failed request leaves it null, so the next onCreate
	 * tries again.
	 */
	private void loadTaListValues() {

		if (saveState.getTaList() == null) {
			final TAHandler taHandler = new TAHandler();
			String url = taHandler.getURL();
			StringRequest stringRequest = new StringRequest(Request.Method.GET,
					url, new Response.Listener<String>() {
						@Override
						public void onResponse(String resStr) {

							List<Ta> taList = taHandler.getAllTa(resStr);
							saveState.setTaList(taList);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
						}
					});
			queue.add(stringRequest);
		}
	}

	/**
	 * When permission is missing it asks for it and carries on; requestLocationUpdates then throws
	 * SecurityException, which is caught here. Registering again with the same listener replaces
	 * the earlier request, so repeated calls do not stack. Updates are requested every 1000 ms
	 * with no minimum distance.
	 */
	private void loadGPSLocationListener() {
		try {
			if (ContextCompat
					.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
						1);

			}

			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 1000, 0F, this);

			// Use the last known fix right away, if there is one
			Location location = locationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);

			// Uses the last known fix at once, so travel info can appear before the next GPS
			// update.
			if (location != null) {
				loadTravelInfo(location);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each fix sends a fresh Distance Matrix request, which can happen as often as once a second
	 * while updates run.
	 */
	@Override
	public void onLocationChanged(Location location) {

		loadTravelInfo(location);
	}

	/**
	 * Required by LocationListener; provider and status changes are ignored.
	 */
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

}
