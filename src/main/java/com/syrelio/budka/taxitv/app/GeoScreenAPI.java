/*
 * An HTTP client for the device's backend API. Each public call builds a request through
 * buildAPIRequest, which adds the device token, access token and session id as query parameters.
 * makeAPICall then sends it asynchronously with OkHttp, wrapped in CallWithTimeout. It reads the
 * body on the network thread, then posts parsing, error tracking, conversion and the callback to
 * the main looper. A JSON reply carrying a "code" key is an error: it is stored in lastAPIError,
 * which isAPIBlocked and canSendRequests consult. The access token only counts as available once
 * acquireAccessToken's settings request returns settings.
 */
package com.syrelio.budka.taxitv.app;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.syrelio.budka.taxitv.R;
import com.syrelio.budka.taxitv.interfaces.IGeoScreenAPI;
import com.syrelio.budka.taxitv.interfaces.IGeoScreenAPICallback;
import com.syrelio.budka.taxitv.interfaces.IGeoScreenApp;
import com.syrelio.budka.taxitv.models.AppSettings;
import com.syrelio.budka.taxitv.models.Event;
import com.syrelio.budka.taxitv.models.GeoScreenAPIError;
import com.syrelio.budka.taxitv.models.GeoStream;
import com.syrelio.budka.taxitv.models.GeoStreamListResponse;
import com.syrelio.budka.taxitv.models.MediaItem;
import com.syrelio.budka.taxitv.models.MediaListResponse;
import com.syrelio.budka.taxitv.models.RebootTimeResponse;
import com.syrelio.budka.taxitv.models.SentEventsResponse;
import com.syrelio.budka.taxitv.utils.CallWithTimeout;
import com.syrelio.budka.taxitv.utils.Utils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class GeoScreenAPI implements IGeoScreenAPI {

    /**
     * Content type of every JSON request body built in buildAPIRequest.
     */
    static final MediaType MediaTypeJson = MediaType.parse("application/json; charset=utf-8");
    private final static String TAG = "GeoStreamAPI";
    /**
     * The API server; the system property points a run on another machine at its own server.
     */
    public final static String APIURLProperty = "taxitv.api.url";
    /**
     * Base URL used when the system property above is unset. HttpUrl.get throws
     * IllegalArgumentException if the chosen value is not a valid http or https URL.
     */
    private final static String DefaultAPIURL = "https://api-host.example/";

    private final IGeoScreenApp app;
    private final OkHttpClient okhttpDefaultClient;
    /**
     * Response handling and callbacks are posted here, so callers get results on the main thread
     * rather than on OkHttp's worker threads.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set from the last parsed reply. It is replaced when a reply has a "code" key and cleared by
     * a reply without one. Transport failures and unparseable bodies leave it as it was.
     */
    private GeoScreenAPIError lastAPIError = null;
    private String accessToken;
    private String deviceToken;
    private Boolean forceSSLCheck;
    /**
     * Gates canSendRequests. It is true at construction only for a stored non-empty token, and is
     * later set only by a successful acquireAccessToken.
     */
    private boolean isAccessTokenAvailable;

    public GeoScreenAPI(IGeoScreenApp app, boolean bForceSSLCheck) {
        this.app = app;
        this.forceSSLCheck = bForceSSLCheck;

        // callTimeout caps the whole call at 30 seconds, including retries and redirects. The
        // other three cap each connect, read and write step at 10 seconds.
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder()
                .callTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS);

        okhttpDefaultClient = httpClientBuilder.build();
        // Raises OkHttp's per-host concurrency limit from its default of 5, since every call goes
        // to the same API host.
        okhttpDefaultClient.dispatcher().setMaxRequestsPerHost(64);

        accessToken = app.dataStorage().getAccessToken();
        deviceToken = app.dataStorage().getDeviceToken();
        this.isAccessTokenAvailable = (accessToken != null && !accessToken.isEmpty());
    }

    public void setForceSSLCheck(Boolean bForceSSLCheck) {
        this.forceSSLCheck = bForceSSLCheck;
    }

    /**
     * Requests are allowed only with an available token and no blocking error. A stale
     * non-blocking error does not prevent sending.
     */
    public boolean canSendRequests() {
        return (isAccessTokenAvailable && (null == this.lastAPIError || !this.lastAPIError.isAPIBlocked()));
    }

    public boolean isAPIBlocked() {
        return (null != this.lastAPIError && this.lastAPIError.isAPIBlocked());
    }

    public boolean isAccessTokenAvailable() {
        return isAccessTokenAvailable;
    }

    public GeoScreenAPIError getLastAPIError() {
        return lastAPIError;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void updateDeviceToken() {
        // Only an empty cached token is reloaded from storage. A non-empty token is kept even if
        // storage now holds a different one.
        if (deviceToken.isEmpty()) {
            deviceToken = app.dataStorage().getDeviceToken();
        }
        Log.d(TAG, "updateDeviceToken: " + deviceToken);
    }

    /**
     * Afterwards, requests send the literal "empty" as access_token, and canSendRequests stays
     * false until acquireAccessToken succeeds again.
     */
    public void resetAccessToken() {
        accessToken = "";
        isAccessTokenAvailable = false;
    }

    @NonNull
    public String getSessionURL(@NonNull String url) {
        // An empty URL is returned untouched, so no bare session query is produced.
        if (url.isEmpty())
            return url;
        final String sessionId = app.appSessionId();
        final String session =
                "device_token=" + ((deviceToken.isEmpty()) ? "empty" : deviceToken) +
                        "&access_token=" + ((accessToken.isEmpty()) ? "empty" : accessToken) +
                        "&sessionId=" + ((sessionId.isEmpty()) ? "empty" : sessionId);
        final String encodedURL = Utils.getEncodedURL( session );
        int lastQuestionIndex = url.lastIndexOf("?");
        if( lastQuestionIndex >= 0 ) {
            if(  lastQuestionIndex == (url.length() - 1) ) {
                return  url + encodedURL;
            }
            return  url + "&" + encodedURL;
        }
        return    url + "?" + encodedURL;
    }

    @NonNull
    private List<Event> filterEventsByLevel(
            @NonNull List<Event> events,
            @NonNull Event.Level level) {
        // Keeps the input order and leaves the given list unchanged; an empty input yields an
        // empty list.
        List<Event> filteredEvents = new ArrayList<>();
        for (int i = 0; i < events.size(); i++) {
            if (Event.Level.moreOrEqual(events.get(i).level, level)) {
                filteredEvents.add(events.get(i));
            }
        }
        return filteredEvents;
    }

    public void acquireAccessToken(@NonNull String token,
                                   @NonNull JsonObject context,
                                   @NonNull IGeoScreenAPICallback<AppSettings> callback) {
        // The token must be in place before getSettings, because buildAPIRequest reads accessToken
        // when it builds the URL.
        this.accessToken = token;
        getSettings(context, (appSettings, error) -> {
            // Only settings returned by the server mark the token as usable. An error, or a reply
            // whose settings array is missing or empty (converted to null), leaves
            // isAccessTokenAvailable as it was.
            if (null != appSettings) {
                isAccessTokenAvailable = true;
            }
            callback.onCompleted(appSettings, error);
        });
    }

    public void updateDeviceInfo(@NonNull JsonObject info, @NonNull IGeoScreenAPICallback<Void> callback) {
        Request request = buildAPIRequest("v1/device-info", "POST", null, info);
        makeAPICall(request, (r, error) -> {
            if (null == error) {
                info("UpdateDeviceInfo is succeed", info);
                callback.onCompleted(null, null);
            } else {
                callback.onCompleted(null, error);
            }
        }, (json) -> null);
    }

    public void getSettings(@NonNull JsonObject context,
                            @NonNull IGeoScreenAPICallback<AppSettings> callback) {
        Request request = buildAPIRequest("v1/setting", "POST", null, context);
        // convertToAppSettings may return null with no error when the settings array is missing or
        // empty.
        makeAPICall(request, callback, this::convertToAppSettings);
    }

    public void sendEvents(@NonNull List<Event> events,
                           @NonNull Event.Level minLevel,
                           @NonNull IGeoScreenAPICallback<SentEventsResponse> callback) {
        JsonArray json_events = new JsonArray();
        // Only events at or above minLevel go into the bulk payload.
        List<Event> eventsToSend = filterEventsByLevel(events, minLevel);
        for (int i = 0; i < eventsToSend.size(); i++) {
            Event event = eventsToSend.get(i);
            JsonObject json = new JsonObject();
            json.addProperty("id", event.eventId);
            json.addProperty("device_db_id", event.dbEventId);
            json.addProperty("session_id", event.sessionId);
            json.addProperty("type", event.type.toString());
            json.addProperty("level", event.level.toString());
            json.addProperty("title", event.title);
            json.addProperty("description", event.description);
            json.addProperty("date_created", event.dateCreated);
            json_events.add(json);
        }
        final int sentEventsCount = json_events.size();
        // When nothing passes the filter, no request is made and the callback runs synchronously
        // on the caller's thread, not via the main handler.
        if (sentEventsCount <= 0) {
            callback.onCompleted(new SentEventsResponse(events, 0), null);
            return;
        }
        JsonObject params = new JsonObject();
        params.add("bulk", json_events);
        Request request = buildAPIRequest("v1/event/create", "POST", null, params);
        // The response is built from the local count, not from the server's reply. It gets the
        // whole input list, including events below minLevel, with the number actually sent.
        makeAPICall(request, callback, json -> new SentEventsResponse(events, sentEventsCount));
    }

    /**
     * Every request goes to the API server (https by default) with format and session parameters.
     * Empty tokens or session id are sent as the literal "empty". Extra query params with a null
     * or empty key or value are dropped, so an empty contentHash sends no "cache-hash".
     */
    @NonNull
    private Request buildAPIRequest(@NonNull String path,
                                    @NonNull String method,
                                    @Nullable Map<String, String> params,
                                    @Nullable JsonObject json) {

        // The session id is read fresh on each request, while the tokens come from this object's
        // fields.
        final String sessionId = app.appSessionId();

        // addPathSegments splits the path on slashes, so "v1/geo-stream/list" becomes three
        // segments under the base URL.
        HttpUrl.Builder b = HttpUrl.get(System.getProperty(APIURLProperty, DefaultAPIURL)).newBuilder()
                .addPathSegments(path)
                .addQueryParameter("_format", "json")
                .addQueryParameter("device_token", (deviceToken.isEmpty()) ? "empty" : deviceToken)
                .addQueryParameter("access_token", (accessToken.isEmpty()) ? "empty" : accessToken)
                .addQueryParameter("sessionId", (sessionId.isEmpty()) ? "empty" : sessionId);
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Because entries with a null or empty key or value are dropped, getMediaList with
                // an empty contentHash sends no cache-hash parameter.
                if (key != null && !key.isEmpty() && value != null && !value.isEmpty()) {
                    b.addQueryParameter(entry.getKey(), entry.getValue());
                }
            }
        }

        RequestBody body = null;
        // OkHttp rejects a null body for POST and any body for GET. Every POST caller here passes
        // JSON, and every GET caller passes null.
        if (json != null) {
            body = RequestBody.create(MediaTypeJson, json.toString());
        }
        return new Request.Builder()
                .url(b.build())
                .method(method, body)
                .build();
    }

    public void getGeoStreams(@NonNull IGeoScreenAPICallback<GeoStreamListResponse> callback) {
        Request request = buildAPIRequest("v1/geo-stream/list", "GET", null, null);
        makeAPICall(request, callback, this::convertToGeoStreamListResponse);
    }

    public void getMediaList(@NonNull List<Integer> geoStreamIds,
                             @NonNull String contentHash,
                             @NonNull IGeoScreenAPICallback<MediaListResponse> callback) {
        // The stream ids are sent as a JSON number array under "stream_list".
        JsonArray ar = new JsonArray();
        for (Integer id : geoStreamIds) {
            ar.add(new JsonPrimitive(id));
        }
        JsonObject postData = new JsonObject();
        postData.add("stream_list", ar);
        Request request = buildAPIRequest("v1/media",
                "POST",
                Collections.singletonMap("cache-hash", contentHash),
                postData);
        // The request hash is captured so the converter can tell an unchanged media set from a new
        // one.
        makeAPICall(request, callback, json -> convertToMediaListResponse(contentHash, json));
    }

    public void getRebootTime(@NonNull IGeoScreenAPICallback<RebootTimeResponse> callback) {
        Request r = buildAPIRequest("v1/budka", "GET", null, null);
        makeAPICall(r, callback, this::convertToRebootTimeResponse);
    }


    private <T> void makeAPICall(@NonNull Request request,
                                 IGeoScreenAPICallback<T> callback,
                                 JsonResponseConverter<T> converter) {
        // The URL argument does not affect which client is used; all calls share the one
        // configured client.
        Call call = okhttpClient(request.url().toString()).newCall(request);
        final String path = request.url().encodedPath();
        new CallWithTimeout(call).enqueue(new Callback() {
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // The body is read on the OkHttp thread because string() does blocking I/O. A
                // missing body or a read failure leaves it empty.
                String string = "";
                try {
                    if (response.body() != null) {
                        string = response.body().string();
                    }
                } catch (final Throwable e) {
                    mainHandler.post(() -> warn("Exception: " + path + " failed to get response body as string", Utils.getStackTrace(e)));
                }
                final String final_string = string;
                mainHandler.post(() -> {
                    JsonObject result = null;
                    try {
                        // Gson returns null for an empty string. A body that is not a JSON object
                        // throws, and result stays null; either way the call ends as an error.
                        result = new Gson().fromJson(final_string, JsonObject.class);
                    } catch (final Throwable e) {
                        warn("Exception: " + path + " failed to parse response as json", Utils.getStackTrace(e));
                    }

                    Log.d(TAG, "api call " + path + " response: " + ((result != null) ? result.toString() : ""));
                    // This step runs before conversion so that lastAPIError and the force-logout
                    // broadcast are updated even when no callback is given.
                    boolean status = updateLastAPIError(result);

                    if (callback != null) {
                        T v = null;
                        try {
                            if( status ) {
                                // The converter runs only for replies without a "code" key. If it
                                // throws, the call is downgraded to an error.
                                v = converter.convert(result);
                            }
                        } catch (final Throwable e) {
                            warn("Exception: " + path + " failed to convert json response to domain model", Utils.getStackTrace(e));
                            status = false;
                        }
                        // The callback gets either a value with a null error or a null value with
                        // an error. A converter that returns null on success yields null for both.
                        callback.onCompleted(status ? v : null, status ? null : convertToAPIError(result));
                    }
                });
            }

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                mainHandler.post(() -> {
                    // Transport failures are only logged here; they do not touch lastAPIError, so
                    // they never mark the API as blocked.
                    requestToServerFailed(e, path);
                    if (callback != null) {
                        callback.onCompleted(null, convertToAPIError(null));
                    }
                });
            }
        });
    }

    @Override
    public void getCurrentTime(@NonNull final IGeoScreenAPICallback<Long> callback) {
        Request request = buildAPIRequest("v1/time/now-utc", "GET", null, null);
        // A reply without "milli" gives 0 rather than an error.
        makeAPICall(request, callback, json -> Utils.getOptionalLong( json, "milli", 0L ));
    }

    /*
     * Returns the client used for all API calls
     * */
    public OkHttpClient okhttpClient(@NonNull String path) {
        return okhttpDefaultClient;
    }

    private boolean updateLastAPIError(JsonObject json) {
        if (null == json) {
            return false;
        }
        // The mere presence of "code" marks an error, whatever its value. An unlisted value is
        // stored as UnknownError.
        if (json.has("code")) {
            lastAPIError = convertToAPIError(json);
            // The app is used as the Context for LocalBroadcastManager. Receivers registered for
            // this action hear of a forced logout whichever request caused it.
            if (lastAPIError.code == GeoScreenAPIError.Code.ForceLogout) {
                Intent intent = new Intent("geoscreenAPIForceLogoutErrorCodeIntent");
                LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
            }
            return false;
        } else {
            lastAPIError = null;
            return true;
        }
    }

    private GeoScreenAPIError convertToAPIError(JsonObject obj) {
        // A missing object or code falls back to -1, which like every unlisted value takes the
        // default branch. For example, code 4 becomes PaymentIsRequired and code 9 becomes
        // UnknownError.
        int error_code = Utils.getOptionalInt(obj, "code", -1);
        switch (error_code) {
            case 2:
                return new GeoScreenAPIError(GeoScreenAPIError.Code.AccessTokenNotFound, app.getString(R.string.reg_token_not_found));
            case 3:
                return new GeoScreenAPIError(GeoScreenAPIError.Code.AccessTokenAlreadyUsed, app.getString(R.string.reg_token_already_used));
            case 4:
                return new GeoScreenAPIError(GeoScreenAPIError.Code.PaymentIsRequired, app.getString(R.string.payment_is_required));
            case 5:
                return new GeoScreenAPIError(GeoScreenAPIError.Code.GeoStreamForbidden, app.getString(R.string.geo_stream_forbidden));
            case 6:
                return new GeoScreenAPIError(GeoScreenAPIError.Code.DeviceNotSupported, app.getString(R.string.device_not_supported));
            case 7:
                return new GeoScreenAPIError(GeoScreenAPIError.Code.NonRootDeviceForbidden, app.getString(R.string.device_is_not_rooted));
            case 8:
                return new GeoScreenAPIError(GeoScreenAPIError.Code.AppTooOld, app.getString(R.string.app_update_required));
            case 666:
                return new GeoScreenAPIError(GeoScreenAPIError.Code.ForceLogout, app.getString(R.string.force_logout));
            default:
                return new GeoScreenAPIError(GeoScreenAPIError.Code.UnknownError, app.getString(R.string.default_error));
        }
    }

    private MediaListResponse convertToMediaListResponse(String mediaContentHash, JsonObject json) {
        String hash = Utils.getOptionalString(json, "cache-hash");
        // A matching non-empty hash means the client already has this content. The response is
        // flagged unchanged with null media and playback lists, and no arrays are parsed.
        if (mediaContentHash != null && !mediaContentHash.isEmpty() && mediaContentHash.equals(hash)) {
            return  new MediaListResponse(true, hash,null, null);
        }
        // Gson's getAsJsonArray throws if "media" is present but not an array; makeAPICall catches
        // that and reports a failed call.
        JsonArray jsonArray = json.getAsJsonArray("media");
        if (null == jsonArray) {
            warn("Media array is null at mediaLoaded(JsonObject json)", "");
            return null;
        }
        List<MediaItem> mediaList = convertToMediaList(jsonArray);
        // A list left empty after invalid items are dropped is treated like a missing one, and
        // null is returned.
        if( mediaList == null || mediaList.size() <= 0 ) {
            return null;
        }
        JsonArray playbackList = null;
        try {
            // A non-array playback_list only logs a warning and becomes null, so the media list is
            // still delivered.
            playbackList = json.getAsJsonArray("playback_list");
        } catch( final Throwable e ) {
            warn("Exception - cannot get playback_list from json", Utils.getStackTrace(e));
        }
        return new MediaListResponse(false, hash, mediaList, playbackList);
    }

    private GeoStreamListResponse convertToGeoStreamListResponse(JsonObject json) {
        List<GeoStream> geoStreams = new ArrayList<>();
        String title = Utils.getOptionalString(json, "full_name");
        JsonArray jsonArray = json.getAsJsonArray("stream_list");
        // A missing or empty stream_list is not an error; the caller gets an empty list with the
        // "full_name" title.
        if( jsonArray == null ) {
            info("Got null for geo stream_list from server", "");
            return new GeoStreamListResponse(geoStreams, title);
        } else if( jsonArray.size() == 0 ) {
            info("Got empty geo array from server", "");
            return new GeoStreamListResponse(geoStreams, title);
        }
        for (int i = 0; i < jsonArray.size(); i++) {
            // getAsJsonObject throws for a non-object element, which aborts the whole conversion
            // and is reported by makeAPICall as a failed call.
            JsonObject obj = jsonArray.get(i).getAsJsonObject();
            if (null != obj) {
                geoStreams.add(new GeoStream(Utils.getOptionalInt(obj,"id"),
                        Utils.getOptionalString(obj,"name"),
                        Utils.getOptionalString(obj, "geo_stream_img_url"),
                        Utils.getOptionalBoolean(obj, "show_in_slider")));
            } else {
                warn("GeoStream json object is null at convertToGeoStreamListResponse(JsonObject result)",
                        "Following item couldn't be convert to JsonObject: " + jsonArray.get(i).toString());
            }
        }
        return new GeoStreamListResponse(geoStreams, title);
    }

    @Nullable
    private AppSettings convertToAppSettings(JsonObject json) {
        JsonArray jsonArray = json.getAsJsonArray("settings");
        // A missing device_id defaults to 0, and a missing timestamp defaults to -1.
        final int device_id = Utils.getOptionalInt(json, "device_id",0);
        final long timestamp = Utils.getOptionalLong(json, "timestamp", -1l );
        if (jsonArray == null) {
            warn("Settings array is null at settingsLoaded(JsonObject result)",
                    "Couldn't get settings from json response: " + json);
            return null;
        } else if (jsonArray.size() == 0) {
            warn("Settings array is empty at settingsLoaded(JsonObject result)",
                    "Couldn't get settings from json response: " + json);
            return null;
        }

        return new AppSettings(app.eventService(), jsonArray, device_id, timestamp);
    }

    private RebootTimeResponse convertToRebootTimeResponse(JsonObject json) {
        return new RebootTimeResponse(Utils.getOptionalInt(json, "reboot_timestamp"));
    }

    private void requestToServerFailed(Exception e, String nameOfMethod) {
        // Common network failures are logged at trace level; anything else is logged as a warning.
        // OkHttp's socket and call timeouts are InterruptedIOException subclasses, so they land in
        // the timeout branch.
        if (e instanceof UnknownHostException) {
            trace("UnknownHostException at " + nameOfMethod + "()", Utils.getStackTrace(e));
        } else if (e instanceof TimeoutException || e instanceof InterruptedIOException) {
            trace("TimeoutException at " + nameOfMethod + "()", Utils.getStackTrace(e));
        } else if (e instanceof SocketException) {
            trace("SocketException at " + nameOfMethod + "()", Utils.getStackTrace(e));
        } else {
            warn("Exception: " + nameOfMethod + " is failed", Utils.getStackTrace(e));
        }
    }

    private List<MediaItem> convertToMediaList(JsonArray jsonArray) {
        List<MediaItem> mediaList = new ArrayList<>();
        // An empty array returns an empty list, which convertToMediaListResponse then turns into a
        // null response.
        if (jsonArray.size() == 0) {
            info("Got empty media list from server", "");
            return mediaList;
        }
        for (int i = 0; i < jsonArray.size(); i++) {
            JsonObject obj = jsonArray.get(i).getAsJsonObject();
            if (null != obj) {
                MediaItem item = new MediaItem(app.eventService(), obj);
                // Items failing isValid are dropped with a warning listing the supported
                // extensions, so the list may be shorter than the array.
                if (item.isValid()) {
                    mediaList.add(item);
                } else {
                    warn("Invalid media at mediaLoaded(JsonObject result)", item + "\n" +
                            "id should be != 0 and type should be != None\n" +
                            "App support following video extensions: " + Arrays.toString(MediaItem.supportedVideoExtensions) +
                            "App support following image extensions: " + Arrays.toString(MediaItem.supportedImagesExtensions) +
                            "App support following audio extensions: " + Arrays.toString(MediaItem.supportedAudioExtensions));
                }
            } else {
                warn("MediaItem is null at mediaLoaded(JsonObject result)", "Following item couldn't be convert to JsonObject: " + jsonArray.get(i).toString());
            }
        }
        return mediaList;
    }


    /**
     * Runs on the main thread inside makeAPICall. A thrown exception turns the call into an error,
     * and a null return reaches the callback as a null value with no error.
     */
    public interface JsonResponseConverter<T> {
        T convert(JsonObject json);
    }

    private void trace(@NonNull final String message, @NonNull final String extra) {
        app.eventService().trace(Event.Type.GeoScreenAPI, message, extra);
    }

    private void warn(@NonNull final String message, @NonNull final String extra) {
        app.eventService().warn(Event.Type.GeoScreenAPI, message, extra);
    }

    private void info(@NonNull final String message, @NonNull final String extra) {
        app.eventService().info(Event.Type.GeoScreenAPI, message, extra);
    }

    private void info(@NonNull final String message, @NonNull final JsonObject jsonObject) {
        // Unlike the string overload, this dispatches the JSON object itself as the event payload
        // at Info level.
        app.eventService().dispatch(Event.Level.Info, Event.Type.GeoScreenAPI, message, jsonObject);
    }
}
