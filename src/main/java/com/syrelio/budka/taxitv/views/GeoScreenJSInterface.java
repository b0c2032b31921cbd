/*
 * Connects JavaScript in a WebView page to native code. Its @JavascriptInterface methods run on a
 * WebView background thread; they let the page read JSON strings that the setters prepared
 * earlier, report media progress, send log lines, ask for HTTP calls and cache files. Media
 * reports move `state` from Unknown to Ready to Started to Finished, and each report is accepted
 * at most once per instance, only from the state before it. Accepted reports, logs and HTTP
 * requests are passed to a GeoScreenJSListener through main-looper handlers. Two main-looper
 * timers report alive and preparation timeouts. HTTP results come back through
 * setHTTPCallResponse, and the page reads them by response id and then clears them.
 */
package com.syrelio.budka.taxitv.views;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syrelio.budka.taxitv.interfaces.IFileCacheProvider;
import com.syrelio.budka.taxitv.interfaces.ITimeProvider;
import com.syrelio.budka.taxitv.models.FileCacheResource;
import com.syrelio.budka.taxitv.models.MediaItem;
import com.syrelio.budka.taxitv.models.Playback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Headers;

public class GeoScreenJSInterface
{
    /**
     * Pairs an OkHttp Call with a flag saying whether stopHTTPCalls may cancel it.
     */
    public static class HTTPCall {
        Call call;
        boolean canStop;

        public HTTPCall(Call call, boolean canStop) {
            this.call = call;
            this.canStop = canStop;
        }
    }

    public static class HTTPCallHeader {
        public String key;
        public String value;

