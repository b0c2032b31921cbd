/*
 * Event logging contract: four level-specific shortcuts take a title and a text description, while
 * dispatch takes an explicit level and a JSON payload. A minimum level and a boot id are
 * configurable, and eventLevelMoreOrEqualMinLevel compares a level against that minimum.
 */
package com.syrelio.budka.taxitv.interfaces;

import com.google.gson.JsonObject;
import com.syrelio.budka.taxitv.models.Event;

public interface IEventService {

  void info(Event.Type type, String title, String description);

  void trace(Event.Type type, String title, String description);

  void error(Event.Type type, String title, String description);

  void warn(Event.Type type, String title, String description);

  void dispatch(Event.Level level, Event.Type type, String title, JsonObject json);

  void setMinEventLevel(String level);

  void setBootID(String bootID);

  boolean eventLevelMoreOrEqualMinLevel(Event.Level level);
}
