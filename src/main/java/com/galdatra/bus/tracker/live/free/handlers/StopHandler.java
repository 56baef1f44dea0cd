/*
 * Parses the stops of one route and direction from a "bustime-response" JSON reply into Stop
 * objects, and builds the getstops URL that requests them. Unlike the other handlers it reads only
 * that wrapped format. A static selectedTa field with static accessors is shared by all callers.
 */
package com.galdatra.bus.tracker.live.free.handlers;

import com.galdatra.bus.tracker.live.free.xml.Stop;
import com.galdatra.bus.tracker.live.free.xml.Ta;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Handles the stops data
 */
public class StopHandler {

    private static Ta selectedTa;
    public List<Stop> getStops(String jsonData, Ta ta)
    {
        //create empty stop result
        List<Stop> mStopList= new ArrayList<Stop>();

        JSONObject jsonObj = null;

        try {

            JSONParser jsonParser = new JSONParser();
            jsonObj = (JSONObject) jsonParser.parse(jsonData);


        } catch (Exception ex) {
            //here output some notice about what the error was
            System.out.println(ex);
            // A parse failure gives an empty list.
            return mStopList;
        }

        // The wrapper is not checked for; a reply without it leaves resultsJsonObj null, and the
        // next line throws.
        JSONObject resultsJsonObj = (JSONObject) jsonObj.get("bustime-response");

        // A lowercase "error" key gives an empty list.
        if (resultsJsonObj.get("error")==null) {
            JSONArray jsonArray = (JSONArray) resultsJsonObj.get("stops");
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject stpJsonObj = (JSONObject) jsonArray.get(i);
                // stpid serves as both the numeric id and the tag, so it must be an integer
                // string: "1234" gives id 1234 and tag "1234".
                mStopList.add(new Stop(Integer.parseInt(stpJsonObj.get("stpid").toString()), stpJsonObj.get("stpid").toString(), stpJsonObj.get("stpnm").toString(),Double.parseDouble(stpJsonObj.get("lat").toString()),Double.parseDouble(stpJsonObj.get("lon").toString())));
            }
        }

        return  mStopList;
    }

    public String buildURL(Ta ta,String rt,String dir)
    {

        StringBuilder url = new StringBuilder();
        // The base URL must end with "/" because the endpoint name is appended directly.
        url.append(ta.getUrl() + "getstops?");
        url.append("rt="+rt);
        url.append("&dir="+dir);
        url.append("&key="+ta.getKey());
        url.append("&format=json");
        return url.toString();
    }

    public static void setSelectedTa(Ta selectedTa) {
        StopHandler.selectedTa = selectedTa;
    }

    public static Ta getSelectedTa() {
        return selectedTa;
    }
}
