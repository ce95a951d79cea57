// Stand-in for the Facebook Android SDK 3.x (sign-in service, not rebuilt): a person as the Graph
// requests return it.
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser {

    private final JSONObject properties;

    public GraphUser(JSONObject properties) {
        this.properties = properties;
    }

    public String getId() {
        return properties.optString("id", null);
    }

    public String getName() {
        return properties.optString("name", null);
    }

    /** The named property, or null if the person has none. */
    public Object getProperty(String name) {
        return properties.opt(name);
    }
}
