/*
 * Turns a vehicle-location JSON reply into a list of Vehicle objects, and builds the request URLs
 * for both formats. getVehicles parses the text and dispatches on the "bustime-response" key. That
 * format is read by getVehicleDataFromSpecificAPI, which copies id, route, position and heading
 * for every entry. The other format is read field by field in getVechile and filtered to
 * predictable vehicles. Parsing and both branches sit in one try, so any failure returns null
 * rather than an empty list.
 */
package com.galdatra.bus.tracker.live.free.handlers;

import android.support.annotation.NonNull;

import com.galdatra.bus.tracker.live.free.xml.Ta;
import com.galdatra.bus.tracker.live.free.xml.Vehicle;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Handles the vehicle data
 */
public class VehicleHandler {
    public List<Vehicle> getVehicles(String jsonData) {

        // This list is returned empty, not null, when the reply has no vehicles.
        List<Vehicle> mVechilList =  new ArrayList<Vehicle>();

        JSONObject jsonObj = null;

        try {

            JSONParser jsonParser = new JSONParser();
            jsonObj = (JSONObject) jsonParser.parse(jsonData);

            if (jsonObj.get("bustime-response")!=null)
            {
                // Any exception thrown in this branch method is caught below and turns the whole
                // result into null.
                mVechilList=getVehicleDataFromSpecificAPI(jsonObj);
            }
            else {

                // can return multiple vehicles for specific rout
                if (jsonObj.get("vehicle") instanceof JSONObject) {
                    // A single vehicle arrives as a bare object; it is kept only if
                    // isPredictable() returns true after getVechile has filled it.
                    Vehicle vechile = getVechile((JSONObject) jsonObj.get("vehicle"));
                    //I will only add predicatbale vechiles
                    if (vechile.isPredictable()) mVechilList.add(vechile);
                } else {
                    // A reply with no "vehicle" key casts null here, skips the loop and returns
                    // the empty list.
                    JSONArray vehicles = (JSONArray) jsonObj.get("vehicle");
                    // no vehicles in the response
                    if (vehicles != null) {
                        for (int i = 0; i < vehicles.size(); i++) {
                            // The same predictable filter is applied to each array element, and
                            // array order is kept.
                            Vehicle vechile = getVechile((JSONObject) vehicles.get(i));

                            //I will only add predictable vecthiles
                            if (vechile.isPredictable()) {
                                mVechilList.add(vechile);
                            }
                        }

                    }
                }
            }


        } catch (Exception ex) {
            //here output some notice about what the error was
            System.out.println(ex);
            // The caller gets null for bad JSON or a malformed field, which is distinct from the
            // empty list returned when there are no vehicles.
            return null;
        }


        return mVechilList;
    }

    @NonNull
    private Vehicle getVechile(JSONObject vechile)
    {
        // Every field is optional, and an absent key leaves the Vehicle default; a present but
        // non-numeric number throws NumberFormatException, which getVehicles turns into null.
        Vehicle v = new Vehicle();
        if (vechile.get("id"  )!= null) v.setVid(vechile.get("id").toString());
        if (vechile.get("routeTag" )!= null) v.setRouteName(vechile.get("routeTag").toString());
        if (vechile.get("dirTag"  )!= null) v.setDir(vechile.get("dirTag").toString());
        if (vechile.get("lat"  )!= null) v.setLat(Double.parseDouble(vechile.get("lat").toString()));
        if (vechile.get("lon"  )!= null) v.setLon(Double.parseDouble(vechile.get("lon").toString()));
        if (vechile.get("secsSinceReport" )!= null) v.setSecSinceReport(Integer.parseInt(vechile.get("secsSinceReport").toString()));
        // Only "true" in any letter case marks the vehicle predictable; any other text gives
        // false.
        if (vechile.get("predictable"   )!= null) v.setPredictable("true".equalsIgnoreCase(vechile.get("predictable").toString()));
        // heading is parsed as an int, so "90" works but "90.5" throws.
        if (vechile.get("heading")!= null) v.setHeading(Integer.parseInt(vechile.get("heading").toString()));
        if (vechile.get("speedKmHr")!= null) v.setSpeedKM(Double.parseDouble(vechile.get("speedKmHr").toString()));

        return  v;
    }

    private List<Vehicle> getVehicleDataFromSpecificAPI(JSONObject jsonObj)
    {
        List<Vehicle> mVechilList =  new ArrayList<Vehicle>();
        JSONObject resultsJsonObj = (JSONObject) jsonObj.get("bustime-response");

        // A lowercase "error" key in this format gives an empty list.
        if (resultsJsonObj.get("error")==null){

            // If this array is missing, vehicles is null and the loop throws, which getVehicles
            // turns into null.
            JSONArray vehicles = (JSONArray) resultsJsonObj
                    .get("vehicle");

            for (int index = 0; index < vehicles.size(); index++) {
                JSONObject vehicle = (JSONObject) vehicles.get(index);

                Vehicle v = new Vehicle();
                if (vehicle.get("vid") != null)
                    v.setVid(vehicle.get("vid").toString());
                if (vehicle.get("rt") != null)
                    v.setRouteName(vehicle.get("rt").toString() );
                if (vehicle.get("lat") != null)
                    v.setLat(Double.parseDouble(vehicle.get("lat").toString()));
                if (vehicle.get("lon") != null)
                    v.setLon(Double.parseDouble(vehicle.get("lon").toString()));
                if (vehicle.get("hdg" )!= null)
                    v.setHeading(Integer.parseInt(vehicle.get("hdg").toString()));

                // This format has no predictable filter, so every entry is added, while direction,
                // speed and report age stay unset.
                mVechilList.add(v);
            }
        }

        return  mVechilList;
    }

    public String getURL(String tag, String routeTag) {
        // tag and routeTag are appended exactly as given.
        String url = "http://webservices.nextbus.com/service/publicJSONFeed?" +
                "command=vehicleLocations&" +
                "a="+tag+ "&r="+routeTag+ "&t=0";
        return url;
    }

     public String  buildURL (Ta ta, String routeTag)
     {
         StringBuilder urlb = new StringBuilder();
         // The base URL must end with "/" because "getvehicles" is appended directly.
         urlb.append(ta.getUrl() + "getvehicles");
         urlb.append("?rt="+routeTag);
         urlb.append("&key="+ta.getKey());
         urlb.append("&format=json");
         return  urlb.toString();
     }
}
