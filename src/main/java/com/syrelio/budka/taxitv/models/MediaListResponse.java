/*
 * Immutable bundle of a parsed media list and its raw playback JSON array, plus a cache flag and
 * cache hash. All four are public finals set once by the constructor. The flag is a boxed Boolean
 * and can be null.
 */
package com.syrelio.budka.taxitv.models;

import com.google.gson.JsonArray;

import java.util.List;

public class MediaListResponse {

    public final Boolean isCachedResponse;
    public final String  cacheHash;
    public final JsonArray jsonPlayback;
    public final List<MediaItem> mediaList;

    public MediaListResponse(Boolean             isCachedResponse,
                             String              cacheHash,
                             List<MediaItem>     mediaList,
                             JsonArray jsonPlayback) {
        this.isCachedResponse = isCachedResponse;
        this.cacheHash = cacheHash;
        this.jsonPlayback = jsonPlayback;
        this.mediaList = mediaList;
    }
}
