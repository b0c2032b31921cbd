/*
 * Client contract for the remote GeoScreen service, covering access token acquisition, device
 * info, settings, media lists, geo streams, event upload, server time and reboot time. Each remote
 * call reports through IGeoScreenAPICallback with a GeoScreenAPIError, and getLastAPIError exposes
 * the most recent error. okhttpClient builds an OkHttp client for a given access token, and
 * isAPIBlocked and canSendRequests let callers check whether requests should go out at all.
 */
package com.syrelio.budka.taxitv.interfaces;

import com.google.gson.JsonObject;
import com.syrelio.budka.taxitv.models.AppSettings;
import com.syrelio.budka.taxitv.models.Event;
import com.syrelio.budka.taxitv.models.GeoScreenAPIError;
import com.syrelio.budka.taxitv.models.GeoStreamListResponse;
import com.syrelio.budka.taxitv.models.MediaListResponse;
import com.syrelio.budka.taxitv.models.RebootTimeResponse;
import com.syrelio.budka.taxitv.models.SentEventsResponse;

import java.util.List;

import okhttp3.OkHttpClient;

public interface IGeoScreenAPI {

  /**
   * Intent action string for the forced-logout case; senders and receivers must match on this
   * constant's value.
   */
  String ForceLogoutErrorCodeIntent = "geoscreenAPIForceLogoutErrorCodeIntent";

  boolean isAPIBlocked();

  boolean canSendRequests();

  boolean isAccessTokenAvailable();

  void resetAccessToken();

  String getAccessToken();

  OkHttpClient okhttpClient(String accessToken);

  String getSessionURL(String sessionID);

  GeoScreenAPIError getLastAPIError();

  void acquireAccessToken(String deviceToken, JsonObject deviceInfo, IGeoScreenAPICallback<AppSettings> callback);

  void updateDeviceInfo(JsonObject info, IGeoScreenAPICallback<Void> callback);

  void getSettings(JsonObject deviceInfo, IGeoScreenAPICallback<AppSettings> callback);

  void getMediaList(List<Integer> streamIDs, String lastMediaSessionID, IGeoScreenAPICallback<MediaListResponse> callback);

  void getGeoStreams(IGeoScreenAPICallback<GeoStreamListResponse> callback);

  void sendEvents(List<Event> events, Event.Level level, IGeoScreenAPICallback<SentEventsResponse> callback);

  void getCurrentTime(IGeoScreenAPICallback<Long> callback);

  void getRebootTime(IGeoScreenAPICallback<RebootTimeResponse> callback);

  void updateDeviceToken();
}
