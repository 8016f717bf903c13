// Stand-in for Google Analytics v3's Tracker (stubs/): keeps the fields set on it and drops hits.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final Map<String, String> mFields = new HashMap<String, String>();

    public void send(Map<String, String> hit) {
    }

    public void set(String key, String value) {
        mFields.put(key, value);
    }
}
