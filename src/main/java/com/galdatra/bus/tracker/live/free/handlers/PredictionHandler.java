package com.galdatra.bus.tracker.live.free.handlers;

import com.galdatra.bus.tracker.live.free.xml.Prediction;
import com.galdatra.bus.tracker.live.free.xml.Ta;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Handles the predictions data
 */
public class PredictionHandler {
    /**
     * Reads predictions from either feed, chosen by the presence of "bustime-response". In the
     * NextBus reply, "predictions" is an object for one route at the stop, an array when several
     * routes serve it, or absent.
     */
    public List<Prediction> getPredictions(String jsonData) {

        List<Prediction> mPredictionList = new ArrayList<Prediction>();

        JSONObject jsonObj = null;

        try {

            JSONParser jsonParser = new JSONParser();
            jsonObj = (JSONObject) jsonParser.parse(jsonData);


        } catch (Exception ex) {
            //here output some notice about what the error was
            System.out.println(ex);
            return mPredictionList;
        }


        if (jsonObj.get("bustime-response")!=null)
        {
            mPredictionList=getPredictionsFromSpecificAPI(jsonObj);
        }
        else {

            //this if to determine if we have predictions in this response
            if ((jsonObj.get("predictions") instanceof JSONObject) || jsonObj.get("predictions") == null) {
                //if we have multiple predictions for one route for example takoma metro with different routes
                //it will repeat predictions and prediction so we will need to tell what is the route , stop and this will mean that we have only predictions not predictions and prediction

                //get the data from the object
                JSONObject predictionsJson = (JSONObject) jsonObj.get("predictions");

                // In the single-object case, only a lone direction whose "prediction" is an array
                // is read. Any other shape leaves the list empty.
                if (predictionsJson != null && predictionsJson.get("direction") instanceof JSONObject) {

                    JSONObject dir = (JSONObject) predictionsJson.get("direction");
                    if (dir != null && dir.get("prediction") instanceof JSONArray) {
                        addDataToPredictionsList(mPredictionList, predictionsJson, dir);
                    }
                }
            } else {
                //here we have predictions and predictions
                JSONArray predictions = (JSONArray) jsonObj.get("predictions");

                for (int index = 0; index < predictions.size(); index++) {
                    //here we have special case if we have a no prediction to say this data no predicition
                    JSONObject predictionsJson = (JSONObject) predictions.get(index);
                    // Entries carrying "dirTitleBecauseNoPredictions" have no arrivals. Entries
                    // whose "direction" is not a single object are skipped too.
                    if (predictionsJson.get("dirTitleBecauseNoPredictions") != null ||
                            !(predictionsJson.get("direction") instanceof JSONObject))
                        continue;

                    //Here we have predictionsJson but do we have prediction oject
                    JSONObject dir = (JSONObject) predictionsJson.get("direction");
                    // An array of predictions goes through the shared helper. A lone prediction
                    // object is read inline below, and that path sets no direction title.
                    if (dir != null && !(dir.get("prediction") instanceof JSONObject)) {
                        addDataToPredictionsList(mPredictionList, predictionsJson, dir);
                    } else {
                        Prediction prediction = new Prediction();

                        //here we will consider that this data relates to route ==> if you need to modify it should be pretty easy
                        prediction.setRouteName(predictionsJson.get("routeTitle").toString());
                        prediction.setRouteNO(predictionsJson.get("routeTag").toString());

                        prediction.setStopName(predictionsJson.get("stopTitle").toString());
                        prediction.setStopNumber(predictionsJson.get("stopTag").toString());

                        JSONObject pre = (JSONObject) dir.get("prediction");
                        prediction.setApprochTime(Long.parseLong(pre.get("epochTime").toString()));
                        prediction.setSeconds(Integer.parseInt(pre.get("seconds").toString()));
                        prediction.setMinutes(Integer.parseInt(pre.get("minutes").toString()));
                        boolean isDepature = "true".equalsIgnoreCase(pre.get("isDeparture").toString());
                        prediction.setDepature(isDepature);
                        prediction.setVechile(pre.get("vehicle").toString());

                        mPredictionList.add(prediction);
                    }
                }
            }
        }

        return mPredictionList;

    }

