/*
 * Implements IGeoScreenAPI with fixed, local answers and makes no network calls. Where a method
 * invokes its callback, it does so synchronously on the calling thread before returning. Each
 * callback gets either a null result with GeoScreenAPIError.Unknown() or a result with a null
 * error. So settings, events, media lists and reboot time always fail, while the stream list and
 * the current time succeed. The token and status getters report an available token, an unblocked
 * API and permission to send, so code that checks them first goes ahead with its request.
 */
package com.syrelio.budka.taxitv.app;

import com.google.gson.JsonObject;
import com.syrelio.budka.taxitv.interfaces.IGeoScreenAPI;
import com.syrelio.budka.taxitv.interfaces.IGeoScreenAPICallback;
import com.syrelio.budka.taxitv.models.AppSettings;
import com.syrelio.budka.taxitv.models.Event;
import com.syrelio.budka.taxitv.models.GeoScreenAPIError;
import com.syrelio.budka.taxitv.models.GeoStream;
import com.syrelio.budka.taxitv.models.GeoStreamListResponse;
import com.syrelio.budka.taxitv.models.MediaListResponse;
import com.syrelio.budka.taxitv.models.RebootTimeResponse;
import com.syrelio.budka.taxitv.models.SentEventsResponse;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

public class GeoScreenAPIMock implements IGeoScreenAPI {

  /**
   * Takes the error path at once; parameters is never read, so callers only ever reach their
   * failure handling for settings.
   */
  public void getSettings(JsonObject parameters, IGeoScreenAPICallback<AppSettings> callback) {

    callback.onCompleted(null, GeoScreenAPIError.Unknown());
  }

  /**
   * Neither the events nor the minimal level are looked at; nothing is filtered or queued, and the
   * caller is told the send failed.
   */
  public void sendEvents(List<Event> events, Event.Level minimalLevelToSend,
                         IGeoScreenAPICallback<SentEventsResponse> callback) {

    callback.onCompleted(null, GeoScreenAPIError.Unknown());
  }

  /**
   * Returns without touching the callback, so no completion is delivered for this call.
   */
  public void updateDeviceInfo(JsonObject parameters, IGeoScreenAPICallback<Void> callback) {


  }

  /**
   * Like updateDeviceInfo, delivers no completion and stores nothing, so getAccessToken keeps
   * returning the same fixed value afterwards.
   */
  public void acquireAccessToken(String accessToken, JsonObject deviceInfo, IGeoScreenAPICallback<AppSettings> callback) {

  }

  public void resetAccessToken() {

  }

  /**
   * A new list is built on every call, so one caller's changes to it do not reach later calls.
   */
  public void getGeoStreams(IGeoScreenAPICallback<GeoStreamListResponse> callback) {

    List<GeoStream> geoStreams = new ArrayList<>();
    // Twenty-one streams with ids 1 to 21 in ascending order; the boolean argument is true only
    // for ids 1, 10, 11 and 20.
    geoStreams.add(new GeoStream(1, "NYC", "https://media.example/files/channels/nyc1.png", true));
    geoStreams.add(new GeoStream(2,"SPA", "https://media.example/files/channels/spa.png", false));
    geoStreams.add(new GeoStream(3, "Summer Vibes", "https://media.example/files/channels/summer_vibes.png", false));
    geoStreams.add(new GeoStream(4, "Yoga", "https://media.example/files/channels/yoga.png", false));
    geoStreams.add(new GeoStream(5, "Health Lifestyle", "https://media.example/files/channels/healthy_lifestyle.png", false));
    geoStreams.add(new GeoStream(6, "Taste of Italy", "https://media.example/files/channels/taste_of_italy.png", false));
    geoStreams.add(new GeoStream(7, "Thanksgiving", "https://media.example/files/channels/thanksgiving.png", false));
    geoStreams.add(new GeoStream(8, "Summer Time", "https://media.example/files/channels/summertime.png", false));
    geoStreams.add(new GeoStream(9, "Halloween", "https://media.example/files/channels/halloween.png", false));
    geoStreams.add(new GeoStream(10, "Wellness", "https://media.example/files/channels/wellness.png", true));
    geoStreams.add(new GeoStream(11, "Sushi Bar", "https://media.example/files/channels/sushi_bar.png", true));
    geoStreams.add(new GeoStream(12, "Taste of Mexico", "https://media.example/files/channels/taste_of_mexico.png", false));
    geoStreams.add(new GeoStream(13, "Ocean Vibes", "https://media.example/files/channels/ocean_vibes.png", false));
    geoStreams.add(new GeoStream(14, "Food Heaven", "https://media.example/files/channels/food_heaven.png", false));
    geoStreams.add(new GeoStream(15, "Pizzeria", "https://media.example/files/channels/pizzeria.png", false));
    geoStreams.add(new GeoStream(16, "Taste of Asia", "https://media.example/files/channels/taste_of_asia.png", false));
    geoStreams.add(new GeoStream(17, "Beauty", "https://media.example/files/channels/beauty.png", false));
    geoStreams.add(new GeoStream(18, "Flowers Bloom", "https://media.example/files/channels/flowers_bloom.png", false));
    geoStreams.add(new GeoStream(19, "Nature", "https://media.example/files/channels/nature.png", false));
    geoStreams.add(new GeoStream(20, "Fall Vibes", "https://media.example/files/channels/fall_vibes.png", true));
    geoStreams.add(new GeoStream(21, "Florida", "https://media.example/files/channels/florida.png", false));

    // Success path: a non-null response carrying the list and the location name, with a null
    // error.
    callback.onCompleted(new GeoStreamListResponse(geoStreams, "Demo Location"), null);
  }

  public void getMediaList(List<Integer> ids, String geometriaName, final IGeoScreenAPICallback<MediaListResponse> callback) {
    callback.onCompleted(null, GeoScreenAPIError.Unknown());
  }

  public String getSessionURL(String mediaURL) {
    return "";
  }

  public void updateDeviceToken() {

  }

  public String getAccessToken() {
    return "mock-token";
  }

  public boolean isAccessTokenAvailable() {
    return true;
  }

  public void getRebootTime(IGeoScreenAPICallback<RebootTimeResponse> callback) {
    callback.onCompleted(null, GeoScreenAPIError.Unknown());
  }

  public void getCurrentTime(IGeoScreenAPICallback<Long> callback) {
    // Succeeds with the fixed long 100 and no error; the value is not read from any clock.
    callback.onCompleted(100l, null);
  }

  public boolean isAPIBlocked() {
    return false;
  }

  public boolean canSendRequests() {
    return true;
  }

  /**
   * No error is ever kept, because the methods above create their Unknown errors per call without
   * storing them.
   */
  public GeoScreenAPIError getLastAPIError() {
    return null;
  }

  public OkHttpClient okhttpClient(String encodedPassedToken) {
    return null;
  }
}
