/*
 * Turns a route-configuration JSON reply into a list of Direction objects, and builds the request
 * URLs for both reply formats. getDirections parses the text once and then picks a branch. A
 * top-level "bustime-response" key sends it to getDirectionsForSpecificAPI, which reads only
 * direction names. Any other shape goes to getDirectionsForNextbusAPI, which also fills each
 * direction's title, UI flag and ordered stop list from the route's stop catalogue. The class
 * keeps no state between calls.
 */
package com.galdatra.bus.tracker.live.free.handlers;

import com.galdatra.bus.tracker.live.free.xml.Direction;
import com.galdatra.bus.tracker.live.free.xml.Stop;
import com.galdatra.bus.tracker.live.free.xml.Ta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Handles the Directions Data
 */
public class DirectionHandler {
    public List<Direction> getDirections(String jsonData) {

        // Starts empty so that a parse failure returns an empty list rather than null.
        List<Direction> mDirectionList = new ArrayList<Direction>();
        JSONObject jsonObj = null;

        try {

            JSONParser jsonParser = new JSONParser();
            jsonObj = (JSONObject) jsonParser.parse(jsonData);


        } catch (Exception ex) {
            //here output some notice about what the error was
            System.out.println(ex);
            // Only the parse is guarded here; a missing key or a wrong type inside either branch
            // method throws out of getDirections to the caller.
            return mDirectionList;
        }
        // This wrapper key alone decides the format; its contents are not checked before
        // dispatching.
        if (jsonObj.get("bustime-response")!=null)
        {
            mDirectionList=getDirectionsForSpecificAPI(jsonObj);
        }
        else
        {
            mDirectionList=getDirectionsForNextbusAPI(jsonObj);
        }

        return mDirectionList;
    }

