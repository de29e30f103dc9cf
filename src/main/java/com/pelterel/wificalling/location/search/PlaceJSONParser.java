package com.pelterel.wificalling.location.search;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads a geocoding reply ({"results":[{"formatted_address":..,"geometry":{"location":
 * {"lat":..,"lng":..}}}],..}).
 */
public class PlaceJSONParser {

    /**
     * One map per result: "address", and "lat"/"lng" when the result has a location. Throws
     * when there is no results array.
     */
    public List<HashMap<String, String>> parseAddress(JSONObject json) throws JSONException {
        List<HashMap<String, String>> places = new ArrayList<HashMap<String, String>>();
        JSONArray results = json.getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            JSONObject result = results.getJSONObject(i);
            HashMap<String, String> place = new HashMap<String, String>();
            place.put("address", result.getString("formatted_address"));
            JSONObject geometry = result.optJSONObject("geometry");
            JSONObject location = geometry == null ? null : geometry.optJSONObject("location");
            if (location != null) {
                place.put("lat", location.getString("lat"));
                place.put("lng", location.getString("lng"));
            }
            places.add(place);
        }
        return places;
    }
}
