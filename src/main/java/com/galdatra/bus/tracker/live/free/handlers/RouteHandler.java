/*
 * Parses a route-list JSON reply into Route objects tagged with their agency, and builds the
 * matching request URLs. getRoutes parses once and dispatches on the "bustime-response" key. That
 * format reads rt/rtnm pairs from a "routes" array, while the other reads tag/title from a "route"
 * value that may be either an array or a single object. Every Route gets ta.getTag() as its
 * agency, so ta must not be null. A static selectedTa, set and read through static accessors, is
 * shared by every caller.
 */
package com.galdatra.bus.tracker.live.free.handlers;

import com.galdatra.bus.tracker.live.free.xml.Route;
import com.galdatra.bus.tracker.live.free.xml.Ta;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class RouteHandler {

    /**
     * Static, so one value is shared by all RouteHandler instances and stays until it is replaced.
     */
    private static Ta selectedTa;

    public List<Route> getRoutes(String jsonData, Ta ta)
    {
        List<Route> mRotuteList = new ArrayList<Route>();

        JSONObject jsonObj = null;

        try {

            JSONParser jsonParser = new JSONParser();
            jsonObj = (JSONObject) jsonParser.parse(jsonData);


        } catch (Exception ex) {
            //here output some notice about what the error was
            System.out.println(ex);
            // A parse failure returns an empty list; errors inside the branch methods are not
            // caught here.
            return mRotuteList;
        }
        if (jsonObj.get("bustime-response")!=null)
        {
            mRotuteList = getRoutesForSpecificAPI(jsonObj, ta);
        }
        else {

            mRotuteList = getRoutesForNextbusAPI(jsonObj, ta);
        }
        return  mRotuteList;
    }

    private List<Route> getRoutesForSpecificAPI(JSONObject jsonObj, Ta ta)
    {
        List<Route> mRotuteList = new ArrayList<Route>();
        //get the response body
        JSONObject resultsJsonObj = (JSONObject) jsonObj.get("bustime-response");

        //here we have our routes
        JSONArray rts = (JSONArray)resultsJsonObj.get("routes");

        // No error key is checked in this format, so a reply without a "routes" array leaves rts
        // null and this loop throws.
        for (int j = 0; j < rts.size(); j++)
        {
            JSONObject routeJsonObj = (JSONObject)rts.get(j);
            mRotuteList.add(new Route(routeJsonObj.get("rt").toString()
                    , routeJsonObj.get("rtnm").toString(), ta.getTag()));
        }

        return  mRotuteList;
    }


    private List<Route> getRoutesForNextbusAPI(JSONObject jsonObj, Ta ta)
    {
        List<Route> mRotuteList = new ArrayList<Route>();
        //use jsonArray
        if(jsonObj.get("route") instanceof JSONArray) {
            //here we have our routes
            JSONArray rts = (JSONArray) jsonObj.get("route");

            for (int j = 0; j < rts.size(); j++) {
                JSONObject routeJsonObj = (JSONObject) rts.get(j);
                mRotuteList.add(new Route(routeJsonObj.get("tag").toString(), routeJsonObj.get("title").toString(), ta.getTag()));
            }
        }
        else{
            //use jsonObject
            JSONObject routeJsonObj = (JSONObject) jsonObj.get("route");
            // If "route" is absent, routeJsonObj is null and this line throws
            // NullPointerException.
            mRotuteList.add(new Route(routeJsonObj.get("tag").toString(), routeJsonObj.get("title").toString(), ta.getTag()));
        }

        return  mRotuteList;
    }

    public String getURL(String agency) {
        String url = "http://webservices.nextbus.com/service/publicJSONFeed?" +
                "command=routeList&" +
                "a=" + agency;
        return url;
    }

    public String buildURL(Ta ta)
    {
        // The base URL must end with "/" because "getroutes" is appended directly.
        return ta.getUrl() + "getroutes?key="  + ta.getKey() + "&format=json";
    }

    public static void setSelectedTa(Ta selectedTa) {
        RouteHandler.selectedTa = selectedTa;
    }

    public static Ta getSelectedTa() {
        return selectedTa;
    }
}
