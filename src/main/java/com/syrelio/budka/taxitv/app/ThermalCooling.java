/*
 * Holds one cooling device's type, current state and maximum state as strings and turns them into
 * a JSON object under the keys "type", "cur" and "max".
 */
package com.syrelio.budka.taxitv.app;

import com.google.gson.JsonObject;

class ThermalCooling  {
    final String type;
    final String currentState;
    final String maxState;

    ThermalCooling(String type, String currentState, String maxState) {
        this.type = type;
        this.currentState = currentState;
        this.maxState = maxState;
    }

    JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        json.addProperty("cur", currentState);
        json.addProperty("max", maxState);
        return json;
    }
}
