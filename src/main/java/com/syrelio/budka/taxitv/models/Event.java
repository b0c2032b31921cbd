/*
 * Event record whose five string fields are never null right after construction, with nested Type
 * and Level enums that convert from strings. Type.get and Level.get scan a fixed array and fall
 * back to Unknown, and each Level carries a numeric code that moreOrEqual uses to order severity.
 */
package com.syrelio.budka.taxitv.models;

public class Event {

  public String eventId;
  public String dateCreated;
  public String sessionId;
  public String title;
  public String description;
  public final Type type;
  public final Level level;
  /**
   * Final, like type and level, while the string fields stay public and mutable, so they can be
   * set back to null after validate has run.
   */
  public final int dbEventId;

  public Event(int dbEventId,
               String eventId,
               String sessionId,
               Type type,
               Level level,
               String title,
               String description,
               String dateCreated) {
    this.dbEventId = dbEventId;
    this.eventId = eventId;
    this.sessionId = sessionId;
    this.dateCreated = dateCreated;
    this.level = level;
    this.type = type;
    this.title = title;
    this.description = description;
    // Must run after the assignments; if it ran earlier, null arguments would overwrite the empty
    // defaults.
    validate();
  }

  /**
   * Replaces null with "" in eventId, dateCreated, sessionId, title and description; type and
   * level are kept as passed in, which may be null.
   */
  private void validate() {
    if (eventId == null) {
      eventId = "";
    }
    if (dateCreated == null) {
      dateCreated = "";
    }
    if (sessionId == null) {
      sessionId = "";
    }
    if (title == null) {
      title = "";
    }
    if (description == null) {
      description = "";
    }
  }

  @Override
  public String toString() {
    // Because of validate, the string null checks only matter if a field was reassigned to null
    // later. Levels print by their text, for example "Event { dbEventId = 5, level = warn, title =
    // ...". Every part, including the last, ends with a comma.
    return "Event {" +
            " dbEventId = " + dbEventId + "," +
            (level != null ? " level = " + level + "," : "") +
            (title != null ? " title = " + title + "," : "") +
            (sessionId != null ? " sessionId = " + sessionId + "," : "") +
            (dateCreated != null ? " dateCreated = " + dateCreated + "," : "") +
            (type != null ? " type = " + type + "," : "") +
            (eventId != null ? " eventId = " + eventId + "," : "") +
            (description != null ? " description = " + description + "," : "");
  }

  public enum Type {

    GeoScreenApp("GeoScreenApp"),
    MediaService("MediaService"),
    ContentLoader("ContentLoader"),
    SyncService("SyncService"),
    GeoScreenAPI("GeoScreenAPI"),
    MainActivity("MainActivity"),
    AppSettings("AppSettings"),
    AppAutoUpdater("AppAutoUpdater"),
    DataStorage("DataStorage"),
    MediaItem("MediaItem"),
    SamsungUtils("SamsungUtils"),
    HTMLView("HTMLView"),
    MediaContentController("MediaContentController"),
    SystemInfoProvider("SystemInfoProvider"),
    HDMIController("HDMIController"),
    FileCacheProvider("FileCacheProvider"),
    Unknown("Unknown");

    /**
     * Lookup table for get; it holds all 17 constants, though not in declaration order, and a
     * constant left out of it would resolve to Unknown.
     */
    private static final Type[] allTypes = { GeoScreenApp, MediaService,
            ContentLoader, SyncService, MainActivity, AppSettings, AppAutoUpdater, DataStorage,
            MediaItem, GeoScreenAPI, SamsungUtils, HTMLView, MediaContentController, SystemInfoProvider,
            FileCacheProvider, HDMIController, Unknown };

    /**
     * Exact, case-sensitive text match: "SyncService" gives SyncService, while "syncservice" or
     * null gives Unknown.
     */
    public static Type get(String s) {
      for (Type t : allTypes) {
        if (t.toString().equals(s)) {
          return t;
        }
      }
      return Unknown;
    }

    private final String text;

    private Type(String text) {
      this.text = text;
    }

    @Override
    public String toString() {
      return this.text;
    }
  };

  public enum Level {

    Unknown("unknown", 0),
    Trace("trace", 1),
    Info("info", 2),
    Warning("warn", 3),
    Error("error", 4);

    /**
     * Lookup table for get; its order differs from the code order but it covers all five
     * constants.
     */
    private static final Level[] allLevels = {
            Level.Unknown,
            Level.Error,
            Level.Warning,
            Level.Info,
            Level.Trace
    };

    /**
     * Compares codes: Error (4) against Warning (3) gives true, Trace (1) against Info (2) gives
     * false. A null argument throws NullPointerException.
     */
    public static boolean moreOrEqual(Level level1, Level level2) {
      return level1.code >= level2.code;
    }

    /**
     * Matches the lowercase text, not the constant name: "warn" gives Warning, while "Warning"
     * gives Unknown.
     */
    public static Level get(String s) {
      if (s == null) {
        return Unknown;
      }
      for (Level l : allLevels) {
        if (l.toString().equals(s)) {
          return l;
        }
      }
      return Unknown;
    }

    private final String text;
    private final int code;

    private Level(String text, int code) {
      this.text = text;
      this.code = code;
    }

    @Override
    public String toString() {
      return this.text;
    }
  };
}
