// Stand-in for the outside servers that the app asks, none of which can be reached here:
// NextBus's public JSON feed, the bustime v2 APIs of the agencies that load separately, and
// Google's Distance Matrix. It listens on 127.0.0.1 ports 80 and 443 (stubs/hosts points their
// hosts here; port 443 uses the key that the build makes) and computes every answer from the
// request, stubs/network.json and the clock: a route's buses leave its first stop every
// "headway" minutes, each direction half a headway after the one before, and take "stopMinutes"
// from stop to stop.
package feed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class FeedServer implements HttpHandler {

	static JSONArray agencies;

	/**
	 * Starts serving, once per JVM.
	 */
	public static synchronized void start() throws Exception {
		if (agencies != null) {
			return;
		}
		agencies = (JSONArray) ((JSONObject) new JSONParser().parse(new FileReader(
				"stubs/network.json"))).get("agencies");
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream(System.getProperty("javax.net.ssl.trustStore")), password);
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(tls));
			for (HttpServer server : new HttpServer[] { http, https }) {
				server.createContext("/", new FeedServer());
				server.setExecutor(Executors.newCachedThreadPool());
				server.start();
			}
		} catch (BindException e) {
			// a copy of this class in another class loader of this JVM serves already
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			query.put(eq < 0 ? pair : pair.substring(0, eq),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		String path = exchange.getRequestURI().getPath();
		long now = System.currentTimeMillis() / 1000;
		JSONObject reply;
		// Any path ending in /distancematrix/json is answered here, and no key parameter is ever
		// read, while Google's Distance Matrix refuses requests without a valid key.
		if (path.endsWith("/distancematrix/json")) {
			reply = distanceMatrix(query);
		} else if (path.startsWith("/bustime/api/v2/")) {
			String host = exchange.getRequestHeaders().getFirst("Host").split(":")[0];
			// The agency comes from the Host header and any key parameter is ignored, whereas the
			// bustime v2 API identifies callers by their key and rejects requests without one.
			// Here an unknown host gets the invalid-key error.
			reply = bustime(find(agencies, "host", host), path.substring(16), query, now);
		} else {
			reply = nextBus(query, now);
		}
		byte[] body = reply.toJSONString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	// NextBus: agencyList, routeList, routeConfig, predictions and vehicleLocations.
	JSONObject nextBus(Map<String, String> query, long now) {
		String command = query.get("command");
		if ("agencyList".equals(command)) {
			JSONArray list = new JSONArray();
			for (Object o : agencies) {
				JSONObject agency = (JSONObject) o;
				if (agency.get("host") == null) {
					list.add(json("tag", agency.get("tag"), "title", agency.get("title"),
							"regionTitle", agency.get("regionTitle")));
				}
			}
			return json("agency", list);
		}
		JSONObject agency = find(agencies, "tag", query.get("a"));
		if (agency == null || agency.get("host") != null) {
			return nextBusError("Agency parameter \"a=" + query.get("a") + "\" is not valid.");
		}
		JSONArray routes = (JSONArray) agency.get("routes");
		if ("routeList".equals(command)) {
			JSONArray list = new JSONArray();
			for (Object route : routes) {
				list.add(json("tag", get(route, "tag"), "title", get(route, "title")));
			}
			return json("route", one(list));
		}
		if ("predictions".equals(command)) {
			// Only stopId, with an optional routeTag, is read; NextBus also takes a stop by its r
			// and s tags, which here end in the invalid-stop error.
			return nextBusPredictions(agency, query.get("stopId"), query.get("routeTag"), now);
		}
		JSONObject route = find(routes, "tag", query.get("r"));
		if (route == null) {
			return nextBusError("Could not get route \"" + query.get("r") + "\".");
		}
		if ("routeConfig".equals(command)) {
			JSONArray stops = new JSONArray();
			JSONArray directions = new JSONArray();
			List<String> seen = new ArrayList<String>();
			for (int j = 0; j < directions(route).size(); j++) {
				JSONArray dirStops = new JSONArray();
				for (String tag : stopTags(route, j)) {
					dirStops.add(json("tag", tag));
					if (!seen.contains(tag)) {
						seen.add(tag);
						JSONArray stop = stop(agency, tag);
						stops.add(json("tag", tag, "title", stop.get(1), "lat", str(stop.get(2)),
								"lon", str(stop.get(3)), "stopId", str(stop.get(0))));
					}
				}
				JSONObject direction = (JSONObject) directions(route).get(j);
				directions.add(json("tag", route.get("tag") + "_" + j, "title", direction.get("title"),
						"name", direction.get("name"), "useForUI", "true", "stop", one(dirStops)));
			}
			return json("route", json("tag", route.get("tag"), "title", route.get("title"), "stop",
					stops, "direction", one(directions)));
		}
		if ("vehicleLocations".equals(command)) {
			JSONArray list = new JSONArray();
			for (Object[] v : vehicles(agency, route, now)) {
				list.add(json("id", v[0], "routeTag", route.get("tag"), "dirTag", route.get("tag") + "_"
						+ v[1], "lat", str(v[2]), "lon", str(v[3]), "heading", str(v[4]),
						"secsSinceReport", "0", "predictable", "true"));
			}
			// The t parameter is ignored, so every bus on the route comes back each time with
			// secsSinceReport 0, where NextBus gives only those reported since t.
			return json("vehicle", one(list), "lastTime", json("time", str(now * 1000)));
		}
		return nextBusError("command \"" + command + "\" is not valid.");
	}

	JSONObject nextBusPredictions(JSONObject agency, String stopId, String routeTag, long now) {
		JSONArray all = new JSONArray();
		JSONArray routes = (JSONArray) agency.get("routes");
		for (int r = 0; r < routes.size(); r++) {
			JSONObject route = (JSONObject) routes.get(r);
			if (routeTag != null && !routeTag.equals(route.get("tag"))) {
				continue;
			}
			JSONArray directions = new JSONArray();
			String stopTag = null;
			for (int[] visit : visits(agency, route, stopId)) {
				stopTag = stopTags(route, visit[0]).get(visit[1]);
				JSONArray predictions = new JSONArray();
				for (long[] arrival : arrivals(route, r, visit[0], visit[1], now)) {
					predictions.add(json("epochTime", str(arrival[1] * 1000), "seconds",
							str(arrival[1] - now), "minutes", str((arrival[1] - now) / 60),
							"isDeparture", str(visit[1] == 0), "vehicle", str(arrival[0]),
							"dirTag", route.get("tag") + "_" + visit[0]));
				}
				directions.add(json("title", get(directions(route).get(visit[0]), "title"),
						"prediction", predictions));
			}
			// A route appears only if it calls at the stop, and then always with three arrivals
			// per visit; NextBus also lists routes without arrivals under
			// dirTitleBecauseNoPredictions, which this never sends.
			if (stopTag != null) {
				all.add(json("agencyTitle", agency.get("title"), "routeTag", route.get("tag"),
						"routeTitle", route.get("title"), "stopTitle", stop(agency, stopTag).get(1),
						"stopTag", stopTag, "direction", one(directions)));
			}
		}
		if (all.isEmpty()) {
			return nextBusError("Stop id \"" + stopId + "\" is not valid"
					+ (routeTag == null ? "." : " for route \"" + routeTag + "\"."));
		}
		return json("predictions", one(all));
	}

	static JSONObject nextBusError(String message) {
		return json("Error", json("content", message, "shouldRetry", "false"));
	}

	// bustime v2: getroutes, getdirections, getstops, getpredictions and getvehicles.
	JSONObject bustime(JSONObject agency, String method, Map<String, String> query, long now) {
		if (agency == null) {
			return bustimeError("Invalid API access key supplied");
		}
		JSONArray routes = (JSONArray) agency.get("routes");
		JSONObject response = new JSONObject();
		JSONArray list = new JSONArray();
		if (method.equals("getroutes")) {
			for (Object route : routes) {
				list.add(json("rt", get(route, "tag"), "rtnm", get(route, "title")));
			}
			response.put("routes", list);
		} else if (method.equals("getpredictions")) {
			List<Object[]> predictions = new ArrayList<Object[]>();
			for (int r = 0; r < routes.size(); r++) {
				JSONObject route = (JSONObject) routes.get(r);
				if (query.get("rt") != null && !query.get("rt").equals(route.get("tag"))) {
					continue;
				}
				// Stops are matched by stpid only, and rt must equal one route tag. bustime's
				// getpredictions also accepts vid and lists of routes, which here match nothing
				// and end in the No service scheduled error.
				for (int[] visit : visits(agency, route, query.get("stpid"))) {
					List<String> tags = stopTags(route, visit[0]);
					JSONArray stop = stop(agency, tags.get(visit[1]));
					for (long[] arrival : arrivals(route, r, visit[0], visit[1], now)) {
						long minutes = (arrival[1] - now) / 60;
						predictions.add(new Object[] { arrival[1], json("tmstmp", time(now), "typ",
								"A", "stpnm", stop.get(1), "stpid", str(stop.get(0)), "vid",
								str(arrival[0]), "rt", route.get("tag"), "rtdir",
								get(directions(route).get(visit[0]), "name"), "des",
								stop(agency, tags.get(tags.size() - 1)).get(1), "prdtm",
								time(arrival[1]), "prdctdn", minutes < 1 ? "DUE" : str(minutes)) });
					}
				}
			}
			if (predictions.isEmpty()) {
				return bustimeError("No service scheduled");
			}
			predictions.sort(Comparator.comparingLong(p -> (Long) p[0]));
			for (Object[] prediction : predictions) {
				list.add(prediction[1]);
			}
			response.put("prd", list);
		} else {
			// getvehicles also needs rt here; bustime lets it be called with vid alone, which here
			// gives the No data found error.
			JSONObject route = find(routes, "tag", query.get("rt"));
			if (route == null) {
				return bustimeError("No data found for parameter");
			}
			if (method.equals("getdirections")) {
				for (Object direction : directions(route)) {
					list.add(json("dir", get(direction, "name")));
				}
				response.put("directions", list);
			} else if (method.equals("getstops")) {
				JSONObject direction = find(directions(route), "name", query.get("dir"));
				if (direction == null) {
					return bustimeError("No data found for parameter");
				}
				for (Object tag : (JSONArray) direction.get("stops")) {
					JSONArray stop = stop(agency, (String) tag);
					list.add(json("stpid", str(stop.get(0)), "stpnm", stop.get(1), "lat", stop.get(2),
							"lon", stop.get(3)));
				}
				response.put("stops", list);
			} else if (method.equals("getvehicles")) {
				for (Object[] v : vehicles(agency, route, now)) {
					list.add(json("vid", v[0], "tmstmp", time(now), "lat", str(v[2]), "lon",
							str(v[3]), "hdg", str(v[4]), "rt", route.get("tag"), "des",
							get(directions(route).get((Integer) v[1]), "name")));
				}
				if (list.isEmpty()) {
					return bustimeError("No data found for parameter");
				}
				response.put("vehicle", list);
			} else {
				return bustimeError("Unsupported function");
			}
		}
		return json("bustime-response", response);
	}

	static JSONObject bustimeError(String message) {
		JSONArray errors = new JSONArray();
		errors.add(json("msg", message));
		return json("bustime-response", json("error", errors));
	}

	static String time(long seconds) {
		return new SimpleDateFormat("yyyyMMdd HH:mm", Locale.US).format(new Date(seconds * 1000));
	}

	// Google's Distance Matrix: great-circle distance, at 1.4 m/s walking and 11 m/s driving.
	JSONObject distanceMatrix(Map<String, String> query) {
		try {
			// Each side must be one lat,lng pair. Addresses, place ids or several places joined by
			// |, all of which Google accepts, fail to parse here and give INVALID_REQUEST.
			String[] from = query.get("origins").split(",");
			String[] to = query.get("destinations").split(",");
			double meters = distance(Double.parseDouble(from[0]), Double.parseDouble(from[1]),
					Double.parseDouble(to[0]), Double.parseDouble(to[1]));
			// Any mode but walking is timed at driving speed, including Google's bicycling and
			// transit modes.
			long seconds = Math.round(meters / ("walking".equals(query.get("mode")) ? 1.4 : 11));
			long minutes = Math.max(1, Math.round(seconds / 60.0));
			String duration = (minutes >= 60 ? minutes / 60 + (minutes < 120 ? " hour " : " hours ") : "")
					+ minutes % 60 + (minutes % 60 == 1 ? " min" : " mins");
			String miles = String.format(Locale.US, "%.1f mi", meters / 1609.344);
			JSONArray elements = new JSONArray();
			elements.add(json("distance", json("text", miles, "value", Math.round(meters)),
					"duration", json("text", duration, "value", seconds), "status", "OK"));
			JSONArray rows = new JSONArray();
			rows.add(json("elements", elements));
			JSONArray origins = new JSONArray();
			origins.add(query.get("origins"));
			JSONArray destinations = new JSONArray();
			destinations.add(query.get("destinations"));
			return json("origin_addresses", origins, "destination_addresses", destinations, "rows",
					rows, "status", "OK");
		} catch (RuntimeException e) {
			return json("status", "INVALID_REQUEST", "rows", new JSONArray());
		}
	}

	// The network and its timetable.

	static JSONArray directions(JSONObject route) {
		return (JSONArray) route.get("directions");
	}

	static List<String> stopTags(JSONObject route, int direction) {
		return (JSONArray) get(directions(route).get(direction), "stops");
	}

	static JSONArray stop(JSONObject agency, String tag) {
		return (JSONArray) ((JSONObject) agency.get("stops")).get(tag);
	}

	/**
	 * Where route calls at the stop with this id: {direction, index of the stop in it}.
	 */
	static List<int[]> visits(JSONObject agency, JSONObject route, String stopId) {
		List<int[]> visits = new ArrayList<int[]>();
		for (int j = 0; j < directions(route).size(); j++) {
			List<String> tags = stopTags(route, j);
			for (int i = 0; i < tags.size(); i++) {
				if (str(stop(agency, tags.get(i)).get(0)).equals(stopId)) {
					visits.add(new int[] { j, i });
				}
			}
		}
		return visits;
	}

	static long headway(JSONObject route) {
		return (Long) route.get("headway") * 60;
	}

	static long stopTime(JSONObject route) {
		return (Long) route.get("stopMinutes") * 60;
	}

	/**
	 * When trip k of the direction leaves the first stop, in seconds since the epoch.
	 */
	static long departure(JSONObject route, int direction, long k) {
		return k * headway(route) + direction * headway(route) / 2;
	}

	/**
	 * The bus that runs trip k: one of ten per direction of the route.
	 */
	static long vehicle(int routeIndex, int direction, long k) {
		return 1000 + 100 * routeIndex + 10 * direction + Math.floorMod(k, 10);
	}

	/**
	 * The next three arrivals at stop i of the direction: {vehicle, time in seconds since the
	 * epoch}.
	 */
	static List<long[]> arrivals(JSONObject route, int routeIndex, int direction, int i, long now) {
		long offset = departure(route, direction, 0) + i * stopTime(route);
		long k = Math.floorDiv(now - offset + headway(route) - 1, headway(route));
		List<long[]> arrivals = new ArrayList<long[]>();
		for (long n = k; n < k + 3; n++) {
			arrivals.add(new long[] { vehicle(routeIndex, direction, n), departure(route, direction, n)
					+ i * stopTime(route) });
		}
		return arrivals;
	}

	/**
	 * The buses on the road now: {id, direction, lat, lon, heading}, each on the line between the
	 * last stop it passed and the next.
	 */
	static List<Object[]> vehicles(JSONObject agency, JSONObject route, long now) {
		List<Object[]> vehicles = new ArrayList<Object[]>();
		int routeIndex = ((JSONArray) agency.get("routes")).indexOf(route);
		for (int j = 0; j < directions(route).size(); j++) {
			List<String> tags = stopTags(route, j);
			long runTime = (tags.size() - 1) * stopTime(route);
			long first = Math.floorDiv(now - departure(route, j, 0) - runTime, headway(route)) + 1;
			for (long k = first; departure(route, j, k) <= now; k++) {
				long elapsed = now - departure(route, j, k);
				int leg = (int) (elapsed / stopTime(route));
				double part = (elapsed - leg * stopTime(route)) / (double) stopTime(route);
				JSONArray from = stop(agency, tags.get(leg));
				JSONArray to = stop(agency, tags.get(leg + 1));
				double lat1 = (Double) from.get(2), lon1 = (Double) from.get(3);
				double lat2 = (Double) to.get(2), lon2 = (Double) to.get(3);
				double heading = Math.toDegrees(Math.atan2((lon2 - lon1)
						* Math.cos(Math.toRadians(lat1)), lat2 - lat1));
				vehicles.add(new Object[] { str(vehicle(routeIndex, j, k)), j,
						lat1 + (lat2 - lat1) * part, lon1 + (lon2 - lon1) * part,
						Math.round((heading + 360) % 360) });
			}
		}
		return vehicles;
	}

	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	// JSON helpers.

	static JSONObject json(Object... keysAndValues) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			o.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return o;
	}

	static Object get(Object o, String key) {
		return ((JSONObject) o).get(key);
	}

	static JSONObject find(JSONArray list, String key, Object value) {
		for (Object o : list) {
			if (value != null && value.equals(get(o, key))) {
				return (JSONObject) o;
			}
		}
		return null;
	}

	/**
	 * NextBus sends a list of one as the element alone.
	 */
	static Object one(JSONArray list) {
		return list.size() == 1 ? list.get(0) : list;
	}

	static String str(Object o) {
		return String.valueOf(o);
	}
}