    /**
     * Appends one Prediction per array element. Route, stop and direction title are copied from
     * the enclosing objects onto each one. Every field read must be present, and the numeric ones
     * parseable, or the exception reaches the caller.
     */
    private void addDataToPredictionsList(List<Prediction> mPredictionList, JSONObject predictionsJson, JSONObject dir) {
        //here we get the predictions array
        JSONArray predictionArray = (JSONArray) dir.get("prediction");

        for (int j = 0; j < predictionArray.size(); j++) {
            Prediction prediction = new Prediction();
            prediction.setRouteName(predictionsJson.get("routeTitle").toString());
            prediction.setRouteNO(predictionsJson.get("routeTag").toString());
            prediction.setStopName(predictionsJson.get("stopTitle").toString());
            prediction.setStopNumber(predictionsJson.get("stopTag").toString());
            prediction.setRouteDir(dir.get("title").toString());

            JSONObject pre = (JSONObject) predictionArray.get(j);
            prediction.setApprochTime(Long.parseLong(pre.get("epochTime").toString()));
            prediction.setSeconds(Integer.parseInt(pre.get("seconds").toString()));
            prediction.setMinutes(Integer.parseInt(pre.get("minutes").toString()));
            boolean isDepature = "true".equalsIgnoreCase(pre.get("isDeparture").toString());
            prediction.setDepature(isDepature);
            prediction.setVechile(pre.get("vehicle").toString());

            mPredictionList.add(prediction);
        }
    }

    /**
     * Reads the bustime reply. An "error" key yields an empty list. Only route number, stop,
     * direction, vehicle and minutes are set; route name, arrival time and seconds are not.
     */
    private List<Prediction> getPredictionsFromSpecificAPI(JSONObject jsonObj)
    {
        List<Prediction> predections = new ArrayList<Prediction>();
        //get the response body
        JSONObject resultsJsonObj = (JSONObject) jsonObj.get("bustime-response");

        if (resultsJsonObj.get("error")==null)
        {


            JSONArray prds = (JSONArray) resultsJsonObj
                    .get("prd");
            for (int index = 0; index < prds.size(); index++) {
                JSONObject prdJsonObj = (JSONObject) prds.get(index);

                Prediction prediction = new Prediction();
                //here we will consider that this data relates to route ==> if you need to modify it should be pretty easy
                prediction.setRouteNO(prdJsonObj.get("rt").toString());
                prediction.setStopName(prdJsonObj.get("stpnm").toString());
                prediction.setStopNumber(prdJsonObj.get("stpid").toString());
                prediction.setRouteDir(prdJsonObj.get("rtdir").toString());
                prediction.setVechile(prdJsonObj.get("vid").toString());
                String countdown = prdJsonObj.get("prdctdn").toString();


                // the countdown may be a text such as "DUE" instead of a number
                if(countdown.matches ("^?\\d+\\.?\\d*$")) {
                    // Only numeric countdowns set minutes, so text such as "DUE" leaves them
                    // unset. The int cast truncates, e.g. "7.9" becomes 7.
                    prediction.setMinutes((int) Double.parseDouble(countdown));
                }

                predections.add(prediction);
            }
        }

        return predections;
    }

    /**
     * With forAllRoutes the routeTag parameter is omitted. The stop is always sent as stopId.
     */
    public String getURL(boolean forAllRoutes, String agancey, String stopTag, String routeTag)
    {
        String url = "";
        if (forAllRoutes)
        {
             url = "http://webservices.nextbus.com/service/publicJSONFeed?" +
                    "command=predictions&" +
                    "a="+ agancey +"&stopId="+ stopTag;
        }
        else
        {
             url = "http://webservices.nextbus.com/service/publicJSONFeed?" +
                    "command=predictions&" +
                    "a="+ agancey +"&stopId="+stopTag + "&routeTag=" + routeTag ;
        }

        return  url;

    }

    /**
     * This builds a bustime getpredictions request. When withRoute is false, no rt parameter is
     * appended. Values are not URL-encoded.
     */
    public String buildURL( Ta ta,boolean withRoute,String stpid, String route )
    {
        StringBuilder urlb = new StringBuilder();
        urlb.append(ta.getUrl());
        urlb.append("getpredictions" );
        urlb.append("?key="+ta.getKey() );
        urlb.append("&stpid="+stpid);

        if (withRoute)
        {
            urlb.append("&rt="+route);
        }

        urlb.append("&format=json");
        return urlb.toString();

    }

}
