/*
 * Declares the callbacks that GeoScreenJSInterface delivers for media progress, timeouts, page log
 * lines and HTTP requests. The interface delivers every one of them through a main-looper handler.
 * Each callback receives the interface instance, so one listener can tell several pages apart.
 */
package com.syrelio.budka.taxitv.views;

public abstract class GeoScreenJSListener
{

    public abstract void onMediaAlive(GeoScreenJSInterface geoScreenJSInterface);
    public abstract void onMediaAliveTimeout(GeoScreenJSInterface geoScreenJSInterface);
    public abstract void onMediaPreparationTimeout(GeoScreenJSInterface geoScreenJSInterface);
    public abstract void onMediaReady(GeoScreenJSInterface geoScreenJSInterface, boolean isSuccess);
    public abstract void onMediaStart(GeoScreenJSInterface geoScreenJSInterface, boolean isSuccess);
    public abstract void onMediaFinish(GeoScreenJSInterface geoScreenJSInterface, boolean isSuccess);
    public abstract void sendLogEvent(GeoScreenJSInterface geoScreenJSInterface, String logLevel, String tag, String message);
    /**
     * httpCallRequest is null when the page's JSON could not be parsed.
     */
    public abstract void httpCall(GeoScreenJSInterface geoScreenJSInterface, GeoScreenJSInterface.HTTPCallRequest httpCallRequest);

}
