/*
 * Keeps each library's search fields in a private SharedPreferences file, as one JSON array string
 * per library ident. saveSearchFields writes each field's id, name, visibility, meaning, data and
 * a type tag, and getSearchFields rebuilds the fields from these in the same order. The tag tells
 * only checkbox, dropdown and text apart, so any other field kind comes back as a text field, with
 * advanced read as false.
 */
package de.weltevan.opacclient.storage;

import android.content.Context;
import android.content.SharedPreferences;

import de.weltevan.opacclient.searchfields.CheckboxSearchField;
import de.weltevan.opacclient.searchfields.DropdownSearchField;
import de.weltevan.opacclient.searchfields.SearchField;
import de.weltevan.opacclient.searchfields.TextSearchField;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The search fields read from each library's catalogue, by library ident, as JSON.
 */
public class SearchFieldDataSource {

    private final SharedPreferences prefs;

    public SearchFieldDataSource(Context context) {
        prefs = context.getSharedPreferences("search_fields", Context.MODE_PRIVATE);
    }

    /**
     * True once fields have been saved for this ident, even if the saved list was empty.
     */
    public boolean hasSearchFields(String ident) {
        return prefs.contains(ident);
    }

    public void clearSearchFields(String ident) {
        prefs.edit().remove(ident).apply();
    }

    public void saveSearchFields(String ident, List<SearchField> fields) throws JSONException {
        JSONArray json = new JSONArray();
        for (SearchField field : fields) {
            // org.json drops a key whose value is null, so a field without a meaning or data has
            // no such key in its entry.
            JSONObject item = new JSONObject().put("id", field.getId())
                    .put("name", field.getDisplayName()).put("visible", field.isVisible())
                    .put("meaning", field.getMeaning() != null ? field.getMeaning().name() : null)
                    .put("data", field.getData());
            // Any field that is neither a checkbox nor a dropdown is tagged text, a
            // BarcodeSearchField included.
            if (field instanceof CheckboxSearchField) {
                item.put("type", "checkbox");
            } else if (field instanceof DropdownSearchField) {
                JSONArray options = new JSONArray();
                for (DropdownSearchField.Option option
                        : ((DropdownSearchField) field).getDropdownValues()) {
                    // Each option becomes a two-element array, key first and shown value second,
                    // which is the order the reader below expects.
                    options.put(new JSONArray().put(option.getKey()).put(option.getValue()));
                }
                item.put("type", "dropdown").put("options", options);
            } else {
                item.put("type", "text");
            }
            json.put(item);
        }
        prefs.edit().putString(ident, json.toString()).apply();
    }

    public List<SearchField> getSearchFields(String ident) throws JSONException {
        // An ident with nothing saved reads as "[]" and yields an empty list.
        JSONArray json = new JSONArray(prefs.getString(ident, "[]"));
        List<SearchField> fields = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject item = json.getJSONObject(i);
            String id = item.getString("id");
            String name = item.optString("name");
            SearchField field;
            // An entry without a type throws JSONException, and an unknown type falls through to a
            // text field.
            switch (item.getString("type")) {
                case "checkbox":
                    field = new CheckboxSearchField(id, name, false);
                    break;
                case "dropdown":
                    List<DropdownSearchField.Option> options = new ArrayList<>();
                    JSONArray values = item.getJSONArray("options");
                    for (int j = 0; j < values.length(); j++) {
                        options.add(new DropdownSearchField.Option(
                                values.getJSONArray(j).getString(0),
                                values.getJSONArray(j).getString(1)));
                    }
                    field = new DropdownSearchField(id, name, false, options);
                    break;
                default:
                    // A rebuilt text field uses its display name as the hint, and halfWidth,
                    // freeSearch and number are all false.
                    field = new TextSearchField(id, name, false, false, name, false, false);
            }
            // getBoolean throws when "visible" is missing, so each entry needs the key that
            // saveSearchFields always writes.
            field.setVisible(item.getBoolean("visible"));
            // A meaning saved as null left no key, so the field's meaning stays null; a name the
            // enum lacks makes valueOf throw IllegalArgumentException.
            if (item.has("meaning")) {
                field.setMeaning(SearchField.Meaning.valueOf(item.getString("meaning")));
            }
            // optJSONObject gives null when "data" is absent, so a field saved without data
            // returns without it.
            field.setData(item.optJSONObject("data"));
            fields.add(field);
        }
        return fields;
    }
}
