/*
 * Bundles the thermal zones read at one timestamp and serialises them as a JSON object whose
 * "zones" array holds each zone's own toJson output, in list order.
 */
package com.syrelio.budka.taxitv.app;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

class ThermalInfo {
    final List<ThermalZone> zones;
    final long timestamp;

    ThermalInfo(List<ThermalZone> zones, long timestamp) {
        this.zones = zones;
        this.timestamp = timestamp;
    }

    JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("timestamp", timestamp);
        JsonArray zones = new JsonArray();
        for (ThermalZone zone: this.zones) {
            zones.add(zone.toJson());
        }
        json.add("zones", zones);
        return json;
    }
}