    private List<Direction> getDirectionsForSpecificAPI(JSONObject jsonObj)
    {
        List<Direction> mDirectionList = new ArrayList<Direction>();
        //get the response body
        JSONObject resultsJsonObj = (JSONObject) jsonObj.get("bustime-response");

        JSONArray dirs = (JSONArray) resultsJsonObj
                .get("directions");
        // Each entry's "dir" value becomes the name, and the other Direction fields stay at their
        // defaults; array order is kept.
        for (int index = 0; index < dirs.size(); index++) {
            JSONObject dirJsonObj = (JSONObject) dirs.get(index);

            Direction direction = new Direction();
            direction.setName(dirJsonObj.get("dir").toString());
            mDirectionList.add(direction);
        }
        return mDirectionList;
    }
    private List<Direction> getDirectionsForNextbusAPI(JSONObject jsonObj)
    {
        List<Direction> mDirectionList = new ArrayList<Direction>();

        // hasNoErrors only looks for a top-level "Error" key, and if it is present the method
        // returns an empty list.
        if (hasNoErrors(jsonObj)) {

             // get stops
            JSONArray stops = (JSONArray) ((JSONObject) jsonObj.get("route")).get("stop");

            // create help map which uses stop tag as key
            Map<String, Stop> stopMap = new HashMap<String, Stop>();
            // loop over stops
            for (int i = 0; i < stops.size(); i++) {
                // get current stop
                JSONObject stopJsonObj = (JSONObject) stops.get(i);
                // construct stop object
                int stopId = 0;
                // stopId is optional and defaults to 0; json-simple gives numbers as Long and text
                // as String, so going through toString handles both.
                if (stopJsonObj.get("stopId")!=null) stopId=Integer.parseInt(stopJsonObj.get("stopId").toString());
                // tag, title, lat and lon are required: a missing one throws NullPointerException,
                // and a non-numeric lat or lon throws NumberFormatException; a later stop with the
                // same tag replaces the earlier one in the map.
                Stop stop = new Stop(stopId,stopJsonObj.get("tag").toString() ,stopJsonObj
                        .get("title").toString(),
                                      Double.parseDouble(stopJsonObj.get("lat").toString()),
                                     Double.parseDouble(stopJsonObj.get("lon").toString()));
                // add stop to map with its tag as key
                stopMap.put(stopJsonObj.get("tag").toString(), stop);
            }

            //when you have one route only it is not a jsonarray it is just a json object


            JSONArray dirs ;
            // A single direction arrives as a bare object instead of an array; wrapping it lets
            // one loop handle both shapes, so one direction gives dirs.size() == 1.
            if(((JSONObject)jsonObj.get("route")).get("direction") instanceof JSONObject) {
                dirs = new JSONArray();
                dirs.add(((JSONObject)jsonObj.get("route")).get("direction"));
            }
            else {
                dirs = (JSONArray) ((JSONObject) jsonObj.get("route")).get("direction");
            }

            // loop over direction
            for (int i = 0; i < dirs.size(); i++) {
                JSONObject dirJsonObj = (JSONObject) dirs.get(i);
                // create dir object
                Direction dir = new Direction();
                // name, title and useForUI must all be present; useForUI becomes true only for the
                // text "true" in any letter case, and anything else gives false.
                dir.setName(dirJsonObj.get("name").toString());
                dir.setLongName(dirJsonObj.get("title").toString());
                dir.setUseForUI("true".equalsIgnoreCase(dirJsonObj.get("useForUI").toString()));

                // An empty name falls back to the title, so name "" with title "Inbound" gives the
                // name "Inbound".
                if (dir.getName() == null || dir.getName().equals(""))
                {
                    dir.setName(dir.getLongName());
                }

                // loop over stops belonging to direction
                List<Stop> currentStops = new ArrayList<Stop>();

                JSONArray currentStopsJsonObj = new JSONArray();
                // The same single-object wrapping as for directions, applied to this direction's
                // stop references.
                if(dirJsonObj.get("stop") instanceof JSONObject) {
                    currentStopsJsonObj.add(dirJsonObj.get("stop"));
                }
                else {
                    currentStopsJsonObj = (JSONArray) dirJsonObj.get("stop");
                }


                // Each stop reference carries only a tag, and the full Stop comes from stopMap, so
                // the catalogue loop above must run first; the direction's own stop order is kept.
                for (int j = 0; j < currentStopsJsonObj.size(); j++) {
                    // get stop
                    JSONObject currentStopJsonObj = (JSONObject) currentStopsJsonObj.get(j);
                    // look up stop object inside stop map
                    Stop stop = stopMap.get(currentStopJsonObj.get("tag").toString());
                    // add stop to list
                    if (stop!=null)
                    {
                        // Tags missing from the route's stop catalogue are dropped without notice,
                        // so a direction can end up with fewer stops, or none.
                        currentStops.add(stop);
                    }
                }

                // add stop list to dir object
                dir.setListStop(currentStops);
                // add dir object to output list
                mDirectionList.add(dir);
            }
        }


        return mDirectionList;
    }
    private boolean hasNoErrors(JSONObject jsonObj) {
        // Only the capitalised key "Error" counts; a lowercase "error" is not detected.
        return jsonObj.get("Error") == null;
    }

    public String getURL(String tag, String routeTag) {
        // Builds the routeConfig request for agency tag and route routeTag in terse form; both
        // values are appended exactly as given.
        String url = "http://webservices.nextbus.com/service/publicJSONFeed?" +
                "command=routeConfig&" +
                "a="+tag+ "&r="+routeTag+ "&terse";
        return url;
    }

    public String buildURL(Ta ta, String RouteTag)
    {
        StringBuilder url = new StringBuilder();
        // ta.getUrl() must end with "/" because the endpoint name is appended directly; a base
        // ending in "/v2/" with route "22" gives ".../v2/getdirections?rt=22&key=...&format=json".
        url.append(ta.getUrl() + "getdirections?");
        url.append("rt="+RouteTag);
        url.append("&key="+ta.getKey());
        url.append("&format=json");
        return url.toString();
    }
}
