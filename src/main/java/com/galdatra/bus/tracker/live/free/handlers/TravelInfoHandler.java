/*
 * Reads a distance-matrix style JSON reply and returns the first origin-destination pair as a
 * LocationInfo. It holds both addresses, the distance and duration texts, the caller's type label
 * and the element status. A top-level status other than "OK" gives null, and so does any parse or
 * lookup failure.
 */
package com.galdatra.bus.tracker.live.free.handlers;

import com.galdatra.bus.tracker.live.free.xml.LocationInfo;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class TravelInfoHandler {

    public LocationInfo getTravelInfo(String jsonData, String type)
    {

        JSONObject jsonObj = null;

        try {

            JSONParser jsonParser = new JSONParser();
            jsonObj = (JSONObject) jsonParser.parse(jsonData);

            // A missing "status" throws NullPointerException, which the catch below turns into
            // null.
            if (jsonObj.get("status").equals("OK")) {
                //get origin address
                JSONArray origin_addresses = (JSONArray) jsonObj.get("origin_addresses");
                // Only index 0 of each array is read; any extra origins, destinations or elements
                // are ignored.
                String origin = (String) origin_addresses.get(0);

                //destination address
                JSONArray destination_addresses = (JSONArray) jsonObj.get("destination_addresses");
                String destination = (String) destination_addresses.get(0);


                JSONArray all_rows = (JSONArray) jsonObj.get("rows");

                JSONObject first_row = (JSONObject) all_rows.get(0);
                JSONArray all_elements_Array = (JSONArray) first_row.get("elements");


                JSONObject element = (JSONObject) all_elements_Array.get(0);

                JSONObject duration = (JSONObject) element.get("duration");
                JSONObject distance = (JSONObject) element.get("distance");

                String status = (String) element.get("status");

                // An element can lack distance or duration; those become null instead of throwing,
                // and the element's own status is passed on so the caller can tell why.
                return new LocationInfo(origin, destination, distance == null ? null : (String) distance.get("text"), duration == null ? null : (String) duration.get("text"),type,status);


            }
        } catch (Exception ex) {
            //here output some notice about what the error was
            System.out.println(ex);
        }
        return  null;
    }
}
