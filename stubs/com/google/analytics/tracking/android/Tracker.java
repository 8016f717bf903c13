// Stand-in for Google Analytics v3's Tracker (stubs/): drops the fields set on it and the hits.
package com.google.analytics.tracking.android;

import java.util.Map;

public class Tracker {
    public void send(Map<String, String> hit) {
    }

    public void set(String key, String value) {
    }
}
