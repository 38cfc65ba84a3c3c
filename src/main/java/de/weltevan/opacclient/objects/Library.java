package de.weltevan.opacclient.objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The configuration of one library: its names and place, the catalogue system ("api") and that
 * system's settings ("data"). fromJSON and toJSON read and write the same keys.
 */
public class Library {

    /**
     * The name this library is read under, not a JSON key: toJSON does not write it, so fromJSON
     * must be given it again.
     */
    private String ident;
    private String id;
    private String api;
    private String city;
    private String title;
    private String displayName;
    private String information;
    private String country;
    private String state;
    private String noticeText;
    private String plusStoreUrl;
    private JSONObject data;
    private double[] geo;
    /**
     * Not part of the JSON; it starts at 0 and toJSON drops it.
     */
    private float geo_distance;
    private long libraryId;
    private int versionRequired;
    private boolean accountSupported;
    private boolean plusRequired;
    private boolean supportContract;
    private boolean active;

    /**
     * Reads a library configuration; keys that are missing take empty or false values, and a
     * missing "geo" leaves the library without coordinates.
     */
    public static Library fromJSON(String ident, JSONObject input) throws JSONException {
        Library library = new Library();
        library.ident = ident;
        // Falls back to the ident when "_id" is missing, so every library read here has an id.
        library.id = input.optString("_id", ident);
        // The only required key: getString throws JSONException when it is missing, and no Library
        // is returned.
        library.api = input.getString("api");
        library.city = input.optString("city");
        library.title = input.optString("title");
        library.displayName = input.optString("displayname");
        library.information = input.optString("information");
        library.country = input.optString("country");
        library.state = input.optString("state");
        library.noticeText = input.optString("_notice_text");
        library.plusStoreUrl = input.optString("_plus_store_url");
        library.data = input.optJSONObject("data");
        // A missing or non-object "data" becomes an empty object, so getData is never null after
        // fromJSON.
        if (library.data == null) {
            library.data = new JSONObject();
        }
        JSONArray geo = input.optJSONArray("geo");
        // Only a two-element array is taken; any other length leaves geo null. getDouble throws
        // when an element is not a number.
        if (geo != null && geo.length() == 2) {
            library.geo = new double[]{geo.getDouble(0), geo.getDouble(1)};
        }
        // Missing numbers read as 0 and missing booleans as false.
        library.libraryId = input.optLong("library_id");
        library.versionRequired = input.optInt("_version_required");
        library.accountSupported = input.optBoolean("account_supported");
        library.plusRequired = input.optBoolean("_plus_required");
        library.supportContract = input.optBoolean("_support_contract");
        library.active = input.optBoolean("_active");
        return library;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("_id", id);
        json.put("api", api);
        json.put("city", city);
        json.put("title", title);
        json.put("displayname", displayName);
        json.put("information", information);
        json.put("country", country);
        json.put("state", state);
        json.put("_notice_text", noticeText);
        json.put("_plus_store_url", plusStoreUrl);
        // JSONObject.put with a null value removes the key, so a null field is left out instead of
        // written as null.
        json.put("data", data);
        // Written only when present, so a library without coordinates comes back from fromJSON
        // still without them.
        if (geo != null) {
            json.put("geo", new JSONArray().put(geo[0]).put(geo[1]));
        }
        json.put("library_id", libraryId);
        json.put("_version_required", versionRequired);
        json.put("account_supported", accountSupported);
        json.put("_plus_required", plusRequired);
        json.put("_support_contract", supportContract);
        json.put("_active", active);
        return json;
    }

    public String getIdent() {
        return ident;
    }

    /**
     * The catalogue system, which selects the backend.
     */
    public String getApi() {
        return api;
    }

    public JSONObject getData() {
        return data;
    }

    /**
     * Latitude and longitude, or null when the library has no coordinates.
     */
    public double[] getGeo() {
        return geo;
    }

    /**
     * The distance to the user set by the last sort by distance, in metres.
     */
    public float getGeo_distance() {
        return geo_distance;
    }

    public void setGeo_distance(float geo_distance) {
        this.geo_distance = geo_distance;
    }

    public String getTitle() {
        return title;
    }

    public String getCity() {
        return city;
    }

    public String getInformation() {
        return information;
    }

    public String getDisplayName() {
        return displayName;
    }
}
