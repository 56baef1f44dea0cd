/*
 * Builds the list of transit agencies. Agencies parsed from an agency-list JSON reply come first,
 * followed by a fixed set of agencies reached through bustime-style base URLs. getTa finds an
 * entry in such a list by tag, and getURL gives the URL of the agency-list request. The fixed
 * entries carry their own base URL and key, which the other handlers' buildURL methods read back.
 */
package com.galdatra.bus.tracker.live.free.handlers;

import com.galdatra.bus.tracker.live.free.xml.Ta;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class TAHandler {

    public List<Ta> getAllTa(String jsonData)
    {
        // Everything, including adding the fixed entries, runs inside this try, so any failure
        // returns null rather than a partial list.
        try {
            List<Ta> mTAList = new ArrayList<Ta>();
            JSONParser jsonParser = new JSONParser();

            JSONObject jsonobj = (JSONObject) jsonParser.parse(jsonData);
            // Each "agency" element needs tag, title and regionTitle; a missing one throws, and
            // the whole call then yields null.
            JSONArray agencies = (JSONArray) jsonobj.get("agency");

            for (int index = 0; index < agencies.size(); index++) {
                JSONObject taJsonObj = (JSONObject) agencies.get(index);

                Ta ta = new Ta();
                ta.setTag(taJsonObj.get("tag").toString());
                ta.setTitle(taJsonObj.get("title").toString());
                ta.setRegionTitle(taJsonObj.get("regionTitle").toString());
                mTAList.add(ta);
            }

            // The fixed agencies come after the parsed ones, so getTa returns the parsed entry
            // when a tag appears in both.
            mTAList.addAll(addSpeciaficTas());

            return mTAList;
        }
        catch (Exception e)
        {
            System.out.println(e);
        }
        return null;

    }
    /**
     * Each call builds new Ta objects, so changing one returned list does not affect another.
     */
    public  List<Ta> addSpeciaficTas()
    {
        List<Ta> mTAList = new ArrayList<Ta>();
        //I think i should read from a xml file instead of coding it like this
        Ta cta = new Ta("CTA","Chicago Transsit","Chicago Transsit","http://www.ctabustracker.com/bustime/api/v2/", "YOUR_CTA_API_KEY",true);
        mTAList.add(cta);
        // The variable cta is reused for each agency; each new Ta is added before the variable is
        // reassigned. Every base URL here ends in "/", which the buildURL methods rely on.
        cta = new Ta("CARTA","Charleston Area Regional Transportation Authority","Charleston Area Regional Transportation Authority","http://bustracker.gocarta.org/bustime/api/v2/", "YOUR_CARTA_API_KEY",true );
        mTAList.add(cta);
        cta = new Ta("PSTA","Pinellas Suncoast Transit Authority","Pinellas Suncoast Transit Authority","http://ridepsta.net/bustime/api/v2/", "YOUR_PSTA_API_KEY",true);
        mTAList.add(cta);
        cta = new Ta("OSU","Ohio State University","Ohio State University","http://www.trip.osu.edu/bustime/api/v2/", "YOUR_OSU_API_KEY",true);
        mTAList.add(cta);
        cta = new Ta("WRTA","Worcester Regional Transit Authority","Worcester Regional Transit Authority","http://bustracker.therta.com/bustime/api/v2/", "YOUR_WRTA_API_KEY",true);
        mTAList.add(cta);
        cta = new Ta("CDTA","Capital District Transportation Authority","Capital District Transportation Authority","http://bustime.cdta.org/bustime/api/v2/", "YOUR_CDTA_API_KEY",true);
        mTAList.add(cta);
        cta = new Ta("MCTS","Milwaukee County Transit System","Milwaukee County Transit System","http://realtime.ridemcts.com/bustime/api/v2/", "YOUR_MCTS_API_KEY",true);
        mTAList.add(cta);
        return mTAList;
    }

    public Ta getTa(String tag, List<Ta> mTAList)
    {
        // A linear scan where the first match wins; the tag comparison is case-sensitive.
        for ( Ta ta : mTAList)
        {
            if (ta.getTag().equals(tag))
            {
                return ta;
            }
        }
        // Returns null when no tag matches, including for an empty list.
        return null;
    }

    public String getURL() {
        String url = "http://webservices.nextbus.com/service/publicJSONFeed?" +
                  "command=agencyList";
        return url;
    }


}
