/*
 * Parses one gathering: its id, its name, an optional design of its own and its feature list.
 * Configuration builds each feature with Feature.create, so "home" and "activity_feed" entries
 * become their subclasses. Features then finds an entry by a linear search. The id, the name and
 * the features are required, so if any of them is missing the constructor throws JSONException.
 */
package com.zenmebex.android.data.configuration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Gathering {
    private final long id;
    private final String name;
    private final AppDesign design;
    private final Configuration configuration;

    public Gathering(JSONObject json) throws JSONException {
        id = json.getLong("id");
        name = json.getString("name");
        // Null when the gathering has no design of its own.
        design = json.has("design") ? new AppDesign(json.getJSONObject("design")) : null;
        configuration = new Configuration(json.getJSONArray("features"));
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public AppDesign getDesign() {
        return design;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public static class Configuration {
        private final Features features = new Features();

        Configuration(JSONArray featuresJson) throws JSONException {
            for (int i = 0; i < featuresJson.length(); i++) {
                // Array order is kept, so when two features share a type or an id, get returns the
                // earlier one.
                features.list.add(Feature.create(featuresJson.getJSONObject(i)));
            }
        }

        public Features getFeatures() {
            return features;
        }
    }

    /**
     * The gathering's features, looked up by type or by id. Both give null when none matches.
     */
    public static class Features {
        final List<Feature> list = new ArrayList<>();

        public Feature get(String type) {
            for (Feature feature : list) {
                if (feature.getType().equals(type)) {
                    return feature;
                }
            }
            return null;
        }

        public Feature get(long id) {
            for (Feature feature : list) {
                if (feature.getId() == id) {
                    return feature;
                }
            }
            return null;
        }
    }
}