        public HTTPCallHeader(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public static class HTTPCallResponse {
        public boolean manuallyCancelled = false;

        public int code;
        public List<HTTPCallHeader> headers;
        public String data;
        public String errorMessage;

        /**
         * Flattens the header multimap into one entry per value, so a header sent twice with
         * different values becomes two entries with the same key. Null headers leave `headers`
         * null, and toResponseObjJSON then leaves out the "headers" key.
         */
        public HTTPCallResponse(int code, Headers resHeaders, String data) {
            this.code = code;
            this.data = data;
            if (resHeaders != null) {
                headers = new ArrayList<>();
                for (Map.Entry<String, List<String>> header : resHeaders.toMultimap().entrySet()) {
                    for (String value : header.getValue()) {
                        headers.add(new HTTPCallHeader(header.getKey(), value));
                    }
                }
            }
        }

        /**
         * Error-only result: `code` stays 0 and `headers` and `data` stay null.
         */
        public HTTPCallResponse(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        /**
         * Produces {"code":n,"headers":[{"key":..,"value":..}]} and skips null header entries. The
         * body and the error message are not in this object; the page reads them through
         * httpCallResponseBody and httpCallResponseErr.
         */
        public String toResponseObjJSON() {
            JsonObject responseObj = new JsonObject();
            responseObj.addProperty("code", code);

            if (headers != null) {
                JsonArray headersArr = new JsonArray();
                for (HTTPCallHeader header: headers) {
                    if (header != null) {
                        JsonObject headerObj = new JsonObject();

                        headerObj.addProperty("key", header.key);
                        headerObj.addProperty("value", header.value);
                        headersArr.add(headerObj);
                    }
                }
                responseObj.add("headers", headersArr);
            }

            return responseObj.toString();
        }
    }

    /**
     * Gson fills this from the page's JSON in httpCall. Fields missing from the JSON keep Java
     * defaults: null, 0 or false.
     */
    public static class HTTPCallRequest {
        public String reqId;
        public String url;
        public String method;

        public int timeout;
        public int maxRedirectCount;
        public List<HTTPCallHeader> headers;
        public String data;

        public boolean canStop;

        /**
         * Returns the first problem found as a message, or null when the request passes. The
         * checks run in this order: reqId, then url (1 to 10240 chars), then method, then data (at
         * most 5*1024*1024 chars), then headers (at most 128, each key and value non-empty and at
         * most 8192 chars). The header branch has no return when every header passes, so control
         * falls through to the timeout check. A timeout of 0 is accepted.
         */
        public String validate() {
            if (reqId == null) {
                return "reqId is null";
            }
            else if (reqId.isEmpty()) {
                return "reqId is empty";
            }

            else if (url == null || url.isEmpty()) {
                return "url is not defined";
            }
            else if (url.length() > 10 * 1024) {
                return "url is too long [" + url.length() + "]";
            }

            else if (method == null) {
                return "method is not defined";
            }
            else if (!Arrays.asList("PUT", "HEAD", "GET", "POST", "DELETE", "PATCH").contains(method)) {
                return "method '" + method + "' is not supported";
            }

            else if (data != null && data.length() > 5 * 1024 * 1024) {
                return "too much data to send [" + data.length() + " bytes]";
            }

            else if (headers != null) {
                if (headers.size() > 128) {
                    return "too much headers [" + headers.size() + "]";
                }
                else {
                    for (int headerIndex = 0; headerIndex < headers.size(); headerIndex++) {
                        HTTPCallHeader header = headers.get(headerIndex);
                        if (header == null) {
                            return "header[" + headerIndex + "] is null";
                        }
                        else if (header.key == null || header.key.isEmpty()) {
                            return "empty header[" + headerIndex + "].key";
                        }
                        else if (header.key.length() > 8 * 1024) {
                            return "header[" + headerIndex + "].key is too large [" + header.key.length() + " bytes]";
                        }
                        else if (header.value == null || header.value.isEmpty()) {
                            return "empty header[" + headerIndex + "].value";
                        }
                        else if (header.value.length() > 8 * 1024) {
                            return "header[" + headerIndex + "].value is too large [" + header.value.length() + " bytes]";
                        }
                    }
                }
            }

            if (timeout < 0) {
                return "timeout is negative";
            }

            return null;
        }

        /**
         * Any positive count turns redirects on, and 0 or a negative count turns them off. The
         * count itself is not used here.
         */
        public boolean followRedirects() {
            return maxRedirectCount > 0;
        }
    }

    enum State {
        Unknown,
        Ready,
        Started,
        Finished
    }



    private GeoScreenJSListener listener;
    private final int mediaAliveTimeout;
    private final int mediaPreparationTimeout;
    private final String interfaceID;

    private IFileCacheProvider cacheProvider;
    private ITimeProvider timeProvider;

    private MediaItem mediaItem;
    /**
     * Defaults of "{}" give the page valid empty JSON before any setter runs.
     */
    private String mediaItemInfo = "{}";
    private String deviceInfo = "{}";
    private String appVersionInfo = "{}";
    private String deviceSettings = "{}";

    private State state = State.Unknown;
    private boolean inForegroundMode = false;
    private boolean isMediaReadyTriggered = false;
    private boolean isMediaStartedTriggered = false;
    private boolean isMediaFinishedTriggered = false;

    /**
     * In-flight calls keyed by the callId that registerHTTPCall returns. Responses are keyed
     * separately, by the responseId the caller passes to setHTTPCallResponse.
     */
    private final Map<String, HTTPCall> httpCalls = new HashMap<>();
    /**
     * Ids of calls cancelled by stopHTTPCalls. setHTTPCallResponse uses them to flag the response.
     */
    private final Set<String> cancelledHttpCalls = new HashSet<>();

    private final Map<String, HTTPCallResponse> httpCallResponses = new HashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Handler mediaAliveTimeoutHandler;
    private Handler mediaPreparationTimeoutHandler;
    /**
     * Both times are epoch milliseconds from System.currentTimeMillis.
     */
    private long lastMediaAliveCall;
    private long mediaPreparationStartTime;

    /**
     * Maximum number of message chars kept by sendLogEvent.
     */
    private int logMsgLimit;


    /**
     * Both timeouts are in milliseconds because they are passed straight to postDelayed.
     * interfaceID is a fresh upper-case UUID for each instance.
     */
    public GeoScreenJSInterface(int mediaAliveTimeout, int mediaPreparationTimeout, int logMsgLimit) {
        this.mediaAliveTimeout = mediaAliveTimeout;
        this.mediaPreparationTimeout = mediaPreparationTimeout;
        this.interfaceID = UUID.randomUUID().toString().toUpperCase();
        this.logMsgLimit = logMsgLimit;
    }

    public synchronized void setListener(GeoScreenJSListener listener) {
        this.listener = listener;
    }

    public synchronized void setTimeProvider(ITimeProvider timeProvider) {
        this.timeProvider = timeProvider;
    }

    public synchronized void setCacheProvider(IFileCacheProvider cacheProvider) {
        this.cacheProvider = cacheProvider;
    }

    /**
     * Stores a serialized snapshot, so later changes to jsonObject do not reach the page.
     */
    public synchronized void setDeviceInfo(JsonObject jsonObject) {
        this.deviceInfo = jsonObject.toString();
    }

    public synchronized void setAppVersion(String appVersion, int appVersionCode) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("version", appVersion);
        jsonObject.addProperty("versionCode", appVersionCode);
        this.appVersionInfo = jsonObject.toString();
    }

    public synchronized void setDeviceSettings(String deviceSettings) {
        this.deviceSettings = deviceSettings;
    }

    /**
     * playbackViewType is dereferenced whenever mediaItem is non-null, so it must not be null
     * then.
     */
    public synchronized void setMediaItem(MediaItem mediaItem, Playback.ViewType playbackViewType) {
        this.mediaItem = mediaItem;
        if (mediaItem == null) {
            this.mediaItemInfo = "{}";
        }
        else {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("id", mediaItem.getId());
            jsonObject.addProperty("playbackId", mediaItem.getPlaybackID());

            jsonObject.addProperty("name", mediaItem.getName());
            jsonObject.addProperty("interval", mediaItem.getShowIntervalInSec());
            jsonObject.addProperty("url", mediaItem.getURL());
            jsonObject.addProperty("checksum", mediaItem.getChecksum());
            jsonObject.addProperty("viewType", playbackViewType.getCode());
            this.mediaItemInfo = jsonObject.toString();
        }
    }

    public synchronized MediaItem getMediaItem() {
        return this.mediaItem;
    }

    public synchronized boolean isMediaStarted() {
        return (this.state == State.Started);
    }

    /**
     * True only while the state is Ready. Once onMediaStart succeeds, this turns false and
     * isMediaStarted turns true.
     */
    public synchronized boolean isMediaReady() {
        return (this.state == State.Ready);
    }

    public synchronized boolean isInForegroundMode() {
        return this.inForegroundMode;
    }

    /**
     * Turning foreground on arms the alive timer. Turning it off leaves any running timer as it
     * is.
     */
    public synchronized void setInForegroundMode(boolean inForegroundMode) {
        this.inForegroundMode = inForegroundMode;
        if (inForegroundMode) {
            startMediaAliveTimeout();
        }
    }

    /**
     * Cancels any pending timer before posting a new one. Because onMediaAlive calls this each
     * time, onMediaAliveTimeout fires only after mediaAliveTimeout ms pass with no alive call, and
     * it fires once for each arming.
     */
    public synchronized void startMediaAliveTimeout() {
        stopMediaAliveTimeout();

        this.mediaAliveTimeoutHandler = new Handler(Looper.getMainLooper());
        this.mediaAliveTimeoutHandler.postDelayed(() -> {
            if (GeoScreenJSInterface.this.listener != null) {
                GeoScreenJSInterface.this.listener.onMediaAliveTimeout(GeoScreenJSInterface.this);
            }
        }, this.mediaAliveTimeout);
    }

    public synchronized void stopMediaAliveTimeout() {
        if (this.mediaAliveTimeoutHandler != null) {
            this.mediaAliveTimeoutHandler.removeCallbacksAndMessages(null);
            this.mediaAliveTimeoutHandler = null;
        }
    }

    /**
     * Stamps the start time that getMediaPreparationStartTime returns, then re-arms the timer.
     * onMediaPreparationTimeout fires unless stopMediaPreparationTimeout, which onMediaReady
     * calls, runs first.
     */
    public synchronized void startMediaPreparationTimeout() {
        this.mediaPreparationStartTime = System.currentTimeMillis();

        stopMediaPreparationTimeout();

        this.mediaPreparationTimeoutHandler = new Handler(Looper.getMainLooper());
        this.mediaPreparationTimeoutHandler.postDelayed(() -> {
            if (GeoScreenJSInterface.this.listener != null) {
                GeoScreenJSInterface.this.listener.onMediaPreparationTimeout(GeoScreenJSInterface.this);
            }
        }, this.mediaPreparationTimeout);
    }

    public synchronized void stopMediaPreparationTimeout() {
        if (this.mediaPreparationTimeoutHandler != null) {
            this.mediaPreparationTimeoutHandler.removeCallbacksAndMessages(null);
            this.mediaPreparationTimeoutHandler = null;
        }
    }

    public synchronized long getLastMediaAliveCall() {
        return this.lastMediaAliveCall;
    }

    public synchronized long getMediaPreparationStartTime() {
        return this.mediaPreparationStartTime;
    }

    /**
     * The returned id is the one the caller later passes to setHTTPCallResponse or
     * unregisterHTTPCall.
     */
    public String registerHTTPCall(HTTPCall httpCall) {
        String callId = UUID.randomUUID().toString().toUpperCase();
        httpCalls.put(callId, httpCall);
        return callId;
    }

    public void unregisterHTTPCall(String callId) {
        httpCalls.remove(callId);
    }

    /**
     * Drops the call from the in-flight map and flags the response if stopHTTPCalls cancelled it.
     * It then stores the response under responseId for the httpCallResponse* methods.
     */
    public void setHTTPCallResponse(String callId, String responseId, HTTPCallResponse response) {
        unregisterHTTPCall(callId);

        //responses of calls cancelled by stopHTTPCalls get flagged
        if (cancelledHttpCalls.contains(callId)) {
            response.manuallyCancelled = true;
        }

        synchronized (this) {
            httpCallResponses.put(responseId, response);
        }
    }

    /**
     * Only stoppable calls that have a non-null Call are cancelled and remembered. Every entry is
     * removed from the map; calls that cannot be stopped keep running, and their responses are
     * still stored when setHTTPCallResponse runs.
     */
    public void stopHTTPCalls() {
        for (Map.Entry<String, HTTPCall> httpCallEntry: httpCalls.entrySet()) {
            HTTPCall httpCall = httpCallEntry.getValue();
            if (httpCall.canStop && httpCall.call != null) {
                cancelledHttpCalls.add(httpCallEntry.getKey());
                httpCall.call.cancel();
            }
        }
        httpCalls.clear();
    }

    public String getInterfaceID() {
        return this.interfaceID;
    }

    /**
     * Like the three getters after it, returns the string saved by its setter, or "{}" if that
     * setter never ran.
     */
    @JavascriptInterface
    public String getDeviceInfo() {
        Log.d("GeoScreenJSInterface", "getDeviceInfo");
        return this.deviceInfo;
    }

    @JavascriptInterface
    public String getAppVersion() {
        Log.d("GeoScreenJSInterface", "getAppVersion");
        return this.appVersionInfo;
    }

    @JavascriptInterface
    public String getDeviceSettings() {
        Log.d("GeoScreenJSInterface", "getDeviceSettings");
        return this.deviceSettings;
    }

    @JavascriptInterface
    public String getMediaInfo() {
        Log.d("GeoScreenJSInterface", "getMediaInfo");
        return this.mediaItemInfo;
    }

    /**
     * Returns the error text, or "" for an unknown id or a response with no error. Cancelled
     * responses get a "[manually_cancelled] " prefix, so a cancelled call with no message gives
     * "[manually_cancelled] ".
     */
    @JavascriptInterface
    public String httpCallResponseErr(String responseId) {
        synchronized (this) {
            HTTPCallResponse httpCallResponse = httpCallResponses.get(responseId);
            String errorStr = ((httpCallResponse != null) && (httpCallResponse.errorMessage != null))
                    ? httpCallResponse.errorMessage
                    : "";

            if ((httpCallResponse != null) && httpCallResponse.manuallyCancelled) {
                errorStr = "[manually_cancelled] " + errorStr;
            }

            return errorStr;
        }
    }

    /**
     * Returns "" for an unknown id.
     */
    @JavascriptInterface
    public String httpCallResponseObj(String responseId) {
        synchronized (this) {
            HTTPCallResponse httpCallResponse = httpCallResponses.get(responseId);
            return (httpCallResponse != null) ? httpCallResponse.toResponseObjJSON() : "";
        }
    }

    @JavascriptInterface
    public String httpCallResponseBody(String responseId) {
        synchronized (this) {
            HTTPCallResponse httpCallResponse = httpCallResponses.get(responseId);
            return ((httpCallResponse != null) && (httpCallResponse.data != null)) ? httpCallResponse.data : "";
        }
    }

    /**
     * Stored responses stay in the map until the page clears them here.
     */
    @JavascriptInterface
    public void httpCallResponseClear(String responseId) {
        synchronized (this) {
            httpCallResponses.remove(responseId);
        }
    }

    /**
     * Re-arms the alive timer and records the call time. It then notifies the listener on the main
     * thread.
     */
    @JavascriptInterface
    public void onMediaAlive() {
        log("onMediaAlive");

        startMediaAliveTimeout();

        synchronized (this) {
            this.lastMediaAliveCall = System.currentTimeMillis();
        }

        mainHandler.post(() -> {
            if (GeoScreenJSInterface.this.listener != null) {
                GeoScreenJSInterface.this.listener.onMediaAlive(GeoScreenJSInterface.this);
            }
        });
    }

    /**
     * The preparation timer is stopped before the duplicate check, so even a repeated call stops
     * it. Only the first call sets the flag and notifies the listener. A failed first report
     * leaves the state Unknown, so any later start or finish report is dropped.
     */
    @JavascriptInterface
    public void onMediaReady(boolean isSuccess) {
        log("onMediaReady: " + isSuccess);

        stopMediaPreparationTimeout();

        synchronized (this) {
            if (isMediaReadyTriggered) {
                return;
            }
            else {
                isMediaReadyTriggered = true;

                if (isSuccess) {
                    state = State.Ready;
                }
            }
        }

        mainHandler.post(() -> {
            if (GeoScreenJSInterface.this.listener != null) {
                GeoScreenJSInterface.this.listener.onMediaReady(GeoScreenJSInterface.this, isSuccess);
            }
        });
    }

    /**
     * A report that arrives before the state is Ready is dropped without setting the flag, so a
     * later report can still be accepted once the state is Ready. A failed accepted report keeps
     * the state Ready.
     */
    @JavascriptInterface
    public void onMediaStart(boolean isSuccess) {
        log("onMediaStart: " + isSuccess);

        synchronized (this) {
            if (isMediaStartedTriggered) {
                return;
            }
            else if (state == State.Ready) {
                isMediaStartedTriggered = true;

                if (isSuccess) {
                    state = State.Started;
                }
            }
            else {
                return;
            }
        }

        mainHandler.post(() -> {
            if (GeoScreenJSInterface.this.listener != null) {
                GeoScreenJSInterface.this.listener.onMediaStart(GeoScreenJSInterface.this, isSuccess);
            }
        });
    }

    /**
     * Follows the same rules as onMediaStart, but requires the Started state. A failed accepted
     * report keeps the state Started.
     */
    @JavascriptInterface
    public void onMediaFinish(boolean isSuccess) {
        log("onMediaFinish: " + isSuccess);

        synchronized (this) {
            if (isMediaFinishedTriggered) {
                return;
            }
            else if (state == State.Started) {
                isMediaFinishedTriggered = true;

                if (isSuccess) {
                    state = State.Finished;
                }
            }
            else {
                return;
            }
        }

        mainHandler.post(() -> {
            if (GeoScreenJSInterface.this.listener != null) {
                GeoScreenJSInterface.this.listener.onMediaFinish(GeoScreenJSInterface.this, isSuccess);
            }
        });
    }

    @JavascriptInterface
    public void sendLogEvent(String logLevel, String tag, String message) {
        // Truncates the level to 5 chars, the tag to 1000 and the message to logMsgLimit; for
        // example, "warning" becomes "warni".
        String normalizedLogLevel = logLevel.substring(0, Math.min(logLevel.length(), 5));
        String normalizedTag = tag.substring(0, Math.min(tag.length(), 1000));
        String normalizedMessage = message.substring(0, Math.min(message.length(), this.logMsgLimit));

        log("sendLogEvent(" + normalizedLogLevel + ", " + normalizedTag + ", " + normalizedMessage + ")");

        mainHandler.post(() -> {
            if (GeoScreenJSInterface.this.listener != null) {
                GeoScreenJSInterface.this.listener.sendLogEvent(
                        GeoScreenJSInterface.this,
                        normalizedLogLevel,
                        normalizedTag,
                        normalizedMessage
                );
            }
        });
    }

    /**
     * Parse errors are swallowed, and malformed JSON passes a null request to the listener. The
     * listener therefore has to handle null and run validate itself.
     */
    @JavascriptInterface
    public void httpCall(String httpCallRequestJSON) {
        HTTPCallRequest httpCallRequest = null;
        try {
            Gson gson = new Gson();
            httpCallRequest = gson.fromJson(httpCallRequestJSON, HTTPCallRequest.class);
        }
        catch (Throwable ignored) {}

        final HTTPCallRequest finalHTTPCallRequest = httpCallRequest;

        mainHandler.post(() -> {
            if (GeoScreenJSInterface.this.listener != null) {
                GeoScreenJSInterface.this.listener.httpCall(GeoScreenJSInterface.this, finalHTTPCallRequest);
            }
        });
    }

    @JavascriptInterface
    public String cacheFile(String resJSON) {
        // Returns "" when there is no time provider or it has no valid current time.
        Date currentDate = (this.timeProvider != null) ? this.timeProvider.validCurrentTime() : null;
        if (currentDate == null) {
            return "";
        }

        FileCacheResource resource;
        try {
            Gson gson = new Gson();
            resource = gson.fromJson(resJSON, FileCacheResource.class);

            // Expiry in epoch seconds: with a current time of 1000000 s and a ttl of 600,
            // ttlTimestamp is 1000600. A null result from Gson makes this line throw, and the
            // catch returns "".
            resource.ttlTimestamp = currentDate.getTime() / 1000 + resource.ttl;
        }
        catch (Throwable ignored) {
            return "";
        }

        if (!resource.validSourceInfo()) {
            return "";
        }
        else {
            // A resource with no id is keyed by the current media id, for example "cache_mID_42",
            // or "cache_mID_null" when there is no media item.
            if ((resource.id == null) || resource.id.isEmpty()) {
                MediaItem mediaItem = getMediaItem();
                resource.id = "cache_mID_" + ((mediaItem != null) ? String.valueOf(mediaItem.getId()) : "null");
            }

            return cacheFile(resource);
        }
    }



    /**
     * Each entry adds the current state, the foreground flag and this instance's toString.
     */
    private void log(String message) {
        Log.d("GeoScreenJSInterface", message +  " [state = " + this.state + "; foreground = " + isInForegroundMode() + "] " + this);
    }

    /**
     * Looks up the cached path at once and returns it, or "" when nothing is cached. The follow-up
     * runs later on the main thread. An empty path asks the provider to add the resource;
     * otherwise the provider refreshes its TTL. A first request therefore gets "", and later
     * requests get the path.
     */
    private synchronized String cacheFile(FileCacheResource resource) {
        if (this.cacheProvider == null) {
            return "";
        }

        final String filePath = this.cacheProvider.getFromCache(resource);
        mainHandler.post(() -> {
            // Checks the provider again, since this runs later on the main thread.
            if (this.cacheProvider != null) {
                if (filePath.isEmpty()) {
                    this.cacheProvider.addToCache(resource);
                }
                else {
                    this.cacheProvider.updateTTL(resource);
                }
            }
        });

        return filePath;
    }
}
