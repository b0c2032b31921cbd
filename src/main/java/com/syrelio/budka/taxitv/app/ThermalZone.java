/*
 * Describes one thermal zone by its type, temperature text and cooling devices, and serialises it
 * to a JSON object with each cooling device nested under "cdev".
 */
package com.syrelio.budka.taxitv.app;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

class ThermalZone {

    final String temp;
    final String type;
    final List<ThermalCooling> coolingList;

    ThermalZone(String temp, String type, List<ThermalCooling> coolingList) {
        this.temp = temp;
        this.type = type;
        this.coolingList = coolingList;
    }

    JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        json.addProperty("temp", temp);
        // When the zone has no cooling devices, the key is omitted rather than written as an empty
        // array.
        if (!coolingList.isEmpty()) {
            JsonArray cooling = new JsonArray();
            for (ThermalCooling thermalCooling: coolingList) {
                cooling.add(thermalCooling.toJson());
            }
            json.add("cdev", cooling);
        }
        return json;
    }
}
